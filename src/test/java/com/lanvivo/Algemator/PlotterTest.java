/*
 * Follows the plotter from the main screen's topics grid into the function input, through go, to
 * the PlotterController that draws the functions. It then checks the plot, the legend, the tracing
 * readout, and the refusal of input that is not a function. plot() opens the input with
 * openPlotter(), types each function through the activity's keyboard calls, presses go, and
 * returns the intent the activity started, or null if none was started. Each test builds its
 * activities inside controller blocks that close them at the block's end. Rendering uses native
 * graphics on a fixed 360 by 640 dp extra-high-density screen, so touch points given as fractions
 * of the view's size fall on the same plot coordinates in every run.
 */
package com.lanvivo.Algemator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import algebra.Suggestion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;

/** The plotter (job J25): from the main screen to the plot of the typed functions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlotterTest {

    private static void settle() {
        // Moves the main looper's clock forward one second and runs everything that falls due, so
        // delayed posts finish as well as immediate ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static TopicView firstTile(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TopicView) {
                return (TopicView) child;
            }
            // Returns the first TopicView in depth-first order. A subtree that holds one is
            // searched a second time to return it, which gives the same view as the first search.
            if (child instanceof ViewGroup && firstTile((ViewGroup) child) != null) {
                return firstTile((ViewGroup) child);
            }
        }
        return null;
    }

    /** Opens the plotter input through the topics grid's trace tile (its first tile). */
    private static PlotterFragment openPlotter(MainActivity activity) {
        activity.findViewById(R.id.iconBarTopics).performClick();
        settle();
        // The cast below fails if the first tile opens anything other than the plotter input.
        firstTile((ViewGroup) activity.findViewById(R.id.fragmentContainer)).performClick();
        settle();
        return (PlotterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Types into the function boxes with the keyboard's calls and presses go. */
    private static Intent plot(MainActivity activity, String... functions) {
        PlotterFragment plotter = openPlotter(activity);
        for (int i = 0; i < functions.length; i++) {
            // startEdit selects box i for keyboard input, so the next insertLatex goes into it.
            // The functions fill the boxes in order, starting from the first.
            plotter.labels[i].startEdit();
            activity.insertLatex(functions[i]);
        }
        activity.go();
        settle();
        // This is null when go started no activity, as with the refused two-variable input.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event gets a down time equal to its own event time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void typedFunctionsArePlottedAndTraced() throws Exception {
        Intent started;
        // Closing the controller at the end of the block tears the main activity down before the
        // plotter screen is built.
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            started = plot(main.get(), "x^2", "\\sin(x)");
        }
        assertEquals(PlotterController.class.getName(), started.getComponent().getClassName());

        try (ActivityController<PlotterController> controller = Robolectric.buildActivity(PlotterController.class, started).setup()) {
            PlotterController screen = controller.get();
            FunctionView view = screen.functionView;
            assertEquals(2, view.functions.length);
            // The first function is named f, and its TeX shows x^2 with the exponent in braces.
            assertEquals("f(x)=x^{2}", view.functions[0].toTex());
            assertEquals("g(x)", view.functions[1].functionName);
            // Evaluating at x = 2 confirms that the second input parsed as sine of x: sin 2 is
            // about 0.909.
            assertEquals(Math.sin(2), view.functions[1].expression.evaluate("x", 2, null), 1e-9);
            // The legend holds one entry per function.
            assertEquals(2, screen.legend.getChildCount());
            // the interstitial gate counts every plot shown (ads answer no fill, so the plot stays)
            assertEquals(1, screen.getSharedPreferences(SharedPreferenceConstants.calculationPreferences, 0)
                    .getInt(SharedPreferenceConstants.calculationResultsSeenSinceAppStartValue, 0));
            // Saves the rendered decor view as plotter.png.
            Screenshots.save(Screenshots.draw(screen.getWindow().getDecorView()), "plotter.png");

            // locked, a drag at x = 2 in the upper half marks the closer curve, f, and reads its value
            shadowOf(screen).clickMenuItem(R.id.plotter_bar_unlock);
            // At 60 percent of the width the touch reads as x = 2.0 in the window the plot opens
            // with on this screen. There f gives 4.0 and g about 0.91, and the upper-half touch is
            // nearer to f.
            float x = view.getWidth() * 0.6f;
            touch(view, MotionEvent.ACTION_DOWN, x, view.getHeight() * 0.25f);
            touch(view, MotionEvent.ACTION_MOVE, x, view.getHeight() * 0.25f);
            assertEquals("X: 2.0 Y: 4.0", screen.plotterMenuBarTextView.getText().toString());

            screen.bottomUnlockStack.performClick();
            // Unlocking again hides the readout.
            assertEquals(View.GONE, screen.plotterMenuBarTextView.getVisibility());
        }
    }

    @Test
    public void aRootIsPlottedWithTheDomainAboveItsZero() throws Exception {
        Intent started;
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            started = plot(main.get(), "\\sqrt{x-2}");
        }
        try (ActivityController<PlotterController> controller = Robolectric.buildActivity(PlotterController.class, started).setup()) {
            // The label gives the domain: the square root of x minus 2 is real only for x of at
            // least 2.
            assertEquals("x\\in \\mathbb{R},x\\geq 2", controller.get().functionView.functions[0].label);
        }
    }

    @Test
    public void anInputOfTwoVariablesIsNoFunctionAndIsRefused() {
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = main.get();
            // No activity starts for x+y; an error dialog is shown instead.
            assertNull(plot(activity, "x+y"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(R.string.general_156), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        }
    }

    @Test
    public void thePlotFunctionsSuggestionOpensThePlotter() throws Exception {
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = main.get();
            SuggestionsFragment home = (SuggestionsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            HashMap<String, String> inputs = new HashMap<>();
            inputs.put("PlotFunctionsFunction1", "x^{2}");
            // Computes the suggestion directly, without typing. The single input key carries the
            // first function.
            home.calculateSuggestionAndShowOutputFor(new Suggestion("PlotFunctions", inputs, true, null));

            assertEquals(PlotterController.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // The functions handed to the plotter sit in the shared stash: slot 0 holds f, and
            // slot 1 is null because only one function was given.
            Object[] stash = ObjectStorage.sharedInstance.stash;
            assertEquals("f(x)=x^{2}", ((algebra.FunctionView) stash[0]).toTex());
            assertNull(stash[1]);
        }
    }
}
