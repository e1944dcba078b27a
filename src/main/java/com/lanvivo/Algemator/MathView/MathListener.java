/*
 * Callback interface: three methods receive a MathView, and one receives a Rect for the cursor.
 */
package com.lanvivo.Algemator.MathView;

import android.graphics.Rect;

public interface MathListener {
    public void changed(MathView mathView);
    public void hitBeginning(MathView mathView);
    public void hitEnd(MathView mathView);
    public void cursorRect(Rect rect);
}
