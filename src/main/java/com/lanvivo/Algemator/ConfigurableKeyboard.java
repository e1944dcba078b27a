/*
 * Implemented by keyboards that reconfigure themselves from a KeyboardParameters set.
 */
package com.lanvivo.Algemator;

public interface ConfigurableKeyboard {
    void configureKeyboard(KeyboardParameters parameters);
}
