package com.lanvivo.Algemator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import core.startup.StartupIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources the code names: layouts inflate, data files parse, named lookups resolve. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * Layouts whose views are all in the build. The others join this list with their classes:
     * fragment_suggestions, the TaskController layouts and fragment_plotter (each holds the
     * Keyboard fragment), layout_camerascanner
     * (ExcerptView), layout_course (KeywordCloud), layout_plotter (FunctionView), layout_report
     * (MPAndroidChart).
     */
    private static final int[] LAYOUTS = {
            R.layout.card_topic_list_concept, R.layout.course_view, R.layout.dialog_header,
            R.layout.exampleinput_view, R.layout.excercise_view, R.layout.fragment_favorites_list,
            R.layout.fragment_impressum, R.layout.fragment_keyboard,
            R.layout.fragment_keyboard_basic, R.layout.fragment_keyboard_general,
            R.layout.fragment_keyboard_numbers, R.layout.fragment_keyboard_roman,
            R.layout.fragment_no_favorites, R.layout.fragment_share,
            R.layout.fragment_topics, R.layout.fragment_topics_list, R.layout.fragment_training,
            R.layout.keywordcloud_view, R.layout.layout_courseselection, R.layout.layout_example,
            R.layout.layout_excercise_controller, R.layout.learningpanel_view, R.layout.report_view,
            R.layout.suggestion_view, R.layout.suggestioninput_view, R.layout.topic_list_header,
            R.layout.watchanadoption_view, R.layout.websiteitem_view};

    @Test
    public void layoutsInflate() {
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int layout : LAYOUTS) {
            ViewGroup parent = new LinearLayout(context);
            assertNotNull(context.getResources().getResourceEntryName(layout),
                    inflater.inflate(layout, parent, true));
        }
        // merged into TopicView, a ConstraintLayout
        ViewGroup tile = new ConstraintLayout(context);
        inflater.inflate(R.layout.topic_view, tile, true);
        assertNotNull(tile.findViewById(R.id.topicTitle));
    }

    @Test
    public void dataFilesParse() {
        ExampleInputSetManager.sharedInstance.reloadExampleInputSets(context, false);
        assertFalse(ExampleInputSetManager.sharedInstance.getExampleInputSets().isEmpty());
    }

    @Test
    public void namedLookupsResolve() throws Exception {
        for (ExcerciseInputType type : ExcerciseInputType.values()) {
            // AppLocalizationUtil finds these by reflection on R.string
            R.string.class.getDeclaredField("ExcerciseInputTypeName_" + type);
        }
        assertNotNull(ResourcesCompat.getFont(context, R.font.latinmodernmath));
        assertNotNull(ResourcesCompat.getFont(context, R.font.lmromanitalic));
        assertEquals(StartupIds.androidx_startup, R.string.androidx_startup);
        // TaskController, SuggestionsFragment and PlotterFragment read it from the theme
        assertTrue(context.getTheme().resolveAttribute(android.R.attr.actionBarSize, new TypedValue(), true));
    }
}
