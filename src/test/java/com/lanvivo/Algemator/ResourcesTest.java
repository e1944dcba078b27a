/*
 * Checks that the resources the code refers to exist and load under Robolectric. Every listed
 * layout must inflate, the bundled example sets, topics and exercise packages must parse into
 * non-empty lists, and the string fields looked up by name, the fonts, the start-up id and the
 * action-bar size attribute must all resolve. Lookups go through a context themed with AppTheme,
 * while inflation uses a set-up MainActivity so that layouts holding the keyboard fragment can
 * attach it.
 */
package com.lanvivo.Algemator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import core.startup.StartupIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources the code names: layouts inflate, data files parse, named lookups resolve. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * AppTheme is applied so that the theme attributes the layouts use, and the actionBarSize
     * check, resolve.
     */
    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /** Every layout; the calculator, plotter and main-screen layouts hold the Keyboard fragment. */
    private static final int[] LAYOUTS = {
            R.layout.activity_main, R.layout.card_topic_list_concept, R.layout.course_view,
            R.layout.dialog_header, R.layout.exampleinput_view, R.layout.excercise_view,
            R.layout.fragment_favorites_list, R.layout.fragment_impressum, R.layout.fragment_keyboard,
            R.layout.fragment_keyboard_basic, R.layout.fragment_keyboard_general,
            R.layout.fragment_keyboard_numbers, R.layout.fragment_keyboard_roman,
            R.layout.fragment_no_favorites, R.layout.fragment_plotter, R.layout.fragment_share,
            R.layout.fragment_suggestions, R.layout.fragment_topics, R.layout.fragment_topics_list,
            R.layout.fragment_training, R.layout.keywordcloud_view, R.layout.layout_camerascanner,
            R.layout.layout_course, R.layout.layout_courseselection, R.layout.layout_custom_abc,
            R.layout.layout_custom_dualvector, R.layout.layout_custom_geo, R.layout.layout_custom_lgs,
            R.layout.layout_custom_linear, R.layout.layout_custom_plain,
            R.layout.layout_custom_plaincreation, R.layout.layout_custom_polydiv,
            R.layout.layout_custom_pq, R.layout.layout_custom_smalltriple,
            R.layout.layout_custom_threesome, R.layout.layout_custom_unit, R.layout.layout_example,
            R.layout.layout_excercise_controller, R.layout.layout_general_dualtextfield,
            R.layout.layout_general_singletextfield, R.layout.layout_output, R.layout.layout_plotter,
            R.layout.layout_report, R.layout.learningpanel_view, R.layout.report_view,
            R.layout.suggestion_view, R.layout.suggestioninput_view, R.layout.topic_list_header,
            R.layout.watchanadoption_view, R.layout.websiteitem_view};

    @Test
    public void layoutsInflate() {
        // an activity that takes the keyboard's calls, as the screens holding it do
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        FragmentManager fragments = activity.getSupportFragmentManager();
        for (int layout : LAYOUTS) {
            // A fresh parent each time keeps inflated views from piling up. Attaching to the root
            // also lets merge-rooted layouts inflate, since they need a parent.
            ViewGroup parent = new LinearLayout(activity);
            // The layout's entry name is the failure message, so a failure names the layout that
            // broke.
            assertNotNull(context.getResources().getResourceEntryName(layout),
                    inflater.inflate(layout, parent, true));
            // A layout with a keyboard fragment tag adds that fragment to the activity. Removing
            // it synchronously with commitNow prevents a duplicate-id error when the next layout
            // holding the keyboard inflates.
            Fragment keyboard = fragments.findFragmentById(R.id.keyboard);
            if (keyboard != null) {
                fragments.beginTransaction().remove(keyboard).commitNow();
            }
        }
        // merged into TopicView, a ConstraintLayout
        ViewGroup tile = new ConstraintLayout(context);
        // It is kept out of the list because its views expect a ConstraintLayout parent, not the
        // LinearLayout used above.
        inflater.inflate(R.layout.topic_view, tile, true);
        assertNotNull(tile.findViewById(R.id.topicTitle));
    }

    @Test
    public void dataFilesParse() {
        ExampleInputSetManager.sharedInstance.reloadExampleInputSets(context, false);
        assertFalse(ExampleInputSetManager.sharedInstance.getExampleInputSets().isEmpty());
        ContentParser.sharedInstance.reloadTopics(context, false);
        assertFalse(ContentParser.sharedInstance.getTopics().isEmpty());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Exercise packages are checked through the training tab, the way the app loads them.
        activity.findViewById(R.id.iconBarTraining).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TrainingFragment training = (TrainingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertFalse(training.excercisePackages.isEmpty());
    }

    @Test
    public void namedLookupsResolve() throws Exception {
        // getDeclaredField throws NoSuchFieldException for a missing name, which fails the test
        // without needing an assertion.
        for (ExcerciseInputType type : ExcerciseInputType.values()) {
            // AppLocalizationUtil finds these by reflection on R.string
            R.string.class.getDeclaredField("ExcerciseInputTypeName_" + type);
        }
        // Both fonts must load from the font resources.
        assertNotNull(ResourcesCompat.getFont(context, R.font.latinmodernmath));
        assertNotNull(ResourcesCompat.getFont(context, R.font.lmromanitalic));
        // The id kept in StartupIds must equal the resource id generated for the app.
        assertEquals(StartupIds.androidx_startup, R.string.androidx_startup);
        // TaskController, SuggestionsFragment and PlotterFragment read it from the theme
        assertTrue(context.getTheme().resolveAttribute(android.R.attr.actionBarSize, new TypedValue(), true));
    }
}
