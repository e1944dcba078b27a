/*
 * A FinalLabel subtype whose only addition is a constructor that forwards the context.
 */
package com.lanvivo.Algemator;

import android.content.Context;

public class ErrorLabel extends FinalLabel {

    public ErrorLabel(Context c) {
        super(c);
    }

}
