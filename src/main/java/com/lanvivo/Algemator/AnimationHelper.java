/*
 * Animates trees of LinearLayouts in and out as a staggered cascade. Each view that animates takes
 * a delay slot, and its start delay is the slot index times 350 ms times 0.25, about 87 ms per
 * slot. animateSubviewsOfLinearLayoutToBe is the entry point: when showing it first resets every
 * view, then runs the recursive walker, which returns the next free slot index, and finally posts
 * the listener callback after the last fade should be over. Layouts, and plain View spacers, whose
 * ColorDrawable background is fully transparent change at once and take no slot. Hiding walks
 * children last-to-first, and Handler posts set each view's visibility once its fade ends.
 */
package com.lanvivo.Algemator;

import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.LinearLayout;

public class AnimationHelper {

    public static final long subviewAnimationDuration = 350;
    public static final double subviewAnimationRelativeOffset = 0.25;

    /**
     * The animated branch returns the animator so callers can chain a duration and delay. The
     * immediate branch returns null, so callers may chain only when animated is true.
     */
    public static ViewPropertyAnimator animateIn(View view, boolean animated) {
        if (animated) {
            return view.animate().alpha(1.0f).translationY(0.0f);
        } else {
            view.setAlpha(1.0f);
            view.setTranslationY(0.0f);
            return null;
        }
    }

    public static ViewPropertyAnimator animateOut(View view, boolean animated) {
        // The out-state is fully transparent and shifted 3 dp down. animateIn resets the offset to
        // 0, so views appear to rise into place.
        float deltaY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, view.getResources().getDisplayMetrics());
        if (animated) {
            return view.animate().alpha(0.0f).translationY(deltaY);
        } else {
            view.setAlpha(0.0f);
            view.setTranslationY(deltaY);
            return null;
        }
    }

    public interface SubviewAnimationListener {
        void subviewAnimationEnded();
    }
    /**
     * Returns the slot index just after the last slot this subtree used. The return value of a
     * nested call is discarded by its parent, which only adds one slot per child, so a nested
     * layout's children count from the parent's current slot.
     */
    public static int animateSubviewsOfLinearLayoutRecurser(final LinearLayout layout, final int state, int baseIndex) {
        if (state == View.VISIBLE) {
            layout.setVisibility(state);
            // A layout whose colour background is fully transparent shows at once and takes no
            // slot.
            if (layout.getBackground() instanceof ColorDrawable && ((ColorDrawable) layout.getBackground()).getAlpha() == 0) {
                animateIn(layout, false);
            } else {
                // Example: at baseIndex 2 the start delay is (long)(2*350*0.25) = 175 ms.
                animateIn(layout, true).setDuration(subviewAnimationDuration).setStartDelay((long)(baseIndex * subviewAnimationDuration * subviewAnimationRelativeOffset));
                baseIndex++;
            }
            for (int i = 0; i < layout.getChildCount(); i++) {
                View subview = layout.getChildAt(i);
                if (subview instanceof LinearLayout) {
                    animateSubviewsOfLinearLayoutRecurser((LinearLayout) subview, state, baseIndex);
                } else {
                    subview.setVisibility(state);
                    // getClass().equals(View.class) matches only plain View instances, so
                    // subclasses such as TextView still animate even when their background is
                    // transparent.
                    if (subview.getClass().equals(View.class) && subview.getBackground() instanceof ColorDrawable && ((ColorDrawable) subview.getBackground()).getAlpha() == 0) {
                        animateIn(subview, false);
                        // transparent spacers take no delay slot
                        continue;
                    } else {
                        animateIn(subview, true).setDuration(subviewAnimationDuration).setStartDelay((long)(baseIndex * subviewAnimationDuration * subviewAnimationRelativeOffset));
                    }
                }
                baseIndex++;
            }
        } else {
            // Hiding runs from the last child to the first, so the bottom-most view starts fading
            // first.
            for (int i = layout.getChildCount()-1; i >= 0; i--) {
                View subview = layout.getChildAt(i);
                if (subview instanceof LinearLayout) {
                    animateSubviewsOfLinearLayoutRecurser((LinearLayout) subview, state, baseIndex);
                } else {
                    if (subview.getClass().equals(View.class) && subview.getBackground() instanceof ColorDrawable && ((ColorDrawable) subview.getBackground()).getAlpha() == 0) {
                        animateOut(subview, false);
                        subview.setVisibility(state);
                        // transparent spacers take no delay slot
                        continue;
                    } else {
                        animateOut(subview, true).setDuration(subviewAnimationDuration).setStartDelay((long)(baseIndex * subviewAnimationDuration * subviewAnimationRelativeOffset));
                        final View finalChild = subview;
                        // Visibility changes only after the delay plus the duration, so the fade
                        // can finish before the view disappears.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                              finalChild.setVisibility(state);
                            }
                        },(long)(baseIndex * subviewAnimationDuration * subviewAnimationRelativeOffset + subviewAnimationDuration));
                    }
                }
                baseIndex++;
            }
            // This is when the last child's fade ends: one duration plus (baseIndex-1) slots, for
            // example 350 + 2*87.5 = 525 ms for baseIndex 3. The layout itself starts fading only
            // at that point.
            long totalTime = (long)(subviewAnimationDuration + Math.max(baseIndex-1, 0) * subviewAnimationDuration * subviewAnimationRelativeOffset);
            if (layout.getBackground() instanceof ColorDrawable && ((ColorDrawable) layout.getBackground()).getAlpha() == 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateOut(layout, false);
                        layout.setVisibility(state);
                    }
                }, totalTime);
            } else {
                animateOut(layout, true).setDuration(subviewAnimationDuration).setStartDelay(totalTime);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layout.setVisibility(state);
                    }
                }, totalTime + subviewAnimationDuration);
                // The layout's own fade counts as one more slot in the returned index.
                baseIndex++;
            }
        }
        return baseIndex;
    }

    /**
     * GONE is animated as INVISIBLE so views keep their space while fading. GONE itself is applied
     * only in the final posted callback.
     */
    public static void animateSubviewsOfLinearLayoutToBe(final LinearLayout layout, final int state, final SubviewAnimationListener listener) {
        if (state == View.VISIBLE) {
            // Puts every view into the transparent, offset state first, so each one fades in from
            // there rather than from however it looks now.
            setStateOfSubviewsOfLinearLayout(layout, View.INVISIBLE);
        }
        int baseIndex = animateSubviewsOfLinearLayoutRecurser(layout, state == View.GONE ? View.INVISIBLE : state, 0);
        // Waits one extra duration past the end of the last slot. For example, baseIndex 3 gives
        // 175 + 700 = 875 ms.
        long totalTime = (long)(Math.max(0, baseIndex - 1) * subviewAnimationDuration * subviewAnimationRelativeOffset) + 2*subviewAnimationDuration;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == View.GONE) {
                    setStateOfSubviewsOfLinearLayout(layout, View.GONE);
                }
                if (listener != null) {
                    listener.subviewAnimationEnded();
                }
            }
        }, totalTime);
    }

    /**
     * Sets visibility on the whole tree with no animation. For non-visible states it also moves
     * each view into the out-state; for VISIBLE it leaves alpha and offset unchanged.
     */
    public static void setStateOfSubviewsOfLinearLayout(LinearLayout layout, int state) {
        layout.setVisibility(state);
        if (state != View.VISIBLE) {
            animateOut(layout, false);
        }
        for (int i = 0; i < layout.getChildCount(); i++) {
            View subview = layout.getChildAt(i);
            if (subview instanceof LinearLayout) {
                setStateOfSubviewsOfLinearLayout((LinearLayout) subview, state);
            } else {
                subview.setVisibility(state);
                if (state != View.VISIBLE) {
                    animateOut(subview, false);
                }
            }
        }
    }
}
