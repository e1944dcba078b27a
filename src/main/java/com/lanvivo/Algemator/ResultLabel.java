/*
 * A FinalLabel subtype that adds only the context constructor.
 */
package com.lanvivo.Algemator;

import android.content.Context;

public class ResultLabel extends FinalLabel {
    public ResultLabel(Context context) {
        super(context);
    }
}
