/*
 * Each test builds MainActivity, reads the fragment in its container through shown, and drives it
 * through the activity's keyboard methods, clicks and taps before reading fragment fields, started
 * intents and SharedPreferences. The order matters: a field must start editing before keys reach
 * it, and main-looper work must be run with settle, or with awaitSuggestions for the background
 * search, before results are read. tileFor, row and offered find views by their text.
 * openFirstTopic lays out the concept list by hand so its view holders exist.
 */
package com.lanvivo.Algemator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import algebra.NamedFunctions;
import algebra.OutputItem;
import algebra.StepLog;
import algebra.StepWithSubsteps;
import algebra.Suggestion;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The main screen's jobs, driven as a user drives them: keys, suggestions, examples, the search,
 * topic tiles, stars and the suggestion bar.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Tests tell tab switches and searches apart by the type of the fragment this returns.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Advances the main looper's clock by one second, which runs every task posted or due within
     * it, including the search delayed by 700 ms.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Depth-first search for a TopicView whose title text equals name; returns null when no tile
     * matches.
     */
    private static TopicView tileFor(ViewGroup group, String name) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TopicView && name.equals(((TopicView) child).topicTitle.getText().toString())) {
                return (TopicView) child;
            }
            // The subtree is searched twice, once to test and once to return; both find the same
            // tile because the tree does not change in between.
            if (child instanceof ViewGroup && tileFor((ViewGroup) child, name) != null) {
                return tileFor((ViewGroup) child, name);
            }
        }
        return null;
    }

    /** Taps the field and types through the keyboard's listener ("^": the exponent key, ">": out of it). */
    private static void type(MainActivity activity, EditableLatexLabel field, String... keys) {
        // Starting the edit makes this field the target of the activity's insert methods; settle
        // runs what it posted before any key arrives.
        field.startEdit();
        settle();
        for (String key : keys) {
            if (key.equals("^")) activity.addSuperscript();
            else if (key.equals(">")) activity.next();
            else activity.insertLatex(key);
        }
    }

    /** Waits for the search that starts 700 ms after the last edit; its results arrive on the main thread. */
    private static void awaitSuggestions(SuggestionsFragment home) throws InterruptedException {
        // The first settle lets the delayed search start. Each poll then sleeps 50 ms of real time
        // for the worker thread and idles the main looper so posted results land, giving up after
        // 600 polls (about 30 s). On timeout it returns quietly, and the caller's asserts fail
        // instead.
        settle();
        for (int wait = 0; wait < 600 && home.generatedSuggestionPackages.isEmpty(); wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
    }

    /** The row of the suggestion list with this title. */
    private static SuggestionView row(SuggestionsFragment home, String title) {
        // Every child of resultListStack is cast to SuggestionView; the first row whose title
        // matches exactly is returned.
        for (int i = 0; i < home.resultListStack.getChildCount(); i++) {
            SuggestionView row = (SuggestionView) home.resultListStack.getChildAt(i);
            if (row.titleLabel.getText().toString().equals(title)) return row;
        }
        throw new AssertionError("no suggestion " + title);
    }

    /** The label of the suggestion bar that shows this latex (spaces aside), or null. */
    private static LatexLabel offered(MutabilityBar bar, String latex) {
        // Labels are tried middle, left, right; hidden ones are skipped, and spaces are stripped
        // because a label's latex can contain them, so "98-37" also matches "98 - 37".
        for (LatexLabel label : new LatexLabel[]{bar.middleLabel, bar.leftLabel, bar.rightLabel}) {
            if (label.getVisibility() == View.VISIBLE && label.getLatex().replace(" ", "").equals(latex)) return label;
        }
        return null;
    }

    /** Opens the first topic's concept list from its tile in the topics grid. */
    private static RecyclerView openFirstTopic(MainActivity activity, Topic topic) {
        // The topics tab replaces the container's fragment; settle lets that transaction commit
        // before tileFor searches the new view.
        activity.findViewById(R.id.iconBarTopics).performClick();
        settle();
        // If no tile has the topic's name, tileFor returns null and this click throws a
        // NullPointerException.
        tileFor((ViewGroup) shown(activity).getView(), topic.name).performClick();
        settle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The list is measured and laid out by hand at 1080 by 4000 px so it binds view holders;
        // findViewHolderForAdapterPosition returns null for an unbound position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    @Test
    public void theKeyboardOfTheMainScreenHidesAndShowsTheIconBar() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            SuggestionsFragment home = (SuggestionsFragment) shown(activity);
            // Editing the first input field hides the icon bar once settle has run the posted
            // work.
            home.labels[0].startEdit();
            settle();
            assertEquals(View.GONE, activity.getIconBar().getVisibility());

            // the keyboard's hide key reaches the main screen through the activity
            activity.hide();
            settle();
            // After hide and settle the icon bar is shown again.
            assertEquals(View.VISIBLE, activity.getIconBar().getVisibility());
        }
    }

    @Test
    public void typingAnEquationThroughTheKeyboardBringsSuggestions() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            SuggestionsFragment home = (SuggestionsFragment) shown(activity);
            // x, then the x² key (a superscript, 2, out of it), then -4=0
            type(activity, home.labels[0], "x", "^", "2", ">", "-", "4", "=", "0");
            // 700 ms after the last edit the fragment searches on a worker thread
            awaitSuggestions(home);
            // Every suggestion name is collected so that a failed assert prints all the names the
            // search produced.
            Suggestion solving = null;
            HashSet<String> names = new HashSet<>();
            for (NamedFunctions group : home.generatedSuggestionPackages) {
                for (Suggestion suggestion : group.functions) {
                    names.add(suggestion.name);
                    if (suggestion.name.equals("eq_eq")) solving = suggestion;
                }
            }
            assertTrue(names.toString(), solving != null);
            // its steps end with the solutions
            ArrayList<OutputItem> log = solving.getChecklist().steps;
            // The last step is cast to StepWithSubsteps; the fallbackText of its last result holds
            // both roots, 2 before -2.
            StepWithSubsteps steps = (StepWithSubsteps) log.get(log.size() - 1);
            assertEquals("x_{1}=2,\\; x_{2}=-2", steps.results.get(steps.results.size() - 1).fallbackText);
        }
    }

    @Test
    public void theBarsAroundAVectorBringItsLength() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            SuggestionsFragment home = (SuggestionsFragment) shown(activity);
            // The whole vector between bars goes in as one inserted latex string rather than key
            // by key.
            type(activity, home.labels[0], "\\left|\\begin{pmatrix}1\\\\2\\end{pmatrix}\\right|");
            awaitSuggestions(home);
            Suggestion length = null;
            for (NamedFunctions group : home.generatedSuggestionPackages) {
                for (Suggestion suggestion : group.functions) {
                    if (suggestion.name.equals("m_abs")) length = suggestion;
                }
            }
            // length stays null if m_abs was not suggested, and getChecklist then throws. The
            // expected √5 is √(1² + 2²).
            ArrayList<OutputItem> log = length.getChecklist().steps;
            assertEquals("\\sqrt{5}", log.get(log.size() - 1).content.formatLatex(false));
        }
    }

    @Test
    public void aTopicTileOpensItsConceptList() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Topic topic = ContentParser.sharedInstance.getTopics().get(0);
            RecyclerView list = openFirstTopic(activity, topic);

            assertTrue(shown(activity) instanceof TopicsListFragment);
            // the topic's header, then one card per concept
            assertEquals(1 + topic.concepts.size(), list.getAdapter().getItemCount());
            // Position 1 is the first concept card, because the topic's header takes position 0.
            TopicListAdapter.ViewHolder card = (TopicListAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
            assertEquals(topic.concepts.get(0).title, card.conceptLabel.getText().toString());
        }
    }

    @Test
    public void aStarAddsTheConceptToTheFavourites() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Topic topic = ContentParser.sharedInstance.getTopics().get(0);
            RecyclerView list = openFirstTopic(activity, topic);

            ((TopicListAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1)).favoriteImage.performClick();
            // A singleton set means the favourites hold exactly this one title under the
            // "favorites" key.
            assertEquals(java.util.Collections.singleton(topic.concepts.get(0).title),
                    PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("favorites", new HashSet<>()));

            // The favourites tab then shows its own list fragment.
            activity.findViewById(R.id.iconBarFavorites).performClick();
            settle();
            assertTrue(shown(activity) instanceof FavoritesListFragment);
        }
    }

    @Test
    public void aSuggestionOpensAsStepsOrAsItsCalculator() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            SuggestionsFragment home = (SuggestionsFragment) shown(activity);
            // Three points, each typed key by key with semicolons between the coordinates.
            String[][] points = {{"(", "1", ";", "2", ";", "3", ")"}, {"(", "4", ";", "6", ";", "3", ")"}, {"(", "1", ";", "0", ";", "0", ")"}};
            type(activity, home.labels[0], points[0]);
            // The add button creates a second field, labels[1], which the next keys go to.
            home.addInputButton.performClick();
            type(activity, home.labels[1], points[1]);
            activity.hide();
            awaitSuggestions(home);

            // two points: the list; the distance opens as steps on the result screen
            home.resultAnnouncementStack.performClick();
            settle();
            row(home, "Distance of two points").performClick();
            settle();
            // The started intent names the calculation by calculationKey, while the step log
            // itself is handed over in slot 0 of ObjectStorage's stash.
            Intent steps = shadowOf(activity).getNextStartedActivity();
            assertEquals(OutputController.class.getName(), steps.getComponent().getClassName());
            assertEquals("v_dpp", steps.getStringExtra("calculationKey"));
            assertTrue(ObjectStorage.sharedInstance.stash[0] instanceof StepLog);

            // a third point: the plane through them, which opens as its calculator with the points
            home.addInputButton.performClick();
            type(activity, home.labels[2], points[2]);
            activity.hide();
            awaitSuggestions(home);
            home.resultAnnouncementStack.performClick();
            settle();
            Intent calculator = shadowOf(activity).getNextStartedActivity();
            assertEquals("v_efp", calculator.getStringExtra("key"));
            CustomPlainCreationController plane = Robolectric.buildActivity(CustomPlainCreationController.class, calculator).setup().get();
            // The calculator's three fields receive the home inputs' latex unchanged and in the
            // same order.
            for (int i = 0; i < 3; i++) {
                assertEquals(home.labels[i].getLatex(), plane.labels[i].getLatex());
            }
        }
    }

    @Test
    public void theExamplesLinkPlaysTheTutorialOnceThenListsTheExamples() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            SuggestionsFragment home = (SuggestionsFragment) shown(activity);
            TutorialView tutorial = activity.findViewById(R.id.mainTutorialView);
            // Without a stored done flag, the first tap plays the tutorial instead of listing the
            // examples.
            Touch.tap(home.examplesLabel);
            assertEquals(View.VISIBLE, tutorial.getVisibility());
            assertEquals(activity.getString(R.string.main_tutorial_1), tutorial.titleLabel.getText().toString());
            // each phase can be left after a second
            for (int phase = 0; phase < 4; phase++) {
                // Each settle advances one second, so the tap that follows can end the current
                // phase; after the fourth the tutorial closes and the link's text changes.
                settle();
                Touch.tap(tutorial);
            }
            assertEquals(View.GONE, tutorial.getVisibility());
            assertEquals(activity.getString(R.string.mainmenucontroller_24), home.examplesLabel.getText().toString());

            // Once the tutorial has run, a tap opens the examples at once, one child view per
            // example input set.
            Touch.tap(home.examplesLabel);
            assertEquals(View.GONE, tutorial.getVisibility());
            assertEquals(View.VISIBLE, home.examplesContainer.getVisibility());
            assertEquals(ExampleInputSetManager.sharedInstance.getExampleInputSets().size(), home.examplesStack.getChildCount());
        }
    }

    @Test
    public void anExampleFillsTheInputsAndBringsItsSuggestions() throws Exception {
        // Storing the done flag with commit before the activity starts makes the first tap list
        // the examples instead of playing the tutorial.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainTutorialPreferences", 0).edit().putBoolean("mainTutorialDone", true).commit();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            SuggestionsFragment home = (SuggestionsFragment) shown(activity);
            Touch.tap(home.examplesLabel);
            // a line and a plane, into one open field
            List<ExampleInputSet> sets = ExampleInputSetManager.sharedInstance.getExampleInputSets();
            // The last set is picked, and its view sits at the same index in examplesStack, so the
            // stack follows the manager's order.
            ExampleInputSet set = sets.get(sets.size() - 1);
            home.examplesStack.getChildAt(sets.size() - 1).performClick();
            assertEquals(View.GONE, home.examplesContainer.getVisibility());
            // Choosing the example closes the list and leaves exactly two fields holding the set's
            // latex, with spaces ignored.
            assertEquals(2, home.labels.length);
            for (int i = 0; i < 2; i++) {
                assertEquals(set.exampleInputs.get(i).latex.replace(" ", ""), home.labels[i].getLatex().replace(" ", ""));
            }

            // Nothing is typed here; the inputs the example filled are enough to start the search.
            awaitSuggestions(home);
            HashSet<String> names = new HashSet<>();
            for (NamedFunctions group : home.generatedSuggestionPackages) {
                for (Suggestion suggestion : group.functions) names.add(suggestion.name);
            }
            assertTrue(names.toString(), names.contains("v_cse"));
        }
    }

    @Test
    public void theSearchListsTheConceptsOfATag() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // settle lets the toolbar menu be inflated before the search item is looked up.
            settle();
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            ((SearchView) toolbar.getMenu().findItem(R.id.main_menu_search).getActionView()).setQuery("Proportion", true);
            settle();
            assertTrue(shown(activity) instanceof TopicsListFragment);
            RecyclerView list = activity.findViewById(R.id.recyclerView);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            // the topic's header and the one concept tagged with it
            assertEquals(2, list.getAdapter().getItemCount());
            assertEquals("Rule of three", ((TopicListAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1)).conceptLabel.getText().toString());
        }
    }

    @Test
    public void anOpenedInputComesBackFromTheSuggestionBar() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            SuggestionsFragment home = (SuggestionsFragment) shown(activity);
            type(activity, home.labels[0], "9", "8", "-", "3", "7");
            activity.hide();
            awaitSuggestions(home);
            home.resultAnnouncementStack.performClick();
            settle();
            // Opening the Subtraction row records 98-37 as an earlier input before the delete-all
            // tap clears the field.
            row(home, "Subtraction").performClick();
            settle();

            Touch.tap(home.deleteAllLabel);
            // Editing the empty field shows its suggestion bar, and tapping the offered 98-37
            // writes it back into the field.
            home.labels[0].startEdit();
            MutabilityBar bar = home.labels[0].mutabilityBar;
            assertEquals(View.VISIBLE, bar.getVisibility());
            Touch.tap(offered(bar, "98-37"));
            assertEquals("98-37", home.labels[0].getLatex().replace(" ", ""));
        }
    }

    @Test
    public void theSuggestionBarOfACalculatorCompletesNumbersAndOffersEarlierInputs() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Topic basics = ContentParser.sharedInstance.getTopics().get(0);
            RecyclerView list = openFirstTopic(activity, basics);
            // Adapter positions run one ahead of concept indexes because of the header; the loop
            // raises IndexOutOfBoundsException if no concept has key b_d.
            int ruleOfThree = 1;
            while (!basics.concepts.get(ruleOfThree - 1).key.equals("b_d")) ruleOfThree++;
            ((TopicListAdapter.ViewHolder) list.findViewHolderForAdapterPosition(ruleOfThree)).view.performClick();
            // The intent is kept so that the same calculator can be built again further down.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            CustomThreesomeController calculator = Robolectric.buildActivity(CustomThreesomeController.class, opened).setup().get();

            // a typed 1: the library's numbers from 10 on
            calculator.labels[0].startEdit();
            MutabilityBar bar = calculator.labels[0].mutabilityBar;
            assertEquals(View.VISIBLE, bar.getVisibility());
            calculator.insertLatex("1");
            // Tapping 11 replaces the typed 1 in the field instead of appending to it.
            Touch.tap(offered(bar, "11"));
            assertEquals("11", calculator.labels[0].getLatex().replace(" ", ""));
            calculator.labels[1].startEdit();
            calculator.insertLatex("5");
            calculator.labels[2].startEdit();
            calculator.insertLatex("7");
            // go is pressed with all three fields filled; the activity it may start is not
            // followed.
            calculator.go();

            // the calculator opened again: the go key kept the inputs
            calculator = Robolectric.buildActivity(CustomThreesomeController.class, opened).setup().get();
            calculator.labels[0].startEdit();
            bar = calculator.labels[0].mutabilityBar;
            Touch.tap(offered(bar, "11"));
            assertEquals("11", calculator.labels[0].getLatex().replace(" ", ""));
        }
    }
}
