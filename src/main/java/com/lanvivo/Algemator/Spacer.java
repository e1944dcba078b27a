/*
 * A plain view drawn with the spacer drawable, used as a full-width gap in a LinearLayout;
 * produceLayoutParams sizes its height in dp converted to pixels.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

public class Spacer extends View {
    public Spacer(Context context) {
        super(context);
        setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.spacer, null));
    }

    /**
     * Height is 10 dp when small and 30 dp otherwise, truncated to whole pixels; at density 2.0
     * that is 20 or 60 px.
     */
    public LinearLayout.LayoutParams produceLayoutParams(boolean small) {

        if (small) {
            return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()
                    ));
        }
        else {
            return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()
                    ));
        }
    }

}
