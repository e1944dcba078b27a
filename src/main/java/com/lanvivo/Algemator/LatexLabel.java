/*
 * A MathView used as a text label that can fit a LaTeX formula to its size. setAutoshrinkingLatex
 * stores the formula and reruns onSizeChanged. That method resets the paint to its original size,
 * then shrinks it until the parsed formula fits inside the view minus padding. getLatex reports
 * blank or empty-brace content as an empty string.
 */
package com.lanvivo.Algemator;

import algebra.OutputItem;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;

import app.latex.LatexParser;

import app.math.Sequence;
import app.math.MathView;

public class LatexLabel extends MathView
{
    public OutputItem correspondent_step;

    public String autoschrinkingLatex = null;

    public static float minimumTextSize = (float)5.0;

    public LatexLabel(Context context) {
        super(context);
        this.setCursorBlink(false);
    }

    public Rect getBounds()
    {
        return this.calculateBounds(LatexParser.parseLatex(this.getLatex()), false, this.getPaint());
    }

    @Override
    public String getLatex() {
        String latex = super.getLatex();

        // Matches strings such as "", "  " or " { } ", so a label holding only an empty group
        // counts as empty.
        if (latex.matches("^\\s*\\{?\\s*\\}?\\s*$")) {
            return "";
        } else {
            return latex;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (this.autoschrinkingLatex != null) {
            // Each pass starts again from the original size, so repeated calls do not keep
            // shrinking the text.
            float size = this.originalPaintTextSize;

            this.paint.setTextSize(size);

            Sequence instr = LatexParser.parseLatex(this.autoschrinkingLatex);

            Rect bounding = calculateBounds(instr, false, this.getPaint());

            //padding
            int padding = ((int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, this.getResources().getDisplayMetrics()))) * 2;

            int max_width = w - padding;
            int max_height = h - padding;

            // Shrinks one unit at a time; the loop runs while size is at least 5, so the text can
            // end at 4 if it still does not fit.
            while ((bounding.width() >= max_width || bounding.height() >= max_height) && size >= LatexLabel.minimumTextSize) {
                size -= 1;

                this.paint.setTextSize(size);

                //Recalculate
                bounding = calculateBounds(instr, false, this.getPaint());
            }


            //Refreshing draw
            this.setLatex(this.autoschrinkingLatex);
        }
    }

    public void setAutoshrinkingLatex(String latex)//Call when latex changes.
    {
        this.autoschrinkingLatex = latex;

        int current_width = getWidth();
        int current_height = getHeight();

        // Reruns the fitting at the current size; before layout the size is 0, and the real
        // onSizeChanged later fits the text again.
        this.onSizeChanged(current_width, current_height, current_width, current_height);
    }

    public void setFontSize(float size)//Like text view, in sp
    {
        // Converts sp to pixels, as TextView does.
        this.setPaintTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, this.getResources().getDisplayMetrics()));
    }

    public void setTextColor(int color) {
        this.getPaint().setColor(color);
    }
}
