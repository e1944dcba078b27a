/*
 * Runs the screen where up to five latex input fields are edited and matched against calculations,
 * with the matches shown as an announcement that can expand into a list. Typing arrives through
 * the label and keyboard delegate callbacks, and each edit restarts a 700 ms pause timer. When the
 * timer fires, the inputs are matched on a worker thread and stored in
 * generatedSuggestionPackages, and searchGeneration makes sure a stale search is discarded.
 * inputFieldData holds the content of the visible fields, and inputFields holds the five views
 * created once in onViewCreated; the refresh methods copy data between the two. Choosing a result
 * either stashes its data in ObjectStorage and starts an output or plotter activity, or opens the
 * matching concept's controller. Keyboard and result-panel motion is done by rewriting
 * ConstraintSet constraints under an AutoTransition.
 */
package com.lanvivo.Algemator;

import algebra.FunctionView;
import algebra.Lists;
import algebra.NamedFunctions;
import algebra.StepLog;
import algebra.Suggestion;
import com.lanvivo.Algemator.Surveys.SurveyPlayer;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import app.math.MathView;

import java.util.ArrayList;
import java.util.HashMap;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/**
 * Acts as delegate for the keyboard child fragment, each input field and its label, the go button
 * and the example views, so every input event comes back into this class.
 */
public class SuggestionsFragment extends Fragment implements Keyboard.OnFragmentInteractionListener, EditableLatexLabelDelegate, GoButtonDelegate, SuggestionInputViewDelegate, ExampleInputView.ExampleInputViewListener {
    /**
     * Set by newSuggestionsFragment. Many paths check it for null, because a fragment built
     * through the empty constructor leaves it unset.
     */
    public MainActivity mainActivity;
    public FrameLayout addInputButton;
    public FrameLayout tapHerePulsatorContainer;
    public PulsatorLayout tapHerePulsator;
    public ConstraintLayout masterLayout;
    public LinearLayout orContainer1;
    public LinearLayout orContainer2;
    public ScrollView resultListScroll;
    public LinearLayout suggestionFragmentToolbar;
    public LinearLayout deleteAllLabel;
    public TextView examplesLabel;
    public TextView tapBelowLabel;
    public LinearLayout geometryButton;
    public LinearLayout unitsButton;
    public ScrollView inputsScrollView;
    public LinearLayout inputsParentLayout;
    public LinearLayout resultViewStack;
    public LinearLayout resultListStack;
    public View keyboard;
    public LinearLayout resultAnnouncementStack;
    public TextView resultCountLabel;
    public TextView resultTitleLabel;
    public ImageView arrowIcon;
    public ImageView closeResultView;
    public TextView resultSubtitleLabel;
    public ScrollView examplesContainer;
    public LinearLayout examplesStack;
    public FrameLayout masterInputLayout;
    public TextView exampleTutorialLabel;
    /**
     * Context captured in onViewCreated and used to start every activity launched from here.
     */
    public Context storedContext;

    /**
     * True while the examples list replaces the input fields. complyToExamplesListIsActiveFlag
     * applies it to the views.
     */
    public boolean examplesListIsActive = false;

    /**
     * Label currently being edited, or null. It is assigned only in setActive, and every keyboard
     * action is forwarded to it.
     */
    public EditableLatexLabel activeLabel = null;

    /**
     * Labels of the visible fields in order, rebuilt by updateStoredTextboxes. It is null until
     * the first refreshInputDisplays.
     */
    public EditableLatexLabel[] labels = null;
    public boolean keyboardIsOpen = false;
    /**
     * One entry per shown field. The add and remove paths keep it between one and maxInputFields
     * entries, and it starts with a single empty Normal field.
     */
    public ArrayList<InputFieldData> inputFieldData = Lists.toArrayList(new InputFieldData[]{new InputFieldData("", HistoryInputType.Normal)});
    /**
     * Holds all maxInputFields views, created once. View i shows entry i of inputFieldData while i
     * is below its size, and is hidden otherwise.
     */
    public ArrayList<SuggestionInputView> inputFields = new ArrayList<>();
    /**
     * Handler created on the main thread. It runs the pause runnable and receives the worker's
     * results.
     */
    public Handler editingUnchangedHandler = new Handler();
    /**
     * Bumped on every edit. A finished search is kept only if this count still equals the value
     * captured when that search started.
     */
    private int searchGeneration = 0;
    /**
     * Matches from the last accepted search, grouped by package. It is replaced by an empty list
     * on every edit.
     */
    public ArrayList<NamedFunctions> generatedSuggestionPackages = new ArrayList<>();
    /**
     * True while the result list is shown expanded. showResultsList sets it and hideResultsList
     * clears it.
     */
    public boolean resultViewExpanded = false;
    /**
     * While set, taps on the announcement are ignored. It is cleared by a delayed post after
     * resultsListAnimationDuration ms.
     */
    public boolean currentlyAnimatingResultsList = false;
    /**
     * Guards populateExamplesStack so that example views are added only once.
     */
    public boolean exmapleStackIsPopulated = false;
    /**
     * Milliseconds without editing before a search starts.
     */
    public static final int inputTimeOut = 700;
    public static final long scrollAnimationDuration = 200;
    public static final long keyboardAnimationDuration = 300;
    public static final int resultsListAnimationDuration = 500;
    /**
     * Number of input views created, and also the cap on inputFieldData that addInput and the add
     * button enforce.
     */
    public static final int maxInputFields = 5;
    /**
     * Request code that onRequestPermissionsResult matches for the camera permission.
     */
    public static final int REQUEST_CAMERA = 187;

    /**
     * 20 dp in pixels, set in onViewCreated. It is used as padding around the inputs and as the
     * gap left above a field when scrolling to it.
     */
    public int contentPadding;

    public SuggestionsFragment() {
        // Required empty public constructor
    }

    /**
     * A fragment recreated by the system through the empty constructor has mainActivity null,
     * which the null checks below allow for.
     */
    public static SuggestionsFragment newSuggestionsFragment(MainActivity mainActivity) {
        SuggestionsFragment f = new SuggestionsFragment();

        f.mainActivity = mainActivity;

        return f;
    }

    @Override
    public void setKeyboardParameters(KeyboardParameters params) {
        // Null parameters leave the keyboard configured as it was.
        if (params != null) {
            ((Keyboard) getChildFragmentManager().findFragmentById(R.id.keyboard)).configureKeyboard(params);
        }
    }

    /**
     * Switching to a label ends the previous edit, loads the new label's keyboard parameters,
     * opens the keyboard, and hands the label the keyboard's mutability bar when its parameters
     * ask for one. Null closes the keyboard and scrolls back to the top. activeLabel is reassigned
     * only after endEdit, so that call still acts on the previous label.
     */
    @Override
    public void setActive(EditableLatexLabel label) {
        if (label == null) {
            closeKeyboard();
            resetScroll();
        } else {
            if (activeLabel != null) {
                activeLabel.endEdit();
            }

            setKeyboardParameters(label.params);
            openKeyboard();

            if (label.params.showMbar) {
                label.setMutabilityBar(((Keyboard) this.getChildFragmentManager().findFragmentById(R.id.keyboard)).mutabilityBar);
            }
        }
        this.activeLabel = label;

        // Runs with the new activeLabel. For null it does nothing, which leaves resetScroll's
        // animation alone.
        scrollToActiveLabelIfNeeded();
    }

    /**
     * Animates inputsScrollView back to the top and, when the animation ends, turns the scroll bar
     * back on that scrollToActiveLabelIfNeeded switched off.
     */
    private void resetScroll() {
        if (inputsScrollView != null) {
            ObjectAnimator animator = ObjectAnimator.ofInt(inputsScrollView, "scrollY", 0);
            animator.setDuration(scrollAnimationDuration);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    inputsScrollView.setVerticalScrollBarEnabled(true);
                }
            });
            animator.start();
        }
    }

    /**
     * Animates the scroll so the active field's top sits contentPadding below the visible top. The
     * offset starts at the field's y within its parent and adds each ancestor's top until it
     * reaches inputsParentLayout. Fields made by generateInputFields are direct children of that
     * layout, so for them the loop adds nothing. Example: a field at y 420 with contentPadding 60
     * scrolls to 360.
     */
    private void scrollToActiveLabelIfNeeded() {
        ScrollView scroll = inputsScrollView;
        LinearLayout fullLayout = inputsParentLayout;

        if (scroll != null) {
            if (activeLabel != null) {
                // The bar stays hidden until resetScroll restores it.
                scroll.setVerticalScrollBarEnabled(false);

                int scrollTo = 0;
                View fieldView = null;

                for (SuggestionInputView inputView : inputFields) {
                    if (inputView.getSuggestionInputInputLabel() == activeLabel) {
                        fieldView = inputView;
                        scrollTo = (int) inputView.getY();
                    }
                }

                while (fieldView.getParent() != fullLayout) {
                    fieldView = (View) fieldView.getParent();
                    scrollTo += fieldView.getTop();
                }

                scrollTo -= contentPadding;

                ObjectAnimator animator = ObjectAnimator.ofInt(scroll, "scrollY", scrollTo);
                animator.setDuration(scrollAnimationDuration);
                animator.start();
            }
        }
    }


    /**
     * Pins the keyboard's bottom to the parent's bottom so it slides up into view, hides the
     * toolbar and the icon bar, and sets the result panel's bottom margin equal to its left
     * margin. keyboardIsOpen makes repeated calls do nothing.
     */
    @Override
    public void openKeyboard() {
        if (!keyboardIsOpen) {
            if (mainActivity != null) {
                mainActivity.animateVisibilityOfIconBar(View.GONE);
            }
            hideTopControlsForEdit();

            ConstraintLayout.LayoutParams resultsViewParams = (ConstraintLayout.LayoutParams) resultViewStack.getLayoutParams();
            resultsViewParams.bottomMargin = resultsViewParams.leftMargin;

            resultViewStack.setLayoutParams(resultsViewParams);

            ConstraintSet set = new ConstraintSet();
            set.clone(masterLayout);

            set.clear(R.id.keyboard, ConstraintSet.TOP);
            set.connect(R.id.keyboard, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

            AutoTransition transition = new AutoTransition();
            transition.setDuration(keyboardAnimationDuration);
            // Children of the input scroll view are left out of the transition, so only the
            // keyboard and the panels move.
            transition.excludeChildren(inputsScrollView, true);

            TransitionManager.beginDelayedTransition(masterLayout, transition);
            set.applyTo(masterLayout);

            // Inside the guard this always sets the flag to true.
            keyboardIsOpen = !keyboardIsOpen;
        }
    }

    private void hideTopControlsForEdit() {
        suggestionFragmentToolbar.setVisibility(View.GONE);
    }

    private void showTopControls() {
        suggestionFragmentToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses openKeyboard. The keyboard's top is tied to the parent's bottom so it slides below
     * the screen, the toolbar comes back, and the icon bar is shown again only when the transition
     * ends.
     */
    @Override
    public void closeKeyboard() {
        if (keyboardIsOpen) {
            showTopControls();

            ConstraintLayout.LayoutParams resultsViewParams = (ConstraintLayout.LayoutParams) resultViewStack.getLayoutParams();
            // The bottom margin becomes the distance from the icon bar's top to the fragment's
            // bottom, plus the left margin. Example: height 1800, icon bar top 1650 and left
            // margin 40 give 150 + 40 = 190. Without mainActivity the icon bar top counts as 0, so
            // the margin is the full height plus 40.
            int viewHeight = getView().getHeight();
            int iconBarPosition = mainActivity != null ? mainActivity.getIconBar().getTop() : 0;
            int offsetToIconBar = viewHeight - iconBarPosition;
            viewHeight = offsetToIconBar;
            offsetToIconBar = resultsViewParams.leftMargin;
            resultsViewParams.bottomMargin = (int) (viewHeight + offsetToIconBar);

            resultViewStack.setLayoutParams(resultsViewParams);

            ConstraintSet set = new ConstraintSet();
            set.clone(masterLayout);

            set.clear(R.id.keyboard, ConstraintSet.BOTTOM);
            set.connect(R.id.keyboard, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

            AutoTransition transition = new AutoTransition();
            transition.setDuration(keyboardAnimationDuration);
            transition.excludeChildren(inputsScrollView, true);
            transition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {

                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    if (mainActivity != null) {
                        mainActivity.animateVisibilityOfIconBar(View.VISIBLE);
                    }
                }

                @Override
                public void onTransitionCancel(Transition transition) {

                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });
            TransitionManager.beginDelayedTransition(masterLayout, transition);
            set.applyTo(masterLayout);

            keyboardIsOpen = !keyboardIsOpen;
        }
    }

    /**
     * Saves each visible field's latex to history, with placeholders replaced by zeros and under
     * the label's own input type. Fields that are empty or contain only spaces are skipped.
     */
    private void addInputsToHistory() {
        for (int i = 0; i < inputFieldData.size(); i++) {
            SuggestionInputView input = inputFields.get(i);
            EditableLatexLabel inputLabel = input.getSuggestionInputInputLabel();
            String latex = inputLabel.getLatexReplacingPlaceholdersWithZeros();

            if (!latex.replace(" ", "").isEmpty()) {
                HistoryInterface.shared.addToHistory(latex, inputLabel.getHistoryInputType());

            }

        }
    }

    /**
     * Collapses the result list and records the inputs in history, then chooses an output path by
     * suggestion name. PlotFunctions opens the plotter. Automatic suggestions build a step log and
     * open the output screen. Any other suggestion opens the controller of a concept whose key
     * equals its name.
     */
    public void calculateSuggestionAndShowOutputFor(Suggestion suggestion) {
        hideResultsList();
        addInputsToHistory();

        switch (suggestion.name) {
            case "PlotFunctions":
                HashMap<String, String> inputs = suggestion.inputs;
                String latexF = inputs.get("PlotFunctionsFunction1");
                // A missing function input gives a null FunctionView, so the plotter can receive
                // either function, or both, as null.
                FunctionView f1 = latexF != null ? PlotterFragment.getFunction(latexF, "f") : null;

                String latexG = inputs.get("PlotFunctionsFunction2");
                FunctionView g1 = latexG != null ? PlotterFragment.getFunction(latexG, "g") : null;

                presentPlotter(f1, g1);
                break;
            default:
                if (suggestion.automatic) {
                    HashMap<String, String> inputs1 = suggestion.inputs;

                    // Each pair is written as key, colon and value, with nothing between pairs.
                    // The result is attached under the key inputs before the calculation event is
                    // logged.
                    String fullInputsString = "";
                    for (String key : inputs1.keySet()) {
                        fullInputsString += key + ": " + inputs1.get(key);
                    }

                    FirebaseManager.setCustomKey("inputs", fullInputsString);
                    FirebaseManager.logEvent("calculation_performed", "calculation", suggestion.name);

                    StepLog checklist;
                    // If building the checklist throws, a localized error dialog is shown and the
                    // method returns, so no output screen opens.
                    try {
                        checklist = suggestion.getChecklist();
                    } catch (Exception e) {
                        e.printStackTrace();
                        DialogBuilder.showErrorOkDialog(AppLocalizationUtil.getString(getResources(), R.string.general_155), AppLocalizationUtil.getString(getResources(), R.string.general_156), getContext());
                        return;
                    }

                    presentSolutionOutput(checklist, suggestion.name);
                    break;
                } else {
                    // Non-automatic suggestions are opened by concept key, and the suggestion's
                    // raw inputs are passed along.
                    ArrayList<Topic> topics = ContentParser.sharedInstance.getTopics();

                    for (Topic topic : topics) {
                        for (Concept concept : topic.concepts) {
                            if (concept.key.equals(suggestion.name)) {
                                openViewControllerFor(concept, suggestion.inputs);
                                break;
                            }
                        }
                    }
                }
        }
    }

    /**
     * Puts the inputs into the shared stash under inputForSetup before starting the concept's
     * controller, with the concept key as the key extra.
     */
    private void openViewControllerFor(Concept concept, HashMap<String, String> inputs) {
        ObjectStorage.sharedInstance.stashedObjects.put("inputForSetup", inputs);

        Intent intent = TaskController.getIntentForController(storedContext, concept.controller);
        intent.putExtra("key", concept.key);
        storedContext.startActivity(intent);
    }

    /**
     * The step log travels in ObjectStorage's stash as a one-element array rather than in the
     * intent. calculationKey carries the suggestion name.
     */
    public void presentSolutionOutput(StepLog calc, String calculationKey) {
        Intent intent = new Intent(storedContext, OutputController.class);
        intent.putExtra("key", "output");
        intent.putExtra("calculationKey", calculationKey);

        ObjectStorage.sharedInstance.stash = new Object[]{calc};
        storedContext.startActivity(intent);
    }

    /**
     * Both functions, either of which may be null, are stashed as a two-element array in f, g
     * order.
     */
    public void presentPlotter(FunctionView f, FunctionView g) {
        Intent intent = new Intent(storedContext, PlotterController.class);
        intent.putExtra("key", "plotter");

        ObjectStorage.sharedInstance.stash = new Object[]{f, g};
        storedContext.startActivity(intent);
    }

    /**
     * Expands the announcement into the full list. It rebuilds resultListStack from
     * generatedSuggestionPackages, then pins the panel's top to the parent's top under a
     * transition. Each row carries its package index and its position within that package, which
     * resultPressed uses to look the suggestion up again.
     */
    private void showResultsList() {
        // Refreshes the announcement first, without collapsing.
        showResultsAnnouncements(false);

        arrowIcon.setVisibility(View.GONE);
        closeResultView.setVisibility(View.VISIBLE);

        resultViewExpanded = true;
        resultListStack.removeAllViews();

        int indexOfNamedFunctionsPackage = 0;
        ArrayList<Topic> topics = ContentParser.sharedInstance.getTopics();
        String conceptTitleForSuggestion = "";
        String conceptTitleForSuggestion2 = "";
        Concept concept = null;

        for (NamedFunctions pkg : generatedSuggestionPackages) {
            // Package headers appear only when there is more than one package. With a single
            // package the rows are listed on their own.
            if (generatedSuggestionPackages.size() > 1) {
                SuggestionView group = new SuggestionView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                group.setLayoutParams(params);
                group.setContent(pkg.label);
                group.setAlpha(0.6f);
                resultListStack.addView(group);
            }

            int indexOfSuggestionElement = 0;

            for (Suggestion suggestion : pkg.functions) {
                // Titles and concept are kept from the previous suggestion unless a matching concept is found
                if (!suggestion.name.equals("PlotFunctions")) {
                    search:
                    for (Topic topic : topics) {
                        ArrayList<Concept> concepts = topic.concepts;

                        for (Concept con : concepts) {
                            if (con.key.equals(suggestion.name)) {
                                conceptTitleForSuggestion = con.title;
                                conceptTitleForSuggestion2 = con.description;
                                concept = con;
                                break search;
                            }
                        }
                    }
                } else {
                    // PlotFunctions has no concept, so its row uses fixed localized title and
                    // description texts.
                    conceptTitleForSuggestion = AppLocalizationUtil.getString(getResources(), R.string.mainmenucontroller_7);
                    conceptTitleForSuggestion2 = AppLocalizationUtil.getString(getResources(), R.string.mainmenucontroller_8);
                }

                SuggestionView view = new SuggestionView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(params);

                // Copies the counters into effectively final locals so setContent receives this
                // row's values.
                int finalIndexOfNamedFunctionsPackage = indexOfNamedFunctionsPackage;
                int finalIndexOfSuggestionElement = indexOfSuggestionElement;

                // Subcalculations come from the last concept that matched, or null if none has
                // matched yet.
                view.setContent(thisView -> resultPressed(thisView), conceptTitleForSuggestion, conceptTitleForSuggestion2, finalIndexOfNamedFunctionsPackage, finalIndexOfSuggestionElement, concept != null ? concept.subcalculations : null, suggestion.inputs);
                resultListStack.addView(view);
                indexOfSuggestionElement++;
            }

            indexOfNamedFunctionsPackage++;
        }

        // The header switches to a list title, and the count badge is made transparent while the
        // list is open.
        resultTitleLabel.setText(AppLocalizationUtil.getString(getResources(), R.string.mainmenucontroller_33));
        resultTitleLabel.setAlpha(0.9f);

        resultCountLabel.setAlpha(0f);

        resultSubtitleLabel.setVisibility(View.GONE);

        resultListScroll.setVisibility(View.VISIBLE);

        ConstraintSet set = new ConstraintSet();
        set.clone(masterLayout);

        // Tying the panel's top to the parent's top stretches it to full height.
        // showResultsAnnouncements clears this constraint to collapse it again.
        set.connect(R.id.resultViewStack, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);

        // Blocks announcement taps for the transition's length. A delayed post clears the flag,
        // not a transition listener.
        currentlyAnimatingResultsList = true;
        AutoTransition transition = new AutoTransition();
        transition.setDuration(resultsListAnimationDuration);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentlyAnimatingResultsList = false;
            }
        }, resultsListAnimationDuration);

        TransitionManager.beginDelayedTransition(masterLayout, transition);
        set.applyTo(masterLayout);
    }

    private void showResultsAnnouncements() {
        showResultsAnnouncements(true);
    }

    /**
     * Shows the announcement panel with a title for the current results. With collapseList true it
     * goes through hideResultsList, which calls back here with false and only then clears
     * resultViewExpanded. The later steps therefore run twice, the first time while the list still
     * counts as expanded.
     */
    private void showResultsAnnouncements(boolean collapseList) {
        resultViewStack.setVisibility(View.VISIBLE);

        // Only when no label is active is the bottom margin recomputed to clear the icon bar,
        // using the same arithmetic as closeKeyboard.
        if (activeLabel == null) {
            ConstraintLayout.LayoutParams resultsViewParams = (ConstraintLayout.LayoutParams) resultViewStack.getLayoutParams();
            int viewHeight = getView().getHeight();
            int iconBarPosition = mainActivity != null ? mainActivity.getIconBar().getTop() : 0;
            int offsetToIconBar = viewHeight - iconBarPosition;
            viewHeight = offsetToIconBar;
            offsetToIconBar = resultsViewParams.leftMargin;
            resultsViewParams.bottomMargin = (int) (viewHeight + offsetToIconBar);

            resultViewStack.setLayoutParams(resultsViewParams);
        }

        if (collapseList) {
            hideResultsList();
        } else {
            // The pop-in plays only when the panel was faded out, so refreshing a visible panel
            // does not bounce it. It starts at 90% scale and 20 dp lower, settles with a bounce
            // over 500 ms, and fades in over 250 ms.
            if (resultViewStack.getAlpha() < 1) {
                resultViewStack.setScaleX(0.9f);
                resultViewStack.setScaleY(0.9f);
                resultViewStack.setTranslationY(Utility.toDp(getContext(), 20));

                resultViewStack.animate().setInterpolator(new BetterBounceInterpolator(3, 0.7)).setDuration(500).scaleX(1).scaleY(1).translationY(0).start();
                resultViewStack.animate().setDuration(250).alpha(1).start();
            }
        }

        int count = countSuggestions();

        // With no suggestions, the labels, constraints and list visibility are left as they were.
        if (count == 0) {
            return;
        } else if (count == 1) {
            Suggestion suggestion = generatedSuggestionPackages.get(0).functions.get(0);
            ArrayList<Topic> topics = ContentParser.sharedInstance.getTopics();

            String calculationName = "";

            for (Topic topic : topics) {
                ArrayList<Concept> concepts = topic.concepts;

                for (Concept concept : concepts) {
                    if (concept.key.equals(suggestion.name)) {
                        calculationName = concept.title;
                        break;
                    }
                }
            }

            setupResultsAnnouncement(calculationName, AppLocalizationUtil.getString(getResources(), R.string.mainmenucontroller_30), true, count);
        } else {
            // Several suggestions get generic localized texts, and the badge shows their count.
            setupResultsAnnouncement(AppLocalizationUtil.getString(getResources(), R.string.mainmenucontroller_31), AppLocalizationUtil.getString(getResources(), R.string.mainmenucontroller_32), true, count);
        }

        resultTitleLabel.setAlpha(1f);

        resultSubtitleLabel.setVisibility(View.VISIBLE);

        resultCountLabel.setAlpha(1f);

        arrowIcon.setVisibility(View.VISIBLE);

        closeResultView.setVisibility(View.GONE);

        ConstraintSet set = new ConstraintSet();
        set.clone(masterLayout);

        // Clearing the top constraint lets the panel shrink back to announcement size.
        set.clear(R.id.resultViewStack, ConstraintSet.TOP);

        // The change is animated only when collapsing from the expanded list; otherwise it is
        // applied at once.
        if (resultViewExpanded) {
            currentlyAnimatingResultsList = true;
            AutoTransition transition = new AutoTransition();
            transition.setDuration(resultsListAnimationDuration);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentlyAnimatingResultsList = false;
                }
            }, resultsListAnimationDuration);

            TransitionManager.beginDelayedTransition(masterLayout, transition);
        }
        set.applyTo(masterLayout);

        resultListScroll.setVisibility(View.GONE);
    }

    private void hideResultsAnnouncements() {
        hideResultsAnnouncements(true);
    }

    /**
     * Fades the panel out, then sets it to GONE through the handler once the fade ends. The fade
     * lasts resultsListAnimationDuration only when the list was expanded; otherwise the duration
     * is 0, but hiding still goes through a post. With animated false the panel is made
     * transparent and hidden at once.
     */
    private void hideResultsAnnouncements(boolean animated) {
        int resultsViewAnimationDuration = resultViewExpanded ? resultsListAnimationDuration : 0;

        // Collapsing first restores the announcement layout before the panel fades.
        if (resultViewExpanded) {
            hideResultsList();
        }

        if (animated) {
            resultViewStack.animate().alpha(0).setDuration(resultsViewAnimationDuration).start();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resultViewStack.setVisibility(View.GONE);
                }
            }, resultsViewAnimationDuration);
        } else {
            resultViewStack.setAlpha(0);
            resultViewStack.setVisibility(View.GONE);
        }
    }

    /**
     * Collapses through showResultsAnnouncements(false) while resultViewExpanded is still true,
     * which makes that collapse animated, and then marks the list closed.
     */
    private void hideResultsList() {
        showResultsAnnouncements(false);
        resultViewExpanded = false;
    }

    /**
     * The add button and the row next to it stay visible while fewer than maxInputFields fields
     * exist. With 5 fields both are hidden.
     */
    private void adjustAddInputButtonVisibilityIfNecessary() {
        boolean moreThanAllwedFieldsPresent = inputFieldData.size() < maxInputFields;
        addInputButton.setVisibility(moreThanAllwedFieldsPresent ? View.VISIBLE : View.GONE);
        orContainer1.setVisibility(moreThanAllwedFieldsPresent ? View.VISIBLE : View.GONE);
    }

    /**
     * The count badge appears only for more than one result; a count of 0 or 1 hides it.
     */
    private void setupResultsAnnouncement(String mainResult, String subtitle, boolean arrowIsOn, int count) {
        resultTitleLabel.setText(mainResult);
        resultSubtitleLabel.setText(subtitle);

        arrowIcon.setVisibility(arrowIsOn ? View.VISIBLE : View.GONE);

        if (count <= 1) {
            resultCountLabel.setVisibility(View.GONE);
        } else {
            resultCountLabel.setVisibility(View.VISIBLE);
            resultCountLabel.setText(count + "");
        }
    }

    /**
     * Finds the topic whose identifier is geometrics and asks MainActivity to select it. showUnits
     * does the same for units.
     */
    private void showGeometry() {
        ArrayList<Topic> topics = ContentParser.sharedInstance.getTopics();

        Topic output = null;

        for (Topic topic : topics) {
            if (topic.identifier.equals("geometrics")) {
                output = topic;
                break;
            }
        }

        if (mainActivity != null) {
            mainActivity.selectTopic(output);
        }
    }

    private void showUnits() {
        ArrayList<Topic> topics = ContentParser.sharedInstance.getTopics();

        Topic output = null;

        for (Topic topic : topics) {
            if (topic.identifier.equals("units")) {
                output = topic;
                break;
            }
        }

        if (mainActivity != null) {
            mainActivity.selectTopic(output);
        }
    }

    /**
     * Hides the result panel, shows one view per inputFieldData entry with that entry's content,
     * hides the remaining views, and rebuilds labels. inputFields must already hold maxInputFields
     * views, as generateInputFields creates them.
     */
    private void refreshInputDisplays() {
        hideResultsAnnouncements(true);

        for (int i = 0; i < maxInputFields; i++) {
            if (i < inputFieldData.size()) {
                inputFields.get(i).setVisibility(View.VISIBLE);
                inputFields.get(i).setInputFieldData(this.inputFieldData.get(i));
            } else {
                inputFields.get(i).setVisibility(View.GONE);
            }
        }

        updateStoredTextboxes();
    }

    /**
     * Ends any edit and resets the inputs to one empty Normal field.
     */
    private void removeAllInputs() {
        if (activeLabel != null) {
            activeLabel.endEdit();
        }

        inputFieldData = Lists.toArrayList(new InputFieldData[]{new InputFieldData("", HistoryInputType.Normal)});

        refreshInputDisplays();
        adjustAddInputButtonVisibilityIfNecessary();
    }

    /**
     * Copies the views' current content into inputFieldData first, so edits in the remaining
     * fields survive the shift. A view's index in inputFields equals the index of its data entry,
     * because view i shows entry i.
     */
    private void removeInput(SuggestionInputView inputView) {
        if (activeLabel != null) {
            activeLabel.endEdit();
        }

        refreshInputFieldDataFromInputFields();

        for (int i = 0; i < inputFields.size(); i++) {
            SuggestionInputView found = inputFields.get(i);
            if (found == inputView) {
                inputFieldData.remove(i);

                // At least one field is always kept: removing the only field leaves an empty
                // Normal one.
                if (inputFieldData.isEmpty()) {
                    inputFieldData.add(new InputFieldData("", HistoryInputType.Normal));
                }

                adjustAddInputButtonVisibilityIfNecessary();
                refreshInputDisplays();
                return;
            }
        }
    }

    /**
     * Copies each visible view's data back into inputFieldData. Hidden views beyond its size are
     * ignored.
     */
    private void refreshInputFieldDataFromInputFields() {
        for (int i = 0; i < inputFieldData.size(); i++) {
            SuggestionInputView input = inputFields.get(i);
            inputFieldData.set(i, input.getInputFieldData());
        }
    }

    /**
     * Debounces searching. Each call cancels the pending search, bumps searchGeneration so any
     * search already on the worker thread is discarded, empties the results and hides the panel. A
     * new search is queued inputTimeOut ms later only if some visible field has latex, so clearing
     * every field leaves no panel.
     */
    private void startInputDidntChangeTimer() {
        boolean hasLatex = false;

        for (int i = 0; i < inputFieldData.size(); i++) {
            SuggestionInputView input = inputFields.get(i);
            String latex = input.getSuggestionInputInputLabel().getLatex();

            if (!latex.isEmpty()) {
                hasLatex = true;
            }
        }

        editingUnchangedHandler.removeCallbacks(editingUnchangedForTimeoutRunnable);
        searchGeneration++;
        generatedSuggestionPackages = new ArrayList<>();

        hideResultsAnnouncements();

        if (hasLatex) {
            editingUnchangedHandler.postDelayed(editingUnchangedForTimeoutRunnable, inputTimeOut);
        }
    }

    /**
     * Position of activeLabel in labels, or -1 when no label is active or the active one is not
     * among the visible fields.
     */
    private int getIndexOfActiveLabel() {
        if (activeLabel == null) {
            return -1;
        }

        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == activeLabel) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Creates the maxInputFields input views once. Each gets a 15 dp bottom margin and combined
     * keyboard parameters, and this fragment becomes delegate of both the view and its label.
     */
    private void generateInputFields() {
        inputFields = new ArrayList<>();

        for (int i = 0; i < maxInputFields; i++) {
            SuggestionInputView view = new SuggestionInputView(getContext());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

            view.setLayoutParams(params);
            view.delegate = this;
            EditableLatexLabel label = view.getSuggestionInputInputLabel();

            label.setKeyboardParameters(new KeyboardParameters("Combined", "Plus", true, true, true, true, true, "GeneralKeyboard", "", AppLocalizationUtil.getString(getResources(), R.string.mainmenucontroller_29), null, null, "Standard", false));

            label.delegate = this;

            inputFields.add(view);

            // Index childCount minus maxInputFields puts each new view right after the ones added
            // before it. When the layout starts with at least five children, the fields therefore
            // appear in order ahead of the last five of those children.
            inputsParentLayout.addView(view, inputsParentLayout.getChildCount() - maxInputFields);
        }
    }

    /**
     * Latex and history input type of one field, as stored in inputFieldData.
     */
    public static class InputFieldData {
        public String latex;
        public HistoryInputType type;

        public InputFieldData(String latex, HistoryInputType type) {
            this.latex = latex;
            this.type = type;
        }
    }

    /**
     * Converts the content topics into the content packages used to find the calculations
     * that match the current inputs.
     */
    public static ArrayList<Suggestion.CalculationGroup> convertTopicsToContentPackages(Resources res, ArrayList<Topic> content) {
        ArrayList<Suggestion.CalculationGroup> out = new ArrayList<>();

        for (Topic topic : content) {
            ArrayList<Suggestion.CalculationItem> items = new ArrayList<>();
            for (Concept concept : topic.concepts) {
                items.add(new Suggestion.CalculationItem(concept.key, concept.title, concept.subcalculations));
            }

            // The functions topic also gets a PlotFunctions entry at the front, which
            // calculateSuggestionAndShowOutputFor handles without a concept.
            if (topic.identifier.equals("functions")) {
                items.add(0, new Suggestion.CalculationItem("PlotFunctions", AppLocalizationUtil.getString(res, R.string.sidecontroller_12), null));
            }

            // One group per topic, named after the topic, in the order the topics arrive.
            Suggestion.CalculationGroup group = new Suggestion.CalculationGroup(topic.name, items);

            out.add(group);
        }

        return out;
    }

    /**
     * Posted by startInputDidntChangeTimer once editing has paused for inputTimeOut ms.
     */
    public Runnable editingUnchangedForTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Inputs are read on the UI thread and suggestion matching runs on a worker thread.
            // The results are stored and shown back on the UI thread.
            final ArrayList<String> inputs = generateInputStrings();
            // The generation at the moment the inputs were read. The results are dropped if an
            // edit has bumped the count since then.
            final int generation = searchGeneration;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final long timestamp = System.currentTimeMillis();

                    System.out.println("Inputs: " + inputs);

                    // generateInputStrings returns one string per field, so this list is empty
                    // only when inputFieldData is.
                    if (inputs.isEmpty()) {
                        return;
                    }

                    // The content packages are rebuilt from the topics on every search.
                    ArrayList<Suggestion.CalculationGroup> packages = convertTopicsToContentPackages(getResources(), ContentParser.sharedInstance.getTopics());
                    final ArrayList<NamedFunctions> results = Suggestion.collectSuggestions(inputs, packages);

                    if (results == null || results.isEmpty()) {
                        return;
                    }

                    // Assigned on the UI thread, and only if no edit came after this search. Empty
                    // or null results leave the empty list set by startInputDidntChangeTimer in
                    // place.
                    editingUnchangedHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (generation != searchGeneration) {
                                return;
                            }

                            generatedSuggestionPackages = results;

                            System.out.println("Calculated " + countSuggestions() + " suggestions in " + (System.currentTimeMillis() - timestamp) + "ms");

                            // Results are stored even without mainActivity, but the panel is shown
                            // only when mainActivity is set.
                            if (mainActivity != null) {
                                showResultsAnnouncements();
                            }
                        }
                    });
                }
            }).start();
        }
    };

    /**
     * Total number of suggestions across all packages; 0 when nothing is stored.
     */
    private int countSuggestions() {
        int count = 0;

        for (NamedFunctions group : generatedSuggestionPackages) {
            count += group.functions.size();
        }

        return count;
    }

    /**
     * Uses the package and position indices set on the row in showResultsList. It does nothing if
     * an edit has cleared the results since the list was built.
     */
    private void resultPressed(SuggestionView view) {
        if (generatedSuggestionPackages.isEmpty()) {
            return;
        }

        NamedFunctions group = generatedSuggestionPackages.get(view.getIndex());
        Suggestion suggestion = group.functions.get(view.getSubindex());
        calculateSuggestionAndShowOutputFor(suggestion);
    }

    /**
     * Tapping the announcement collapses an expanded list. Otherwise it opens a lone suggestion
     * directly, or expands the list when there are several. Taps during a list transition are
     * ignored.
     */
    private void resultsAnnouncementsPressed() {
        if (currentlyAnimatingResultsList) {
            return;
        }

        if (resultViewExpanded) {
            hideResultsList();
        } else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    final int count = countSuggestions();

                    if (count == 1) {
                        calculateSuggestionAndShowOutputFor(generatedSuggestionPackages.get(0).functions.get(0));
                    } else {
                        showResultsList();
                    }
                }
            };

            // With an edit in progress, the edit is ended first and the action waits
            // keyboardAnimationDuration ms, the length of the keyboard transition.
            if (activeLabel != null) {
                activeLabel.endEdit();

                Handler timerhandler = new Handler();
                timerhandler.postDelayed(runnable, keyboardAnimationDuration);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Syncs from the views, then returns each field's latex with placeholders replaced by zeros.
     * There is one string per visible field, empty fields included.
     */
    private ArrayList<String> generateInputStrings() {
        refreshInputFieldDataFromInputFields();

        ArrayList<String> inputs = new ArrayList<>();

        for (InputFieldData data : inputFieldData) {
            inputs.add(MathView.replacePlaceholdersWithZeros(data.latex));
        }

        return inputs;
    }

    /**
     * Opens the scanner only while one of the visible fields is being edited.
     */
    private void presentCameraScanner() {
        if (this.getActiveLabel() == null) {
            return;
        }

        Intent intent = new Intent(storedContext, CameraScannerController.class);
        storedContext.startActivity(intent);
    }

    /**
     * Adds one view per example set along with its index. The last argument is true for every set
     * except the last one.
     */
    private void populateExamplesStack() {
        if (exmapleStackIsPopulated) {
            return;
        }

        exmapleStackIsPopulated = true;

        int index = 0;

        for (ExampleInputSet set : ExampleInputSetManager.sharedInstance.getExampleInputSets()) {
            ExampleInputView view = new ExampleInputView(this.getContext());
            view.setContent(this, index, set, index < ExampleInputSetManager.sharedInstance.getExampleInputSets().size() - 1);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            examplesStack.addView(view);
            index++;
        }
    }

    /**
     * Shows either the examples list or the inputs. While the list is open the label has one text;
     * while it is closed, the text depends on whether the main tutorial is done.
     */
    public void complyToExamplesListIsActiveFlag() {
        examplesContainer.setVisibility(examplesListIsActive ? View.VISIBLE : View.GONE);
        inputsScrollView.setVisibility(examplesListIsActive ? View.GONE : View.VISIBLE);

        tapBelowLabel.setVisibility(examplesListIsActive ? View.GONE : View.VISIBLE);

        SharedPreferences tutorialPrefs = (getContext()).getApplicationContext().getSharedPreferences("MainTutorialPreferences", Context.MODE_PRIVATE);
        boolean mainTutorialDone = tutorialPrefs.getBoolean("mainTutorialDone", false);

        examplesLabel.setText(AppLocalizationUtil.getString(getResources(), examplesListIsActive ? R.string.mainmenucontroller_27 : mainTutorialDone ? R.string.mainmenucontroller_24 : R.string.mainmenucontroller_44));
    }

    /**
     * Bottom padding is screen height plus contentPadding minus the action bar height, which gives
     * room to scroll even the last field to the top. The action bar height is 0 when the theme
     * does not resolve actionBarSize. Example: height 2000, padding 60 and action bar 168 give
     * 1892.
     */
    public void updateScrollContentPadding() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        int bottomPadding = metrics.heightPixels + contentPadding - actionBarHeight;
        inputsParentLayout.setPadding(contentPadding, contentPadding, contentPadding, bottomPadding);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_suggestions, container, false);
    }

    /**
     * Looks up the views and wires the buttons, then builds the fields and examples and sizes the
     * scroll padding. generateInputFields must run before refreshInputDisplays, which reads
     * inputFields by index.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        storedContext = getContext();

        masterLayout = view.findViewById(R.id.masterLayout);
        suggestionFragmentToolbar = view.findViewById(R.id.suggestionFragmentToolbar);
        examplesLabel = view.findViewById(R.id.examplesLabel);
        deleteAllLabel = view.findViewById(R.id.deleteAllLabel);
        addInputButton = view.findViewById(R.id.addInputButton);
        tapBelowLabel = view.findViewById(R.id.tapBelowLabel);
        orContainer1 = (LinearLayout) view.findViewById(R.id.orContainer1);
        geometryButton = (LinearLayout) view.findViewById(R.id.geometryButton);
        orContainer2 = (LinearLayout) view.findViewById(R.id.orContainer2);
        unitsButton = (LinearLayout) view.findViewById(R.id.unitsButton);
        masterInputLayout = view.findViewById(R.id.masterInputLayout);
        examplesContainer = view.findViewById(R.id.examplesContainer);
        examplesStack = view.findViewById(R.id.examplesStack);
        exampleTutorialLabel = view.findViewById(R.id.exampleTutorialLabel);
        tapHerePulsatorContainer = view.findViewById(R.id.tapHerePulsatorContainer);
        tapHerePulsator = view.findViewById(R.id.tapHerePulsator);
        inputsScrollView = view.findViewById(R.id.inputsScrollView);
        inputsParentLayout = view.findViewById(R.id.inputsParentLayout);
        resultViewStack = view.findViewById(R.id.resultViewStack);
        resultListScroll = view.findViewById(R.id.resultListScroll);
        resultListStack = view.findViewById(R.id.resultListStack);
        resultAnnouncementStack = view.findViewById(R.id.resultAnnouncementStack);
        resultCountLabel = view.findViewById(R.id.resultCountLabel);
        resultTitleLabel = view.findViewById(R.id.resultTitleLabel);
        resultSubtitleLabel = view.findViewById(R.id.resultSubtitleLabel);
        arrowIcon = view.findViewById(R.id.arrowIcon);
        closeResultView = view.findViewById(R.id.closeResultView);

        keyboard = getView().findViewById(R.id.masterLayout).findViewById(R.id.keyboard);

        // Ends any edit left over before the view was created.
        hide();

        Context appContext = (getContext()).getApplicationContext();

        /* Set up click actions for the examples button */
        examplesLabel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Pressing scales and fades the view, and releasing restores it. Returning true
                // consumes every event, so the action runs on release without a click listener.
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        view.animate().scaleX(0.9f).scaleY(0.9f).alpha(0.8f).setDuration(100).start();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        view.animate().scaleX(1).scaleY(1).alpha(1).setDuration(100).start();

                        SharedPreferences tutorialPrefs = appContext.getSharedPreferences("MainTutorialPreferences", Context.MODE_PRIVATE);
                        boolean mainTutorialDone = tutorialPrefs.getBoolean("mainTutorialDone", false);

                        // Until the main tutorial is done, tapping plays the tutorial instead of
                        // toggling the list. The label is refreshed in both cases.
                        if (mainTutorialDone) {
                            examplesListIsActive = !examplesListIsActive;
                        } else {
                            FirebaseManager.logEvent("tutorial_taken_belated");
                            mainActivity.playTutorialOnFirstStart();
                        }
                        complyToExamplesListIsActiveFlag();
                        break;
                    }
                }
                return true;
            }
        });

        /* Set up 'delete all' button */
        deleteAllLabel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        view.animate().scaleX(0.9f).scaleY(0.9f).alpha(0.8f).setDuration(100).start();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        view.animate().scaleX(1).scaleY(1).alpha(1).setDuration(100).start();
                        // A 50 ms vibration confirms the reset.
                        Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));

                        removeAllInputs();
                        break;
                    }
                }
                return true;
            }
        });

        /* Set up _add input_ button */
        addInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK, 0.7f);
                // addInput does nothing at maxInputFields, and the button visibility is updated
                // afterwards.
                addInput();
                adjustAddInputButtonVisibilityIfNecessary();
            }
        });

        /* Set up 'geometry shapes' button */
        geometryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK, 0.7f);
                showGeometry();
            }
        });

        /* Set up 'units' button */
        unitsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK, 0.7f);
                showUnits();
            }
        });

        /* Initialize views */
        complyToExamplesListIsActiveFlag();
        generateInputFields();
        // Starts with the result panel hidden and fully transparent, so the first announcement
        // plays its pop-in.
        hideResultsAnnouncements(false);

        populateExamplesStack();

        /* Handle when scroll content changes */
        contentPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        // The padding is recomputed on every layout change of the scroll view.
        inputsScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateScrollContentPadding();
            }
        });
        updateScrollContentPadding();

        /* Click listener for package announcement */
        resultAnnouncementStack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultsAnnouncementsPressed();
            }
        });

        // Shows the single starting field and fills labels.
        refreshInputDisplays();

        if (getActivity() != null) {
            SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("SuggestionsTutorialPreferences", Context.MODE_PRIVATE);

            // The hint appears 500 ms after creation until the user has tapped it once, because
            // that tap stores tapHerePulsatorConsumed.
            if (!preferences.getBoolean("tapHerePulsatorConsumed", false)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showTapHerePulsatorOnFirstInputField();
                    }
                }, 500);
            }
        }
    }

    /**
     * Sizes and places the hint container over the first field, measured in masterInputLayout
     * coordinates. Its bottom padding is the field's height minus the input area's height.
     * Example: a 300 px field with a 200 px input area gets 100 px of padding.
     */
    private void showTapHerePulsatorOnFirstInputField() {
        SuggestionInputView firstInputField = inputFields.get(0);
        RectF inputFrame = TutorialView.getSpareSpotForComponent(firstInputField, masterInputLayout);
        RectF inputAreaFrame = TutorialView.getSpareSpotForComponent(firstInputField.getSuggestionInputInputArea(), masterInputLayout);
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) tapHerePulsatorContainer.getLayoutParams();
        layout.topMargin = (int) inputFrame.top;
        layout.leftMargin = (int) inputFrame.left;
        layout.width = (int) inputFrame.width();
        layout.height = (int) inputFrame.height();
        tapHerePulsatorContainer.setLayoutParams(layout);
        tapHerePulsatorContainer.setPadding(0, 0, 0, (int) (inputFrame.height() - inputAreaFrame.height()));

        if (mainActivity != null) {
            SharedPreferences preferences = mainActivity.getApplicationContext().getSharedPreferences("SuggestionsTutorialPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();

            // Tapping the hint hides it, stops the pulse, starts editing the first field and
            // stores the consumed flag. commit writes that flag synchronously.
            tapHerePulsatorContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tapHerePulsatorContainer.setVisibility(View.GONE);
                    tapHerePulsator.stop();
                    firstInputField.getSuggestionInputInputLabel().startEdit();
                    edit.putBoolean("tapHerePulsatorConsumed", true);
                    edit.commit();
                }
            });
        } else {
            tapHerePulsatorContainer.setVisibility(View.GONE);
            tapHerePulsator.stop();
            firstInputField.getSuggestionInputInputLabel().startEdit();
        }

        tapHerePulsatorContainer.setVisibility(View.VISIBLE);
        tapHerePulsator.start();
    }

    @Override
    public void clicked(ExampleInputSet set) {
        // The example's types are first written into the current entries and refreshed, so the
        // existing fields switch type before their latex is replaced below. Entries beyond the
        // example's length keep their type.
        // Fields the example adds are opened here too, so they switch type (and template) now
        // and keep the example's latex below.
        while (inputFieldData.size() < set.exampleInputs.size()) {
            inputFieldData.add(new InputFieldData("", HistoryInputType.Normal));
        }
        for (int i = 0; i < inputFieldData.size(); i++) {
            if (i < set.exampleInputs.size()) {
                inputFieldData.get(i).type = set.exampleInputs.get(i).type;
            }
        }

        refreshInputDisplays();

        // The second pass rebuilds the list from the example alone, so fields beyond the example's
        // length are dropped.
        inputFieldData = new ArrayList<>();

        for (ExampleInput input : set.exampleInputs) {
            inputFieldData.add(new InputFieldData(input.latex, input.type));
        }

        refreshInputDisplays();
        adjustAddInputButtonVisibilityIfNecessary();

        // Flips the examples flag, applies it to the views, and then starts a search for the
        // example's inputs.
        this.examplesListIsActive = !this.examplesListIsActive;

        complyToExamplesListIsActiveFlag();
        startInputDidntChangeTimer();
    }

    /**
     * Opens the scanner when the camera request is granted, and shows a toast otherwise. Other
     * request codes go to the default handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presentCameraScanner();
            } else {
                Toast.makeText(mainActivity, R.string.camera_permission_denied, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Asks for the camera permission only when it is not already granted. The answer arrives in
     * onRequestPermissionsResult.
     */
    public void tryToPresentCameraScanner() {
        if (mainActivity.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            presentCameraScanner();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    /**
     * Lets the field whose label changed update itself, then restarts the search timer.
     */
    @Override
    public void editingChanged(EditableLatexLabel label) {
        for (SuggestionInputView input : inputFields) {
            if (input.getSuggestionInputInputLabel() == label) {
                input.updateInputFieldForItsLatex();
            }
        }

        startInputDidntChangeTimer();
    }

    /**
     * Does nothing at maxInputFields. It syncs from the views first, so refreshInputDisplays does
     * not overwrite typed content with stale data.
     */
    private void addInput() {
        if (this.inputFieldData.size() == maxInputFields) {
            return;
        }

        refreshInputFieldDataFromInputFields();

        InputFieldData inputFieldData = new InputFieldData("", HistoryInputType.Normal);
        this.inputFieldData.add(inputFieldData);
        refreshInputDisplays();
    }

    /**
     * A short 50 ms vibration, then the field is removed.
     */
    @Override
    public void deleteSuggestionInputView(SuggestionInputView view) {
        Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        removeInput(view);
    }

    @Override
    public void showCameraView() {
        tryToPresentCameraScanner();
    }

    /**
     * Rebuilds labels from the first inputFieldData.size() views, matching the visible fields in
     * order.
     */
    public void updateStoredTextboxes() {
        EditableLatexLabel[] labels = new EditableLatexLabel[inputFieldData.size()];

        for (int i = 0; i < inputFieldData.size(); i++) {
            SuggestionInputView view = inputFields.get(i);
            labels[i] = view.getSuggestionInputInputLabel();
        }

        this.labels = labels;
    }

    /**
     * Returns activeLabel only when it is one of the visible labels, and null otherwise.
     */
    @Override
    public EditableLatexLabel getActiveLabel() {
        int index = getIndexOfActiveLabel();

        return index >= 0 ? labels[index] : null;
    }

    /**
     * This and the keyboard actions below forward to the active label and do nothing when there is
     * none.
     */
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

    @Override
    public void backspace() {
        if (activeLabel != null) {
            activeLabel.delete();
        }
    }

    /**
     * Ends the current edit, if any.
     */
    @Override
    public void hide() {
        if (activeLabel != null) {
            activeLabel.endEdit();
        }
    }

    @Override
    public void clear() {
        if (activeLabel != null) {
            activeLabel.clear();
        }
    }

    /**
     * Go opens a lone suggestion directly, or the list when there are several; with none it does
     * nothing. An active edit is ended first, and the action waits for the keyboard transition.
     */
    @Override
    public void goClicked() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int count = countSuggestions();

                if (count == 1) {
                    calculateSuggestionAndShowOutputFor(generatedSuggestionPackages.get(0).functions.get(0));
                } else if (count > 0) {
                    showResultsList();
                }
            }
        };

        if (activeLabel != null) {
            activeLabel.endEdit();

            Handler handler = new Handler();
            handler.postDelayed(runnable, keyboardAnimationDuration);
        } else {
            runnable.run();
        }
    }

    @Override
    public void go() {
        goClicked();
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

    /**
     * Cycles forward through the visible labels, wrapping from the last to the first. With one
     * field, or no active visible label, nothing happens. Example: with 3 fields, current 2 gives
     * 0.
     */
    @Override
    public void jumpToNextTextField() {
        if (this.labels.length > 1) {
            int current = getIndexOfActiveLabel();

            if (current > -1) {
                int next = current == labels.length - 1 ? 0 : current + 1;

                activeLabel.endEdit();
                labels[next].startEdit();
            }
        }
    }

    /**
     * Cycles backward, wrapping from the first to the last. Example: with 3 fields, current 0
     * gives 3 - 1 = 2, and current 1 gives 0.
     */
    @Override
    public void jumpToPreviousTextField() {
        if (this.labels.length > 1) {
            int current = getIndexOfActiveLabel();

            if (current > -1) {
                int next = (current == 0 ? labels.length : current) - 1;

                activeLabel.endEdit();
                labels[next].startEdit();
            }
        }
    }

    /**
     * On each resume, detects a premium subscription that lapsed since the last start and shows a
     * dialog. It also applies latex left in the stash under evaluatedLatex, and may play the
     * subscription survey.
     */
    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        // True when the sub survey has not been played before.
        boolean subNotPurchased = !SurveyPlayer.userDidPreviouslyPlay("sub", context);

        SharedPreferences prefs = getContext().getSharedPreferences("NoMorePremiumPreferences", 0);
        SharedPreferences.Editor edit = prefs.edit();

        boolean wasPremiumOnPreviousStart = prefs.getBoolean("wasPremiumOnPreviousStart", false);

        // The flag records premium status at each resume. When it was true and premium is now
        // gone, the flag is reset and a dialog shown, and dismissing it plays the cncl survey if
        // that survey has not been played before.
        if (wasPremiumOnPreviousStart && !SubscriptionManager.isPremiumUser()) {
            edit.putBoolean("wasPremiumOnPreviousStart", false);

            DialogBuilder.showOkDialog(AppLocalizationUtil.getString(getResources(), R.string.mainmenucontroller_42), AppLocalizationUtil.getString(getResources(), R.string.mainmenucontroller_43), context, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (!SurveyPlayer.userDidPreviouslyPlay("cncl", context)) {
                        SurveyPlayer.play("cncl", context);
                    }
                }
            });

            // Keeps the subscription survey from playing on the same resume as the lapse dialog.
            subNotPurchased = false;
        } else {
            edit.putBoolean("wasPremiumOnPreviousStart", SubscriptionManager.isPremiumUser());
        }

        edit.commit();

        Object latex = ObjectStorage.sharedInstance.stashedObjects.get("evaluatedLatex");

        // Stashed latex is applied only while a visible field is active. It is removed after use,
        // so it is applied once.
        if (latex != null && latex instanceof String[] && getActiveLabel() != null) {
            String[] latexString = (String[]) latex;

            // The latex is applied and refreshed twice, the same two-pass pattern that clicked
            // uses.
            setInputFieldDataFromProcessedLatexArray(latexString);
            refreshInputDisplays();

            setInputFieldDataFromProcessedLatexArray(latexString);
            refreshInputDisplays();

            ObjectStorage.sharedInstance.stashedObjects.remove("evaluatedLatex");
        }

        if (subNotPurchased) {
            SharedPreferences ncPrefs = context.getApplicationContext().getSharedPreferences(SharedPreferenceConstants.calculationPreferences, 0);
            int noCalculationsPerformed = ncPrefs.getInt(SharedPreferenceConstants.calculationsPerformedWithoutPremiumSubscription, 0);

            // The survey plays whenever more than 15 calculations have been counted without
            // premium, that is from 16 on, at every such resume.
            if (noCalculationsPerformed > 15) {
                SurveyPlayer.play("sub", context);
            }
        }
    }

    /**
     * Replaces the contents of inputFieldData in place with one entry per string, each typed from
     * its latex with vector types excluded.
     */
    private void setInputFieldDataFromProcessedLatexArray(String[] latexStringCollection) {
        inputFieldData.clear();

        for (String latex : latexStringCollection) {
            HistoryInputType inputType = HistoryInterface.getHistoryInputTypeFromLatexExcludingVectorTypes(latex);
            inputFieldData.add(new InputFieldData(latex, inputType));
        }
    }
}
