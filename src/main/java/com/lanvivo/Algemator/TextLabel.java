/*
 * A text view that holds, in a public field, the OutputItem step it shows.
 */
package com.lanvivo.Algemator;

import algebra.OutputItem;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

public class TextLabel extends AppCompatTextView {

    public OutputItem correspondent_step;

    public TextLabel(Context context) {
        super(context);
    }

}
