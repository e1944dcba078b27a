/*
 * Holds one integer id, assigned in a static initializer.
 */
package core.startup;

public final class StartupIds {
  public static final int androidx_startup;

  static {
    androidx_startup = 2131820596;
  }
}
