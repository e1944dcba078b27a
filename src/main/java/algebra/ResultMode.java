/*
 * Three result modes: ErrorOrResult, All and None.
 */
package algebra;

public enum ResultMode {
    ErrorOrResult, All, None
}
