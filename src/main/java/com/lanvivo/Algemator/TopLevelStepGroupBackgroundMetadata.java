/*
 * Holds the first and last view of a step group and gives the vertical span between them: from the
 * top of start to the bottom of end. For example, an end view at y 500 with height 80 ends at 580.
 */
package com.lanvivo.Algemator;

import android.view.View;

public class TopLevelStepGroupBackgroundMetadata {
    public View start;
    public View end;
    public TopLevelStepGroupBackgroundMetadata(View start, View end) {
        this.start = start;
        this.end = end;
    }

    public void setEnd(View end) {
        this.end = end;
    }

    public View getEnd() {
        return end;
    }

    public float getEndY() {
        return end.getY()+end.getHeight();
    }

    public void setStart(View start) {
        this.start = start;
    }

    public View getStart() {
        return start;
    }

    public float getStartY() {
        return start.getY();
    }
}
