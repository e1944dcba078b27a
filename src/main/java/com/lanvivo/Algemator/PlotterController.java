/*
 * Shows a plot of one or two functions handed over by the plotter input screen and manages a lock
 * mode over that plot. onCreate reads the functions from ObjectStorage.sharedInstance.stash, gives
 * them to the FunctionView, builds a colour-matched LaTeX legend and wires the unlock controls.
 * The locked flag is driven through setLockingState, which keeps the menu bar, its text, the
 * bottom unlock stack and the FunctionView's locking in step. For non-premium users a persisted
 * counter of seen calculation results decides whether an interstitial ad is loaded and shown; the
 * counter is incremented on every onCreate.
 */
package com.lanvivo.Algemator;

import algebra.MathUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.util.ArrayList;

public class PlotterController extends ViewController implements FunctionViewDelegate {

  /**
   * Filled from stash slots 0 and 1 in onCreate; either stays null when its slot is missing or
   * null.
   */
  public algebra.FunctionView f1 = null;
  public algebra.FunctionView f2 = null;
  /**
   * Starts false, so the screen opens unlocked; the menu item toggles it and unlock() and the
   * bottom stack reset it.
   */
  public boolean locked = false;

  public FunctionView functionView;
  public LinearLayout plotterMenuBar;
  public TextView plotterMenuBarTextView;
  public LinearLayout bottomUnlockStack;
  public LinearLayout legend;
  public InterstitialAd mInterstitialAd;
  public RewardedAd mRewardedAd;

  /**
   * Called through FunctionViewDelegate with a point's coordinates; each value is rounded by
   * MathUtils.roundToSignificant and written into the menu bar text, replacing the lock message
   * set by setLockingState.
   */
  @Override
  public void mark(double x, double y) {
    String xVal = "" + MathUtils.roundToSignificant(x, 3.0, true);
    String yVal = "" + MathUtils.roundToSignificant(y, 3.0, true);

    plotterMenuBarTextView.setText("X: " + xVal + " Y: " + yVal);
  }

  /**
   * Receives the counter value read before this screen's own increment, so counts 0, 2, 4 request
   * an ad and 1, 3 return early.
   */
  private void prepareAdIfElegible(int numberOfSeenCalculationResults) {
    // Only every second calculation result requests an interstitial.
    if (numberOfSeenCalculationResults % 2 != 0) {
      return;
    }

    FirebaseManager.logEvent("ad_requested", "type", "interstitial");
    AdRequest adRequest = new AdRequest.Builder().build();
    // Loading is asynchronous; mInterstitialAd is only assigned inside the callbacks, and a
    // failure clears it, logs an event and reports the error.
    InterstitialAd.load(this, AdConstant.CalculationResultInterstitial.get(), adRequest,
            new InterstitialAdLoadCallback() {
      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        mInterstitialAd = null;
        FirebaseManager.logEvent("ad_requested_but_not_shown", "type", "interstitial");
        OutputController.reportForGADError(loadAdError, "interstitial");
      }

      @Override
      public void onAdLoaded(InterstitialAd interstitialAd) {
        mInterstitialAd = interstitialAd;
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {});
        FirebaseManager.logEvent("ad_requested_and_shown", "type", "interstitial");
        // The ad is shown as soon as it loads, with no further check of the screen's state.
        mInterstitialAd.show(PlotterController.this);
      }
    });
  }

  /**
   * Renders one function's LaTeX as a legend label coloured by its position in the functions list,
   * so index 0 and 1 get the first and second function colours.
   */
  private void addFunctionToLegendStack(algebra.FunctionView function, int index) {
    try {
      LatexLabel label = new LatexLabel(getApplicationContext());
      label.setLatex(function.toTex());

      label.setTextColor(FunctionView.functionColorForFunctionNumber(index, getResources()));
      label.setFontSize(22f);
      Rect bounds = label.getBounds();

      // The label is sized to exactly the bounds measured after the LaTeX and font size are set,
      // so the font size must be set before getBounds.
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
              bounds.width(),
              bounds.height()
      );
      // Converts 12 dp to pixels; on a display with density 2.0 this gives a 24 px gap below each
      // label.
      int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
              12f, getResources().getDisplayMetrics());
      layoutParams.bottomMargin = margin;
      label.setLayoutParams(layoutParams);
      legend.addView(label);
    } catch (Exception exception) {
      // Any rendering failure only drops this one label; other legend entries are still added.
      System.out.println("Error occured while rendering function latex for plotters legend.");
    }
  }

  /**
   * Non-animated form, used for the initial state in onCreate.
   */
  private void setLockingState(boolean locked) {
    setLockingState(locked, false);
  }

  /**
   Sets the absolute state for locking.

   - Parameter locked: Whether the new locking state is "locked".
   - Parameter animated: Whether you want to animate this change or not.
   */
  private void setLockingState(boolean locked, boolean animated) {
    // The lock message shows only while locked and is cleared when unlocked.
    plotterMenuBarTextView.setVisibility(locked ? View.VISIBLE : View.GONE);
    plotterMenuBarTextView.setText(locked ?
            AppLocalizationUtil.getString(getResources(), R.string.plotter_2 ) : "");
    functionView.setLocking(locked);

    if (animated) {
      if (locked) {
        plotterMenuBar.setAlpha(0.0f);
        bottomUnlockStack.setAlpha(0.0f);
        plotterMenuBar.setVisibility(View.VISIBLE);
        bottomUnlockStack.setVisibility(View.VISIBLE);

        // Passing null removes a listener left by an earlier fade-out, whose onAnimationEnd would
        // otherwise set the view to GONE right after it is faded back in.
        plotterMenuBar.animate().alpha(1.0f)
                .setDuration(300)
                .setListener(null);

        bottomUnlockStack.animate().alpha(1.0f)
                .setDuration(300)
                .setListener(null);
      } else {
        // Forces full opacity first so the fade always runs from 1 to 0, then the listeners set
        // GONE only once the fade ends, keeping the views visible during it.
        plotterMenuBar.setAlpha(1.0f);
        bottomUnlockStack.setAlpha(1.0f);

        plotterMenuBar.animate().alpha(0.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                  @Override
                  public void onAnimationEnd(Animator animation) {
                    plotterMenuBar.setVisibility(View.GONE);
                  }
                });

        bottomUnlockStack.animate().alpha(0.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                  @Override
                  public void onAnimationEnd(Animator animation) {
                    bottomUnlockStack.setVisibility(View.GONE);
                  }
                });
      }
    } else {
      // Jumps straight to the final alpha and visibility, so no running animation is needed.
      plotterMenuBar.setAlpha(locked ? 1.0f : 0.0f);
      bottomUnlockStack.setAlpha(locked ? 1.0f : 0.0f);
      plotterMenuBar.setVisibility(locked ? View.VISIBLE : View.GONE);
      bottomUnlockStack.setVisibility(locked ? View.VISIBLE : View.GONE);
    }
  }


  /**
   * Delegate callback from the plot; it always ends in the unlocked state with a fade-out.
   */
  @Override
  public void unlock() {
    locked = false;
    setLockingState(locked, true);
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Filled by PlotterFragment.presentPlotter with two slots where the second may be null; length
    // and null checks keep a shorter or partly empty stash from failing.
    Object[] storedFunctions = ObjectStorage.sharedInstance.stash;
    if (storedFunctions.length > 0 && storedFunctions[0] != null) {
      f1 = (algebra.FunctionView) storedFunctions[0];
    }
    if (storedFunctions.length > 1 && storedFunctions[1] != null) {
      f2 = (algebra.FunctionView) storedFunctions[1];
    }

    // Order here decides both the plot order and the legend colours; when only f2 is present it
    // takes index 0.
    ArrayList<algebra.FunctionView> functions = new ArrayList<>();
    if (f1 != null) {
      functions.add(f1);
    }

    if (f2 != null) {
      functions.add(f2);
    }

    functionView = findViewById(R.id.functionView);
    plotterMenuBar = findViewById(R.id.plotterMenuBar);
    plotterMenuBarTextView = findViewById(R.id.plotterMenuBarTextView);
    bottomUnlockStack = findViewById(R.id.bottomUnlockStack);

    // The delegate is set so mark and unlock calls from the plot reach this controller.
    functionView.delegate = this;
    functionView.setFunctions(functions.toArray
    (new algebra.FunctionView[functions.size()]));

    legend = (LinearLayout) findViewById(R.id.legendStack);
    // Cleared before filling so only the current functions appear in the legend.
    legend.removeAllViews();

    for (int index = 0; index < functions.size(); index++) {
      addFunctionToLegendStack(functions.get(index), index);
    }

    // Tapping the bottom stack has the same effect as unlock().
    bottomUnlockStack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        locked = false;
        setLockingState(locked, true);
      }
    });

    // Applies the initial unlocked state without animation, hiding the menu bar and unlock stack.
    setLockingState(locked);

    SharedPreferences prefs = getApplicationContext().getSharedPreferences(
            SharedPreferenceConstants.calculationPreferences,
            Context.MODE_PRIVATE
    );
    // Premium users skip ads, but the counter below is still incremented for them.
    if (!SubscriptionManager.isPremiumUser()) {
      int  numberOfSeenCalculationResults = prefs.getInt(
              SharedPreferenceConstants.calculationResultsSeenSinceAppStartValue,
              0
      );
      prepareAdIfElegible(numberOfSeenCalculationResults);
    }

    // Adds one to the stored count on every onCreate, including recreations of this screen; commit
    // writes synchronously before continuing.
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(
        SharedPreferenceConstants.calculationResultsSeenSinceAppStartValue,
        prefs.getInt(SharedPreferenceConstants.calculationResultsSeenSinceAppStartValue,
                0) + 1
    );
    editor.commit();
  }

  /**
   * The unlock menu item toggles the lock with animation; a null item is swapped for the home item
   * from storedMenu before the superclass handles it.
   */
  @Override
  public boolean onOptionsItemSelected(@Nullable MenuItem item) {
    if (item != null && item.getItemId() == R.id.plotter_bar_unlock) {
      locked = !locked;
      setLockingState(locked, true);
      return true;
    }

    if (item == null) {
       item = storedMenu.findItem(android.R.id.home);
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public int storeLayoutId() {
    return R.layout.layout_plotter;
  }

  @Override
  public int storeMenuId() {
    return R.menu.plotter_menu;
  }

}
