package com.lanvivo.Algemator;

/**
 * Told when the user removes an input field of the main screen.
 */
public interface SuggestionInputViewDelegate {
    /**
     * The delegate gets the exact field the user removed, so it can tell which one it was.
     */
    void deleteSuggestionInputView(SuggestionInputView view);
}
