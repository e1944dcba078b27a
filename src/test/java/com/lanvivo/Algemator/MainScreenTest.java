package com.lanvivo.Algemator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import algebra.NamedFunctions;
import algebra.OutputItem;
import algebra.StepWithSubsteps;
import algebra.Suggestion;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;

/** The main screen's jobs, driven as a user drives them: keys, topic tiles, stars. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static TopicView tileFor(ViewGroup group, String name) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TopicView && name.equals(((TopicView) child).topicTitle.getText().toString())) {
                return (TopicView) child;
            }
            if (child instanceof ViewGroup && tileFor((ViewGroup) child, name) != null) {
                return tileFor((ViewGroup) child, name);
            }
        }
        return null;
    }

    /** Opens the first topic's concept list from its tile in the topics grid. */
    private static RecyclerView openFirstTopic(MainActivity activity, Topic topic) {
        activity.findViewById(R.id.iconBarTopics).performClick();
        settle();
        tileFor((ViewGroup) shown(activity).getView(), topic.name).performClick();
        settle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    @Test
    public void theKeyboardOfTheMainScreenHidesAndShowsTheIconBar() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            SuggestionsFragment home = (SuggestionsFragment) shown(activity);
            home.labels[0].startEdit();
            settle();
            assertEquals(View.GONE, activity.getIconBar().getVisibility());

            // the keyboard's hide key reaches the main screen through the activity
            activity.hide();
            settle();
            assertEquals(View.VISIBLE, activity.getIconBar().getVisibility());
        }
    }

    @Test
    public void typingAnEquationThroughTheKeyboardBringsSuggestions() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            SuggestionsFragment home = (SuggestionsFragment) shown(activity);
            home.labels[0].startEdit();
            settle();
            // x, then the x² key (a superscript, 2, out of it), then -4=0
            activity.insertLatex("x");
            activity.addSuperscript();
            activity.insertLatex("2");
            activity.next();
            for (String key : new String[]{"-", "4", "=", "0"}) {
                activity.insertLatex(key);
            }
            // 700 ms after the last edit the fragment searches on a worker thread
            settle();
            for (int wait = 0; wait < 600 && home.generatedSuggestionPackages.isEmpty(); wait++) {
                Thread.sleep(50);
            }
            settle();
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
            StepWithSubsteps steps = (StepWithSubsteps) log.get(log.size() - 1);
            assertEquals("x_{1}=2,\\; x_{2}=-2", steps.results.get(steps.results.size() - 1).fallbackText);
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
            assertEquals(java.util.Collections.singleton(topic.concepts.get(0).title),
                    PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("favorites", new HashSet<>()));

            activity.findViewById(R.id.iconBarFavorites).performClick();
            settle();
            assertTrue(shown(activity) instanceof FavoritesListFragment);
        }
    }
}
