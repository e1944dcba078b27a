/*
 * A 1dp-high view that, once sizeToLink is called, takes the width and left position of another
 * view inside a LinearLayout, plus a chosen bottom margin.
 */
package com.lanvivo.Algemator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

@SuppressLint("ViewConstructor")
@SuppressWarnings({"unused","WeakerAccess"})

public class Divider extends View {
    public View link = null;
    public int bottomMargin;

    public Divider(final Context context) {
        super(context);
    }

    // The linked view's width and left are zero until it has been laid out, so calling this
    // earlier yields a zero-width divider. A null link leaves the layout params untouched.
    public void sizeToLink() {
        if(link != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(link.getWidth(), ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics())));
            params.leftMargin = link.getLeft();
            params.bottomMargin = bottomMargin;

            setLayoutParams(params);
        }
    }
}
