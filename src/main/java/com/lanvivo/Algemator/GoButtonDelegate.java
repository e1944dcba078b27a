package com.lanvivo.Algemator;

/**
 * Implemented by whoever reacts to the keyboard's enter key.
 */
public interface GoButtonDelegate {
    //is called when the enter key on the keyboard is clicked.
    void goClicked();
}
