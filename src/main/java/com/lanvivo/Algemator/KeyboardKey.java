package com.lanvivo.Algemator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

//Base class for all keys on a CustomKeyboard. Defines the key dimensions and allows marking a key with an overlay dot.
public abstract class KeyboardKey extends LinearLayout {
    /**
     * All constructors start a key with no overlay.
     */
    public KeyboardKey(Context context) {
        super(context);
        overlay = false;
    }

    public KeyboardKey(Context context, AttributeSet attrs) {
        super(context, attrs);
        overlay = false;
    }

    public KeyboardKey(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        overlay = false;
    }

    public KeyboardKey(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        overlay = false;
    }

    //the dimensions that are applied to a key padding within the keyboard.
    public static final int externalPadding = 4;

    //the diameter of a overlay view that can be set on a key by the setter function.
    public static final int overlayDiameter = 3;

    public boolean isOverlay() {
        return overlay;
    }

    //whether an overlay was set on this key.
    public boolean overlay;

    /**
     * Does nothing here; subclasses that show coloured content can override it.
     */
    public void setForegroundColor(int newColor){
    }


    //marks this key as having an overlay; subclasses add the overlay view itself.
    public void setOverlay(){
        // Only sets the flag; the visible dot comes from subclass overrides such as ImageKey.
        overlay = true;
    }

    //shows the key as disabled by fading all its children.
    public void bland(){
        // Fades every current child to 15% opacity; views added later are not faded.
        for (int i = 0; i < getChildCount(); ++i){
            View r = getChildAt(i);
            r.setAlpha(0.15f);
        }
    }

    //internal padding between the overlay dot and the key content.
    public static final int internalPadding = 2;

    //the text size of key labels.
    public static final float keyTextSize = 18f;
}
