/*
 * Base screen for a calculation task. It looks up its Concept from the intent's key, collects the
 * subclass's go button, scroll view and input labels, and routes the custom keyboard's actions to
 * whichever label is being edited. setActive is the hub: it switches the active label, configures
 * and slides the keyboard, updates go-button visibility and scrolls the label into view. goClicked
 * records the labels in history, sets inCalculation and calls the subclass's calculate, and the
 * loading spinner appears only if that flag is still set 100 ms later. Values pass between screens
 * through ObjectStorage's stash, such as evaluated LaTeX consumed in onResume.
 */
package com.lanvivo.Algemator;

import algebra.FunctionView;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.HashMap;

public abstract class TaskController extends ViewController implements Keyboard.OnFragmentInteractionListener, EditableLatexLabelDelegate, GoButtonDelegate {

    /**
     * Stays null if no topic has a concept with the intent's key, a case that
     * updateStoredTextboxes and getCalculationKey both handle.
     */
    public Concept concept;
    public View keyboard;

    /**
     * The request code that onRequestPermissionsResult matches to recognise the camera prompt's
     * answer.
     */
    public static final int REQUEST_CAMERA = 187;
    public static final long keyboardAnimationDuration = 300;
    public static final long scrollAnimationDuration = 200; // for scroll animations

    /**
     * The label being edited, or null. setActive is the only method here that assigns it.
     */
    public EditableLatexLabel activeLabel = null;

    public EditableLatexLabel[] labels = null;
    public GoButton storedGoButton = null;
    public ScrollView storedScrollView = null;
    public LinearLayout storedScrollContentView = null;

    public int contentPadding;
    public boolean keyboardIsOpen = false;
    /**
     * Set true in goClicked. In this class it is cleared only in onStart, onResume and
     * digestException, and the delayed loading check reads it.
     */
    public boolean inCalculation = false;

    // Method to get a relevant intent
    public static Intent getIntentForController(Context context, String key) {

        // Maps a navigation key to its screen. Any unlisted key yields null, so callers must check
        // before starting the intent.
        Intent intent;
        switch (key) {
            case "nav_general_single":
                intent = new Intent(context, GeneralSingleTextFieldController.class);
                break;
            case "nav_general_dual":
                intent = new Intent(context, GeneralDualTextFieldController.class);
                break;
            case "nav_custom_geo":
                intent = new Intent(context, CustomGeoController.class);
                break;
            case "nav_custom_pq":
                intent = new Intent(context, CustomPqController.class);
                break;
            case "nav_custom_abc":
                intent = new Intent(context, CustomAbcController.class);
                break;
            case "nav_custom_linear":
                intent = new Intent(context, CustomLinearController.class);
                break;
            case "nav_custom_polydiv":
                intent = new Intent(context, CustomPolyDivController.class);
                break;
            case "nav_custom_lgs":
                intent = new Intent(context, CustomLGSController.class);
                break;
            case "nav_custom_dualvector":
                intent = new Intent(context, CustomDualVectorController.class);
                break;
            case "nav_custom_plaincreation":
                intent = new Intent(context, CustomPlainCreationController.class);
                break;
            case "nav_custom_plainconvert":
                intent = new Intent(context, CustomPlainController.class);
                break;
            case "nav_custom_units":
                intent = new Intent(context, CustomUnitController.class);
                break;
            case "nav_custom_threesome":
                intent = new Intent(context, CustomThreesomeController.class);
                break;
            case "nav_custom_smalltriple":
                intent = new Intent(context, CustomSmalltripleController.class);
                break;
            default:
                intent = null;
        }

        return intent;
    }

    /**
     * onCreate calls each store* method once, and updateStoredTextboxes calls storeLabels again,
     * so the subclass's views must already be findable when super.onCreate runs.
     */
    public abstract GoButton storeGoButton();

    public abstract ScrollView storeScrollView();

    public abstract LinearLayout storeScrollContentView();

    public abstract EditableLatexLabel[] storeLabels();

    /**
     * goClicked calls this only after readyForCalc returns true and inCalculation has been set.
     */
    public abstract void calculate();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get concept from key
        String key = getIntent().getStringExtra("key");
        // The break ends only the scan of the current topic's concepts, so later topics are still
        // checked.
        for (Topic topic : ContentParser.sharedInstance.getTopics()) {
            for (Concept refConcept : topic.concepts) {
                if (refConcept.key.equals(key)) {
                    this.concept = refConcept;
                    break;
                }
            }
        }

        // Convert 20 dip into pixels
        contentPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        // Get keyboard
        keyboard = findViewById(R.id.keyboard);

        // Set up keyboard hidden
        hide();

        // Get go button
        storedGoButton = storeGoButton();

        // Get subviews
        updateStoredTextboxes();

        // Set up go button
        this.storedGoButton.delegate = this;

        // Get scroll view
        storedScrollView = storeScrollView();

        // Get scroll content view
        storedScrollContentView = storeScrollContentView();
        // Re-applies the bottom padding after every layout change of the content view, because the
        // display height read there can differ between layouts.
        storedScrollContentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateScrollContentPadding();
            }
        });
        updateScrollContentPadding();

    }

    /**
     * Example: a 1920 px display with a 168 px action bar and 60 px contentPadding (20 dip at
     * density 3) gives 1812 px of bottom padding. That is enough room for the last label to scroll
     * up to the top.
     */
    public void updateScrollContentPadding() {
        // Set padding at bottom of scroll content view so that last textboxes can scroll up to the
        // upper edge of the screen

        // Fetch screen height
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;

        // Subtract action bar height
        TypedValue tv = new TypedValue();
        // If the theme defines no action bar size, the full display height is used.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            screenHeight -= actionBarHeight;
        }

        // Apply padding
        storedScrollContentView.setPadding(contentPadding, contentPadding, contentPadding, screenHeight + contentPadding);
    }

    /**
     * Keyboard parameters are matched to labels by position, and labels past the end of that list
     * keep their own. With no concept the labels are stored but get no delegate.
     */
    public void updateStoredTextboxes() {
        labels = storeLabels();

        if (concept == null) {
            return;
        }

        // Extract keyboard parameters from concept
        for (int i = 0; i < labels.length; i++) {
            if (concept.keyboardParameters != null && concept.keyboardParameters.size() > i) {
                labels[i].setKeyboardParameters(concept.keyboardParameters.get(i));
            }
            labels[i].delegate = this;
            // Every label starts out not being edited.
            labels[i].endEdit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the spinner and the calculation flag whenever the screen comes back into view, so
        // Go works again.
        if (storedGoButton != null) {
            storedGoButton.resetLoading();
            inCalculation = false;
            updateGoButtonVisibility();
        }

        // Handle evaluation requests
        Object selectionObj = ObjectStorage.sharedInstance.stashedObjects.get("evaluatedLatex");
        // Evaluated LaTeX is only used as a one-element array. With no active label and any other
        // length it stays stashed, while with an active label it is removed whatever its length.
        if (selectionObj != null && selectionObj instanceof  String[]) {
            String[] array = (String[]) selectionObj;
            EditableLatexLabel activeLabel = getActiveLabel();
            // A result handed back from the result screen (no box is being edited) takes the place
            // of the first box's input.
            if (activeLabel == null && array.length == 1) {
                labels[0].setLatex(array[0]);
                ObjectStorage.sharedInstance.stashedObjects.remove("evaluatedLatex");
            }
            if (activeLabel != null) {
                if (array.length == 1) {
                    // Non-empty normal input -> insert, otherwise -> replace
                    if (activeLabel.getHistoryInputType() == HistoryInputType.Normal && !activeLabel.getUneditableLatex().isEmpty()) {
                        activeLabel.insertLatex(array[0]);
                    } else {
                        activeLabel.setLatex(array[0]);
                    }
                }

                ObjectStorage.sharedInstance.stashedObjects.remove("evaluatedLatex");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (storedGoButton != null) {
            storedGoButton.resetLoading();
            inCalculation = false;
            updateGoButtonVisibility();
        }
    }

    @Override
    public void closeKeyboard() {
        if (keyboardIsOpen) {
            // Moves the keyboard's top edge to the master layout's height, which places it just
            // below the visible area.
            keyboard.animate().y(findViewById(R.id.masterLayout).getHeight()).setDuration(keyboardAnimationDuration).start();
            keyboardIsOpen = !keyboardIsOpen;
        }
    }

    @Override
    public void openKeyboard() {
        if (!keyboardIsOpen) {
            // Aligns the keyboard's bottom with the layout's bottom. For example, an 1800 px
            // layout and a 700 px keyboard give y = 1100.
            int translation = findViewById(R.id.masterLayout).getHeight() - keyboard.getHeight();
            keyboard.animate().y(translation).setDuration(keyboardAnimationDuration).start();
            keyboardIsOpen = !keyboardIsOpen;
        }
    }

    public boolean subclassAddsToHistoryItself() {
        // Override if subclass wants to add to history itself
        return false;
    }

    @Override
    public EditableLatexLabel getActiveLabel() {
        // Find out which index is marked as active
        int index = getIndexOfActiveLabel();
        // Returns null when activeLabel is not one of labels, even if activeLabel itself is
        // non-null.
        if (index >= 0) {
            // return appropriate LatexLabel
            return labels[index];
        }

        return null;
    }

    // Returns the index of the currently active label, or -1 if there is no such label
    public int getIndexOfActiveLabel() {

        if (activeLabel == null) {
            return -1;
        }

        // Compares by reference, so it finds the exact label object rather than an equal one.
        for (int index = 0; index < labels.length; index++) {
            if (labels[index] == activeLabel) {
                return index;
            }
        }

        return -1;
    }

    public abstract boolean readyForCalc();

    public HashMap<String, String> getInputsForSetupIfAny() {
        // Extract input values from object storage (for histroy)
        Object inputObj = ObjectStorage.sharedInstance.stashedObjects.remove("inputForSetup");
        // Because remove consumes the entry, this is one-shot: a second call returns null until
        // new input is stashed.
        if (inputObj != null && inputObj instanceof  HashMap) {
            return (HashMap<String, String>) inputObj;
        }
        return null;
    }

    public void updateGoButtonVisibility() {
        // GoButton is only shown when ready for calculation and no label is active
        this.storedGoButton.setVisibility(readyForCalc() && activeLabel == null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void digestException() {
        // Clears the loading state and the flag first, so a failed calculation leaves the go
        // button usable before the superclass handles the exception.
        storedGoButton.resetLoading();
        inCalculation = false;
        super.digestException();
    }

    public void logAnalyticsCalculationPerformed() {
        // Logs under the concept key, or under a fixed fallback text when no concept was found.
        FirebaseManager.logEvent("calculation_performed", "calculation", getCalculationKey());
    }

    public String getCalculationKey() {
        return concept != null ? concept.key : "No key associated.";
    }

    @Override
    public void goClicked() {
        if (readyForCalc()) {
            if (activeLabel != null) {
                activeLabel.endEdit();
            }

            // subclassAddsToHistoryItself is checked at the top of the loop, so an override that
            // returns true skips every label.
            for (EditableLatexLabel _label : labels) {
                if (subclassAddsToHistoryItself()) {
                    // Subclass takes care of adding to history
                    break;
                }
                // Labels that show their example or are empty are not recorded, and placeholders
                // are saved as zeros.
                if (!_label.exampleIsActive() && !_label.getLatex().isEmpty()) {
                    HistoryInterface.shared.addToHistory(_label.getLatexReplacingPlaceholdersWithZeros(), _label.getHistoryInputType());
                }
            }

            // if calculation takes longer than 100ms, set loading screen
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    if (inCalculation) {
                        storedGoButton.setLoading();
                    }
                }
            }, 100);

            // Set before calculate so the delayed check can see it. That check runs later on this
            // thread's looper, after goClicked has returned.
            inCalculation = true;
            calculate();
        } else {
            // When inputs are not ready, Go only ends the current edit.
            if (activeLabel != null) {
                activeLabel.endEdit();
            }
        }
    }

    // --- Keyboard delegate -----------------------------------------------------------------------------------------

    @Override
    public void clear() {
        if (activeLabel != null) {
            activeLabel.clear();
        }
    }

    @Override
    public void next() {
        if (activeLabel != null) {
            activeLabel.jumpToNextIndex();
        }
    }

    @Override
    public void previous() {
        if (activeLabel != null) {
            activeLabel.jumpToPrevIndex();
        }
    }

    @Override
    public void backspace() {
        if (activeLabel != null) {
            activeLabel.delete();
        }
    }

    @Override
    public void addSuperscript() {
        if (activeLabel != null) {
            activeLabel.addSuperscript();
        }
    }

    @Override
    public void addSubscript() {
        if (activeLabel != null) {
            activeLabel.addSubscript();
        }
    }

    @Override
    public void jumpToNextTextField() {
        // Does nothing when there is only one label or no label is active.
        if (this.labels.length > 1) {
            int indexActive = getIndexOfActiveLabel();
            if (indexActive > -1) {
                // Wraps forward: with 3 labels and index 2 active, editing moves to index 0.
                indexActive = indexActive == this.labels.length - 1 ? 0 : indexActive + 1;
                activeLabel.endEdit();
                labels[indexActive].startEdit();
            }
        }
    }

    @Override
    public void jumpToPreviousTextField() {
        if (this.labels.length > 1) {
            int indexActive = getIndexOfActiveLabel();
            if (indexActive > -1) {
                // Wraps backward using the -1 below: index 0 becomes length, so with 3 labels
                // editing moves to labels[2], and index 1 moves to labels[0].
                indexActive = indexActive == 0 ? this.labels.length : indexActive;
                activeLabel.endEdit();
                labels[indexActive-1].startEdit();
            }
        }
    }

    @Override
    public void hide() {
        if (activeLabel != null) {
            activeLabel.endEdit();
        }
    }

    @Override
    public void go() {
        goClicked();
    }

    @Override
    public void showCameraView() {
        tryToPresentCameraScanner();
    }

    public void tryToPresentCameraScanner() {
        int cameraPermissionCheck = checkSelfPermission(Manifest.permission.CAMERA);
        // Without camera permission the system prompt is shown, and its answer comes back to
        // onRequestPermissionsResult with REQUEST_CAMERA.
        if (cameraPermissionCheck == PackageManager.PERMISSION_GRANTED) {
            presentCameraScanner();
        } else {
            requestPermissions(new String[]{ Manifest.permission.CAMERA },
                    REQUEST_CAMERA);
        }
    }

    private void presentCameraScanner() {
        // The scanner needs an active label and opens nothing without one. The label's history
        // input type is stashed for the scanner screen.
        EditableLatexLabel activeLabel = getActiveLabel();
        if (activeLabel == null) {
            return;
        }

        Intent intent = new Intent(storedContext, CameraScannerController.class);
        ObjectStorage.sharedInstance.stashedObjects.put(
                "inputLabelHistoryInputType",
                activeLabel.getHistoryInputType()
        );
        storedContext.startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA: {
                // An empty result array counts as denial, as happens when the permission prompt is
                // interrupted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    presentCameraScanner();
                } else {
                    Toast.makeText(this, R.string.camera_permission_denied, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void editingChanged(EditableLatexLabel label) {
        updateGoButtonVisibility();
        scrollToActiveLabelIfNeeded();
    }

    @Override
    public void insertLatex(String latex) {
        if (activeLabel != null) {
            activeLabel.insertLatex(latex);
        }
    }

    @Override
    public void insertMatrix(int rows, int columns) {
        if (activeLabel != null) {
            activeLabel.insertMatrix(rows, columns);
        }
    }

    /**
     * Scrolls back to the top, then turns the scroll bar back on, which
     * scrollToActiveLabelIfNeeded hides while it scrolls.
     */
    private void resetScroll() {
        if (storedScrollView != null) {
            ObjectAnimator animation = ObjectAnimator.ofInt(storedScrollView, "scrollY", 0);
            animation.setDuration(scrollAnimationDuration);
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    storedScrollView.setVerticalScrollBarEnabled(true);
                }
            });
            animation.start();
        }
    }

    private void scrollToActiveLabelIfNeeded() {
        // Make sure active label is visible

        if (storedScrollView != null && activeLabel != null) {
            // Hide since we're scrolling
            storedScrollView.setVerticalScrollBarEnabled(false);

            // Compute target content offset
            View childToMakeVisible = activeLabel;
            // Adds the label's y to each ancestor's top up to the content view's direct child,
            // which gives the label's offset within the content, so the label must sit inside
            // storedScrollContentView. Example: y 40 inside a container whose top is 300, with 60
            // px padding, scrolls to 280.
            int targetContentOffset = (int)activeLabel.getY();
            while (childToMakeVisible.getParent() != storedScrollContentView) {
                childToMakeVisible = (View)childToMakeVisible.getParent();
                targetContentOffset += childToMakeVisible.getTop();
            }
            targetContentOffset -= contentPadding;

            ObjectAnimator animation = ObjectAnimator.ofInt(storedScrollView, "scrollY", targetContentOffset);
            animation.setDuration(scrollAnimationDuration);
            animation.start();
        }
    }

    @Override
    public void setActive(EditableLatexLabel label) {
        // A null label means editing stopped, so the keyboard slides away and the scroll returns
        // to the top.
        if (label == null) {
            closeKeyboard();
            resetScroll();
        } else {
            // This TextField is now active!
            if (activeLabel != null) {
                // The previous label ends its edit before the new one becomes active.
                activeLabel.endEdit();
            }
            setKeyboardParameters(label.params);
            openKeyboard();

            // Update mutability bar if exists
            if (label.params.showMbar) {
                // The keyboard fragment's mutability bar is handed to the label only when the
                // label's parameters ask for it.
                Keyboard keyboard = (Keyboard)getSupportFragmentManager().findFragmentById(R.id.keyboard);
                label.setMutabilityBar(keyboard.mutabilityBar);
            }
        }

        // Assigned only after the keyboard is set up, so the go-button visibility and the scroll
        // both use the new label.
        activeLabel = label;
        updateGoButtonVisibility();
        scrollToActiveLabelIfNeeded();
    }

    @Override
    public void setKeyboardParameters(KeyboardParameters params) {
        // When somebody taps the TextField, we need to update the keyboard
        if (params != null) {
            ((Keyboard) getSupportFragmentManager().findFragmentById(R.id.keyboard)).configureKeyboard(params);
        }
    }

    // --- Function Plotting ----------------------------------------------------------------------

    @Override
    public void presentPlotter(FunctionView fv1, FunctionView fv2) {
        Intent intent = new Intent(storedContext, PlotterController.class);
        intent.putExtra("key", "plotter");
        // Both function views are handed over through the shared stash rather than the intent.
        ObjectStorage.sharedInstance.stash = new Object[] { fv1, fv2 };
        storedContext.startActivity(intent);
    }

}
