/*
 * Holds a padding value and the start and end views of a line.
 */
package com.lanvivo.Algemator;

import android.view.View;

public class Line
{
    public View start;
    public View end;

    public int padding;

    public Line(int padding, View start, View end) {
        this.padding = padding;

        this.start = start;
        this.end = end;
    }
}
