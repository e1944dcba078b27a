/*
 * Callbacks through which EditableLatexLabel reports edits and activation, and passes cursor jumps
 * beyond its ends.
 */
package com.lanvivo.Algemator;

public interface EditableLatexLabelDelegate {

    void closeKeyboard();
    void editingChanged(EditableLatexLabel label);
    void jumpToNextTextField();
    void jumpToPreviousTextField();
    void openKeyboard();
    void setActive(EditableLatexLabel label);
    void setKeyboardParameters(KeyboardParameters params);

}
