package algebra;

/**
 * The single characters the tokenizer recognizes, by the token they start.
 */
public class CharSets {
    // "e" is left out of the letters: it is Euler's number.
    public static final char[] letters = "abcdfghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    public static final char[] digits = "0123456789".toCharArray();
    public static final char[] constants = "e".toCharArray();
    /**
     * Listed in the same order as closers: index 0 is ( and ), 1 is [ and ], 2 is { and }.
     */
    public static final char[] openers = "([{".toCharArray();
    public static final char[] closers = ")]}".toCharArray();
    // Functions written after their argument, as the factorial n! and the percent 5% (the % key).
    public static final char[] functionLetters = "!%".toCharArray();
}
