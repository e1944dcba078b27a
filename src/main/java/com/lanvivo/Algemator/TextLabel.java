package com.lanvivo.Algemator;

import core.Step;

import android.content.Context;

import c.b.q.x;

/**
 * Text view that keeps the step it shows.
 */
public class TextLabel extends x {

    public Step correspondent_step;

    public TextLabel(Context context) {
        super(context);
    }

}
