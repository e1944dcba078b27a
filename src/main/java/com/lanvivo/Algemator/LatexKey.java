/*
 * A keyboard key whose face is a LatexLabel that fills the key and shrinks formulas to fit. setup
 * builds a centered vertical layout with 4 dp padding and the label at 18 sp. setLatex goes
 * through the label's autoshrinking path, setForegroundColor keeps the label color in step with
 * the key, and setOverlay places a small dot above the label.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

public class LatexKey extends KeyboardKey
{
    /**
     * Created in setup, which every constructor calls after the superclass constructor.
     */
    public LatexLabel label = null;

    public LatexKey(Context context) {
        super(context);

        this.setup();
    }

    public LatexKey(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setup();
    }

    public LatexKey(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.setup();
    }

    public LatexKey(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.setup();
    }

    @Override
    public void setForegroundColor(int color)
    {
        super.setForegroundColor(color);

        // The formula's color is set on the label's paint, so it must follow the key's foreground
        // color here.
        this.label.setTextColor(color);
    }


    public void setLatex(String formula)
    {
        // Uses the autoshrinking path so a long formula is reduced until it fits the key's current
        // size.
        this.label.setAutoshrinkingLatex(formula);
    }

    @Override
    public void setOverlay() {
        super.setOverlay();

        //Adding the dot
        int size_pixels = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, this.getResources().getDisplayMetrics()));

        View dot_view = new View(this.getContext());

        dot_view.setLayoutParams(new LinearLayout.LayoutParams(size_pixels, size_pixels));

        dot_view.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.themecolor_dot_3dp, null));

        // Index 0 puts the dot above the label in the vertical layout.
        this.addView(dot_view, 0);

        //Need to make room
        //Adding 2dp to top margin to space them

        if (this.label != null) {
            // The 2 dp top margin keeps the label off the dot; the null check skips this step when
            // no label exists yet.
            LinearLayout.LayoutParams margin_params = (LinearLayout.LayoutParams) this.label.getLayoutParams();

            margin_params.topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, this.getResources().getDisplayMetrics()));

            this.label.setLayoutParams(margin_params);
        }
    }

    public void setup()
    {
        int marg = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, this.getResources().getDisplayMetrics()));

        this.setPadding(marg, marg, marg, marg);

        this.setOrientation(LinearLayout.VERTICAL);

        this.setGravity(Gravity.CENTER);

        //Latex label
        this.label = new LatexLabel(this.getContext());

        // Weight 1 lets the label take the space left over after padding and, when present, the
        // dot.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        labelParams.weight = 1;

        this.label.setLayoutParams(labelParams);

        this.label.setTextColor(ResourcesCompat.getColor(getResources(), R.color.key_textcolor, null));

        this.label.setFontSize(18);

        this.addView(this.label);
    }
}
