/*
 * Static helpers for LinearLayout trees: one spaces out the children evenly at every depth, and
 * the other hides all direct children at once.
 */
package com.lanvivo.Algemator;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

public class LayoutHelper
{
    /**
     * Each child's layout params must be LinearLayout.LayoutParams for the cast below to succeed.
     */
    public static void addMarginsBetweenLinearLayoutChildrenRecursively(LinearLayout root_layout, float margin_in_dp, Resources resources)
    {
        // For example, with a vertical layout of three children and 8 dp, the top margins become
        // 0, 8 dp and 8 dp in pixels.
        int marginPixels = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin_in_dp, resources.getDisplayMetrics()));

        int childCount = root_layout.getChildCount();

        for (int i = 0; i < childCount; i++)
        {
            View currentChild = root_layout.getChildAt(i);

            if (currentChild instanceof LinearLayout)
            {
                // Nested LinearLayouts are handled first, and each uses its own orientation.
                LayoutHelper.addMarginsBetweenLinearLayoutChildrenRecursively((LinearLayout)currentChild, margin_in_dp, resources);
            }

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)currentChild.getLayoutParams();

            int layoutOrientation = root_layout.getOrientation();

            // Only the margin along the parent's orientation is set; the first child gets 0 so no
            // gap appears before it.
            if (i > 0)
            {
                if (layoutOrientation == LinearLayout.HORIZONTAL)
                {
                    params.leftMargin = marginPixels;
                }else{
                    params.topMargin = marginPixels;
                }
            }else{
                if (layoutOrientation == LinearLayout.HORIZONTAL)
                {
                    params.leftMargin = 0;
                }else{
                    params.topMargin = 0;
                }
            }
        }
    }

    public static void hideAllSubviews(LinearLayout layout, boolean gone)
    {
        for (int i = 0; i < layout.getChildCount(); i++)
        {
            View child = layout.getChildAt(i);

            // GONE removes the children from layout; INVISIBLE keeps the space they take.
            child.setVisibility(gone ? View.GONE : View.INVISIBLE);
        }
    }
}
