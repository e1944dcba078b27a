package algebra;

/**
 * The bracket a group opens with; MathUtils.parseBracketed switches on the ordinal.
 */
public enum BracketStyle {
    /**
     * The declared order fixes the ordinals that parseBracketed switches on, so reordering changes
     * its cases.
     */
    BoxBrackets,
    CurlyBrackets,
    Subscript,
    Superscript
}
