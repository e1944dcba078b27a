/*
 * Shared switches reached through the static instance; NumberNode reads leibnizNotation when it
 * formats derivatives.
 */
package algebra;

/**
 * Hält einzelne globale Flags.
 */
public class GlobalFlags {

    public static GlobalFlags instance = new GlobalFlags();
    public boolean leibnizNotation = false;
    public boolean showDeterminant = false;
}
