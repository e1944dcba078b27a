/*
 * Collects up to two functions as editable LaTeX and opens the plotter for them. Two
 * EditableLatexLabels, a child Keyboard fragment that slides in from the bottom, a scroll view and
 * a go button are wired together through activeLabel: setActive opens or closes the keyboard,
 * scrolls the label into view and hides the go button while a label is edited. Keyboard callbacks
 * are forwarded to the active label. On go, non-empty inputs are written to history, parsed by
 * getFunction into FunctionView objects titled f and g, stashed in ObjectStorage and
 * PlotterController is started. Camera scanning asks for permission first, and a LaTeX result
 * stashed under "evaluatedLatex" is applied to the active label in onResume.
 */
package com.lanvivo.Algemator;

import algebra.CalculationException;
import algebra.ErrorCode;
import algebra.MathNode;
import algebra.Lists;
import algebra.FunctionView;
import algebra.Range;
import algebra.StepLog;
import algebra.SymbolNode;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.latex.LatexParser;

import java.util.ArrayList;

public class PlotterFragment extends Fragment
        implements Keyboard.OnFragmentInteractionListener, EditableLatexLabelDelegate, GoButtonDelegate
{

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_CAMERA = 187;
    /**
     * Durations in milliseconds for the scroll and keyboard slide animations.
     */
    public static final long scrollAnimationDuration = 200;
    public static final long keyboardAnimationDuration = 300;

    /**
     * Label currently being edited, or null; only setActive assigns it.
     */
    public EditableLatexLabel activeLabel = null;
    /**
     * Index 0 holds the f input and index 1 the g input, as calculate reads them.
     */
    public EditableLatexLabel[] labels = null;

    public GoButton storedGoButton = null;
    public ScrollView storedScrollView = null;
    public LinearLayout storedScrollContentView = null;
    public Context storedContext;
    public View keyboard;
    public int contentPadding;
    /**
     * Guards openKeyboard and closeKeyboard so each slide runs only when the state actually
     * changes.
     */
    public boolean keyboardIsOpen = false;

    public PlotterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_plotter, container, false);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // A grant presents the scanner at once; a denial or empty result only shows a toast.
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presentCameraScanner();
            } else {
                Toast.makeText(getActivity(), R.string.camera_permission_denied, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        storedContext =  getContext();

        contentPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, getResources().getDisplayMetrics());

        // The keyboard view must be found before hide and before any setActive call slides it.
        keyboard = getView().findViewById(R.id.masterLayout).findViewById(R.id.keyboard);
        hide();
        // The go button is stored before updateStoredTextboxes, since label setup can lead to
        // updateGoButtonVisibility, which uses it.
        storedGoButton = storeGoButton();
        updateStoredTextboxes();
        storedGoButton.delegate = this;

        storedScrollView = storeScrollView();
        storedScrollContentView = storeScrollContentView();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // If the theme defines no action bar size the height stays 0.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize,
                tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // Bottom padding adds roughly a screen of space, letting the scroll view move any label to
        // the top even when the content is short. Example: 20 dp at density 3 is 60 px; with a
        // 2340 px screen and a 168 px action bar the bottom padding is 60 + 2340 - 168 = 2232 px.
        storedScrollContentView.setPadding(
                contentPadding,
                contentPadding,
                contentPadding,
                contentPadding + displayMetrics.heightPixels - actionBarHeight
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        // Local copy shadows the field; nothing is applied unless a label is being edited.
        EditableLatexLabel activeLabel = getActiveLabel();
        if (activeLabel == null) {
            return;
        }

        Object evaluatedLatexObj = ObjectStorage.sharedInstance.stashedObjects.get("evaluatedLatex");
        if (evaluatedLatexObj == null || !(evaluatedLatexObj instanceof String[])) {
            return;
        }

        String[] evaluatedLatex = (String[]) evaluatedLatexObj;
        // Only a single-entry result is applied: a Normal label with existing uneditable LaTeX
        // gets it inserted at the cursor, any other label has its content replaced.
        if (evaluatedLatex.length == 1) {
            if (activeLabel.getHistoryInputType() == HistoryInputType.Normal && !activeLabel.getUneditableLatex().isEmpty()) {
                activeLabel.insertLatex(evaluatedLatex[0]);
            } else {
                activeLabel.setLatex(evaluatedLatex[0]);
            }
        }

        // Removed even when not applied, so a later resume cannot reuse a stale result.
        ObjectStorage.sharedInstance.stashedObjects.remove("evaluatedLatex");
    }

    public void tryToPresentCameraScanner() {
        if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            presentCameraScanner();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    private void updateGoButtonVisibility() {
        // Show the button only if one of the function is set, and the keyboard is closed.
        this.storedGoButton.setVisibility(readyForCalc() && activeLabel == null ? View.VISIBLE : View.GONE);
    }

    private boolean readyForCalc() {
        // True as soon as any label has non-empty LaTeX; labels must already be set by
        // updateStoredTextboxes.
        for (EditableLatexLabel label : this.labels) {
            if (!label.getLatex().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public void updateStoredTextboxes() {
        this.labels = storeLabels();
        for (int index = 0; index < this.labels.length; index++) {
            // Both labels get the same keyboard setup except for the two localized strings, which
            // differ between index 0 and index 1.
            KeyboardParameters parameters = new KeyboardParameters("None", "Plus",
                    true, false, false,
                    false, false, "GeneralKeyboard",
                    AppLocalizationUtil.getString(getResources(),
                            index == 0 ? R.string.plotterinput_5 : R.string.plotterinput_7),
                    AppLocalizationUtil.getString(getResources(),
                            index == 0 ? R.string.general_2052x2mxp3 : R.string.general_2054xm12),
            null, null, "Standard", false);

            this.labels[index].setKeyboardParameters(parameters);
            this.labels[index].delegate = this;
            // Each label starts out of edit mode.
            this.labels[index].endEdit();
        }
    }

    private GoButton storeGoButton() {
        return getView().findViewById(R.id.goButton);
    }

    private void resetScroll() {
        // Animates back to the top and re-enables the scrollbar only when the animation ends,
        // undoing the change made in scrollToActiveLabelIfNeeded.
        if (storedScrollView != null) {
            ObjectAnimator animation = ObjectAnimator.ofInt(
                    storedScrollView,
                    "scrollY",
                    0
            );
            animation.setDuration(scrollAnimationDuration);
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    storedScrollView.setVerticalScrollBarEnabled(true);
                }
            });
            animation.start();
        }
    }

    private void scrollToActiveLabelIfNeeded() {
        if (this.storedScrollView != null &&
                activeLabel != null)
        {
            // The scrollbar stays hidden until resetScroll finishes, which is when editing ends.
            this.storedScrollView.setVerticalScrollBarEnabled(false);

            // getTop is relative to the label's parent, so scrollY is set to bring the label's top
            // edge to the top of the scroll view.
            int top = activeLabel.getTop();
            ObjectAnimator animation = ObjectAnimator.ofInt(
                    this.storedScrollView,
                    "scrollY",
                    top
            );
            animation.setDuration(scrollAnimationDuration);
            animation.start();
        }
    }

    private EditableLatexLabel[] storeLabels() {
        return new EditableLatexLabel[] {
                getView().findViewById(R.id.textBox1),
                getView().findViewById(R.id.textBox2)
        };
    }

    private ScrollView storeScrollView() {
        return getView().findViewById(R.id.scrollView2);
    }

    private LinearLayout storeScrollContentView() {
        return getView().findViewById(R.id.linearLayout2);
    }

    private int getIndexOfActiveLabel() {
        if (activeLabel == null) {
            return -1;
        }

        // Matches by identity, so a label not held in labels also gives -1.
        for (int index = 0; index < this.labels.length; index++) {
            if (this.labels[index] == activeLabel) {
                return index;
            }
        }
        return -1;
    }

    private void calculate() {
        ArrayList<FunctionView> functions = new ArrayList<>();
        // Placeholders become zeros before parsing; an input that fails to parse is dropped
        // silently. Example: f empty and g valid gives presentPlotter(g, null), so g becomes the
        // first function.
        if (!this.labels[0].getLatex().isEmpty()) {
            FunctionView function = getFunction(this.labels[0].getLatexReplacingPlaceholdersWithZeros(), "f");
            if (function != null) {
                functions.add(function);
            }
        }
        if (!this.labels[1].getLatex().isEmpty()) {
            FunctionView function = getFunction(this.labels[1].getLatexReplacingPlaceholdersWithZeros(), "g");
            if (function != null) {
                functions.add(function);
            }
        }

        if (!functions.isEmpty()) {
            presentPlotter(
                    functions.get(0),
                    functions.size() > 1 ? functions.get(1) : null
            );
        } else {
            DebugUtils.print(DebugUtils.Type.ERR, "No functions.");
            presentErrorMessage();
        }
    }

    public static FunctionView getFunction(String latexString, String functionTitle) {
        // Returns null for an empty string, more than one variable, a parse failure, a domain
        // failure or a failing constructor. Example: "2" has no variable, so the variable is "x"
        // and the title becomes "f(x)".
        if (latexString.isEmpty()) {
            return null;
        }
        String variable = getVariable(latexString);
        if (variable == null) {
            return null;
        }

        Range range;
        MathNode algfunction;
        try {
            algfunction = Lists.parse(latexString);
        } catch (CalculationException exception) {
            return null;
        }

        try {
            range = algfunction.getDomain(new SymbolNode(false, variable));
        } catch (CalculationException exception) {
            // A domain that cannot be built is not fatal: the function is still made, with null
            // bounds and empty domain LaTeX.
            if (exception.error == ErrorCode.DefinedRangeNotBuildable) {
                range = null;
            } else {
                return null;
            }
        }

        FunctionView function;
        try {
            function = new FunctionView(
                    functionTitle + "(" + variable + ")",
                    algfunction,
                    latexString,
                    new SymbolNode(false, variable),
                    range == null ? null : range.computeBounds(),
                    range == null ? "" : range.toLatex(),
                    null
            );
        } catch (Exception exception) {
            return null;
        }

        return function;
    }

    /**
     *  Returns the variable of this function. Return null if more than one variable occur.
     */
    public static String getVariable(String latexString) {
        ArrayList<String> variables = VariablePicker.getVariablesFromNode(
                LatexParser.parse(latexString)
        );
        // With no variable at all, "x" is used so constant expressions can still be plotted.
        if (variables.size() > 1) {
            return null;
        } else if (variables.size() == 1) {
            return variables.get(0);
        }
        return "x";
    }

    @Override
    public void hide() {
        // Does not clear activeLabel itself; it only ends the current label's editing.
        if (activeLabel != null) {
            activeLabel.endEdit();
        }
    }

    @Override
    public EditableLatexLabel getActiveLabel() {
        int indexOfActiveLabel = getIndexOfActiveLabel();
        // Gives activeLabel only when it is one of labels.
        return indexOfActiveLabel >= 0 ? this.labels[indexOfActiveLabel] : null;
    }

    private void presentCameraScanner() {
        EditableLatexLabel activeLabel = getActiveLabel();
        if (activeLabel == null) {
            return;
        }

        final Intent intent = new Intent(this.storedContext, CameraScannerController.class);
        // The active label's history input type is stashed for the scanner screen; onResume later
        // applies any "evaluatedLatex" stash to whichever label is active then.
        ObjectStorage.sharedInstance.stashedObjects.put(
                "inputLabelHistoryInputType",
                activeLabel.getHistoryInputType()
        );
        this.storedContext.startActivity(intent);
    }

    @Override
    public void go() {
        goClicked();
    }

    @Override
    public void openKeyboard() {
        if (!keyboardIsOpen) {
            // Slides the keyboard so its bottom meets the master layout's bottom. Example: a 2000
            // px layout and an 800 px keyboard give y = 1200.
            keyboard.animate()
                    .y(
                        getView().findViewById(R.id.masterLayout).getHeight() -
                                keyboard.getHeight()
                    )
                    .setDuration(keyboardAnimationDuration)
                    .start();
            keyboardIsOpen = !keyboardIsOpen;
        }
    }

    @Override
    public void closeKeyboard() {
        if (keyboardIsOpen) {
            // Moving y to the layout height places the keyboard just below the visible area.
            keyboard.animate()
                    .y(
                            getView().findViewById(R.id.masterLayout).getHeight()
                    )
                    .setDuration(keyboardAnimationDuration)
                    .start();
            keyboardIsOpen = !keyboardIsOpen;
        }
    }

    @Override
     public void showCameraView() {
        tryToPresentCameraScanner();
    }

    @Override
    public void setKeyboardParameters(KeyboardParameters parameters) {
        // A null parameter object leaves the keyboard's current configuration unchanged.
        if (parameters != null) {
            ((Keyboard) getChildFragmentManager().findFragmentById(R.id.keyboard)).configureKeyboard(parameters);
        }
    }

    @Override
    public void goClicked() {
        // History entries are added for each non-empty input before calculate, so they are stored
        // even if parsing later fails. With nothing entered, the tap only ends editing.
        if (readyForCalc()) {
            if (activeLabel != null) {
                activeLabel.endEdit();
            }
            for (EditableLatexLabel label : this.labels) {
                if (!label.getLatex().isEmpty()) {
                    HistoryInterface.shared.addToHistory(
                            label.getLatexReplacingPlaceholdersWithZeros(),
                            HistoryInputType.Normal
                    );
                }
            }
            calculate();
        } else if (activeLabel != null) {
            activeLabel.endEdit();
        }
    }

    @Override
    public void editingChanged(EditableLatexLabel label) {
        updateGoButtonVisibility();
    }

    @Override
    public void previous() {
        if (activeLabel != null) {
            activeLabel.jumpToPrevIndex();
        }
    }

    @Override
    public void next() {
        if (activeLabel != null) {
            activeLabel.jumpToNextIndex();
        }
    }

    @Override
    public void addSubscript() {
        if (activeLabel != null) {
            activeLabel.addSubscript();
        }
    }

    @Override
    public void addSuperscript() {
        if (activeLabel != null) {
            activeLabel.addSuperscript();
        }
    }

    @Override
    public void insertLatex(String latex) {
        activeLabel.insertLatex(latex);
    }

    @Override
    public void insertMatrix(int rows, int columns) {
        activeLabel.insertMatrix(rows, columns);
    }

    @Override
    public void backspace() {
        if (activeLabel != null) {
            activeLabel.delete();
        }
    }

    @Override
    public void clear() {
        if (activeLabel != null) {
            activeLabel.clear();
        }
    }

    @Override
    public void jumpToNextTextField() {
        if (this.labels.length > 1) {
            int currentIndex = getIndexOfActiveLabel();
            if (currentIndex > -1) {
                // Wraps from the last label back to the first; with two labels, index 1 goes to 0.
                int index = currentIndex == this.labels.length - 1 ? 0 : currentIndex + 1;
                activeLabel.endEdit();
                this.labels[index].startEdit();
            }
        }
    }

    @Override
    public void jumpToPreviousTextField() {
        if (this.labels.length > 1) {
            int currentIndex = getIndexOfActiveLabel();
            if (currentIndex > -1) {
                // Wraps from the first label to the last: index 0 gives numberOfLabels 2 and
                // target 1; index 1 gives target 0.
                int numberOfLabels = currentIndex == 0 ? this.labels.length : currentIndex;
                int index = numberOfLabels - 1;
                activeLabel.endEdit();
                this.labels[index].startEdit();
            }
        }
    }

    @Override
    public void setActive(EditableLatexLabel activeTextField) {
        // A null label means editing ended: hide the keyboard and scroll back to the top.
        if (activeTextField == null) {
            closeKeyboard();
            resetScroll();
        } else {
            // Ends the previous label's editing before the new one takes over the keyboard.
            if (this.activeLabel != null) {
                this.activeLabel.endEdit();
            }

            setKeyboardParameters(activeTextField.params);
            openKeyboard();
            // The keyboard's mutability bar is attached only when the label's parameters request
            // it.
            if (activeTextField.params.showMbar) {
                activeTextField.setMutabilityBar(
                        ((Keyboard) getChildFragmentManager().findFragmentById(R.id.keyboard)).mutabilityBar
                );
            }
        }

        // Stored before the go button and scroll updates, since both read activeLabel.
        this.activeLabel = activeTextField;
        updateGoButtonVisibility();
        scrollToActiveLabelIfNeeded();
    }

    public void presentErrorMessage() {
        DialogBuilder.showErrorOkDialog(
                AppLocalizationUtil.getString(getResources(), R.string.general_155 ),
                AppLocalizationUtil.getString(  getResources(), R.string.general_156),
                getContext());
    }

    public void presentPlotter(FunctionView firstFunction, FunctionView secondFunction) {
        final Intent intent = new Intent(this.storedContext, PlotterController.class);
        intent.putExtra("key", "plotter");
        // Overwrites the shared stash that PlotterController.onCreate reads; secondFunction may be
        // null.
        ObjectStorage.sharedInstance.stash = new Object[]{
                firstFunction,
                secondFunction
        };
        this.storedContext.startActivity(intent);
    }

    public void presentSolutionOutput(StepLog stepLog, String key) {
        final Intent intent = new Intent(this.storedContext, OutputController.class);
        intent.putExtra("key", "output");
        intent.putExtra("calculationKey", key);
        // Same stash handoff, holding the step log for OutputController, with the calculation key
        // passed as an intent extra.
        ObjectStorage.sharedInstance.stash = new Object[]{ stepLog };
        this.storedContext.startActivity(intent);
    }

}
