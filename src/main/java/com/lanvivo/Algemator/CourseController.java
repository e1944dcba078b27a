/*
 * Shows one skill course, either not yet started or already active, and lets the user start it,
 * open its exercises or view an example. The caller passes the concept key and a course index in
 * the Intent and stashes the Excercise in the shared ObjectStorage. onCreate takes that object
 * out, and it is stashed again under the same key before another activity is launched. An index
 * equal to the number of active courses means the course is not started; a smaller index selects
 * that course's start date. Per-course progress lives in the courseStatePreferences file under a
 * key built from the index, written by buttonPressed and read by updateUIForCurrentCourse.
 */
package com.lanvivo.Algemator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CourseController extends ViewController {

    /**
     * Name of the SharedPreferences file that holds the lastWorkedOnDayDeltaForCourseIndex
     * entries, one per course index.
     */
    public static final String courseStatePreferences = "courseStatePreferences";
    /**
     * These Intent extra and ObjectStorage keys are shared with CourseSelectionController and with
     * the activities launched from here.
     */
    public static final String courseKeyStorageKey = "courseKeyStorageKey";
    public static final String courseExcerciseStorageKey = "courseExcerciseStorageKey";
    public static final String activeCourseIndexStorageKey = "activeCourseIndexStorageKey";

    /**
     * Concept key from the Intent, used to start the course and to look up its title and search
     * terms.
     */
    public String key;
    /**
     * Taken from ObjectStorage in onCreate and stashed again before ExcerciseController or
     * ExampleController starts; it stays null if nothing was stashed.
     */
    public Excercise excercise;
    /**
     * Position in TrainingFragment's active course lists: -1 if the Intent has no extra, and equal
     * to the list size for a course that is not started.
     */
    public int activeCourseIndex;

    public TextView titleLabel;
    public TextView boldLabel;
    public TextView regularLabel;
    public TextView button;

    public LinearLayout exampleButton;
    public KeywordCloud keywordCloud;

    @Override
    public int storeLayoutId() { return R.layout.layout_course; }

    @Override
    public int storeMenuId() { return R.menu.empty_menu; }

    /**
     * Either starts the course or opens its exercises, depending on whether activeCourseIndex
     * points past the active courses. Starting refreshes the labels and button in place through
     * updateUIForCurrentCourse instead of leaving the screen.
     */
    private void buttonPressed() {
        if (activeCourseIndex == TrainingFragment.getActiveCourseKeys(this).size()) {
            FirebaseManager.logEvent("skillcourse_started", "key", key);
            TrainingFragment.startCourse(this, key);
            updateUIForCurrentCourse();
        } else {
            SharedPreferences preferences = this.getApplicationContext().getSharedPreferences(courseStatePreferences, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // A start date that does not parse leaves unixStart at 0, so the day count below is
            // then measured from the Unix epoch.
            double unixStart = 0.0;
            try {
                unixStart = Double.parseDouble(TrainingFragment.getActiveCourseStartDates(this).get(activeCourseIndex));
            } catch (NumberFormatException e) { }

            // Whole seconds since the course started, floored into days: 200000 seconds gives
            // 200000 / 86400 = 2.31, so dayDelta is 2.
            double seconds = (System.currentTimeMillis() / 1000) - unixStart;
            int dayDelta = (int)Math.floor(seconds / 86400);

            //Non-premium users may only work on a course during its trial days.
            if (!SubscriptionManager.isStrictPremiumUser() && dayDelta > TrainingFragment.trialCourseDays) {
                DialogBuilder.showOkDialog(
                        AppLocalizationUtil.getString(getResources(), R.string.trainingcontroller_46),
                        AppLocalizationUtil.getString(getResources(), R.string.trainingcontroller_21, new String[] { new StringBuilder().append(TrainingFragment.amountOfCoursesAFreeUserCanStart).toString(), new StringBuilder().append(TrainingFragment.trialCourseDays).toString()}),
                        this);
            } else {
                //remember the day on which the course was last worked on
                editor.putString(new StringBuilder().append("lastWorkedOnDayDeltaForCourseIndex").append(activeCourseIndex).toString(), "" + dayDelta);
                // commit writes synchronously; updateUIForCurrentCourse below reads this same
                // entry, and a stored day equal to dayDelta makes it hide the button.
                editor.commit();

                updateUIForCurrentCourse();

                //start the excercises
                Intent intent = new Intent(this, ExcerciseController.class);
                // ExcerciseController gets the Excercise through ObjectStorage and only the index
                // through the Intent.
                ObjectStorage.sharedInstance.stashedObjects.put(courseExcerciseStorageKey, excercise);
                intent.putExtra(activeCourseIndexStorageKey, activeCourseIndex);
                startActivity(intent);
            }
        }
    }

    /**
     * Opens ExampleController for this exercise, passing the object through ObjectStorage and its
     * calculationKey as the course key extra.
     */
    private void ex1Pressed() {
        //Ensure that we use the provided calculationKey
        Intent intent = new Intent(this, ExampleController.class);
        ObjectStorage.sharedInstance.stashedObjects.put(courseExcerciseStorageKey, excercise);
        intent.putExtra(courseKeyStorageKey, excercise.calculationKey);
        startActivity(intent);
    }

    private Locale getCurrentLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Chooses one of three states. Not started: both labels hidden and the button shows the start
     * text. Started and the stored day is at least today's day count: both labels shown and the
     * button hidden. Started but not yet worked on today: bold label hidden and the button shown.
     * Example: a course started 3 days ago with a stored "3" gives 3 >= 3, so the button is
     * hidden; a fresh course reads the default "-1", and -1 < 0 keeps the button.
     */
    private void updateUIForCurrentCourse() {
        if (activeCourseIndex < TrainingFragment.getActiveCourseKeys(this).size()) {
            SharedPreferences preferences = this.getApplicationContext().getSharedPreferences(courseStatePreferences, Context.MODE_PRIVATE);
            String lastWorkedOnDayDeltaStr = preferences.getString(new StringBuilder().append("lastWorkedOnDayDeltaForCourseIndex").append(activeCourseIndex).toString(), "-1");

            // Uses the same day arithmetic as buttonPressed, so both agree on which day of the
            // course it is.
            double unixStart = 0.0;
            try {
                unixStart = Double.parseDouble(TrainingFragment.getActiveCourseStartDates(this).get(activeCourseIndex));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            double seconds = (System.currentTimeMillis() / 1000) - unixStart;
            int dayDelta = (int)Math.floor(seconds / 86400);

            // A missing or unparsable entry stays -1, which is below every non-negative day count.
            int lastWorkedOnDayDelta = -1;
            try {
                lastWorkedOnDayDelta = Integer.parseInt(lastWorkedOnDayDeltaStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (lastWorkedOnDayDelta >= dayDelta) {
                boldLabel.setVisibility(View.VISIBLE);
                regularLabel.setVisibility(View.VISIBLE);

                // unixStart is in seconds while Date wants milliseconds; the HH:mm pattern formats
                // in the device's default time zone and locale.
                Date startDate = new Date(((long)unixStart) * 1000);
                String formattedStart = new SimpleDateFormat("HH:mm").format(startDate);
                regularLabel.setText(AppLocalizationUtil.getString(getResources(), R.string.trainingcontroller_27, new String[] { formattedStart }));

                button.setVisibility(View.GONE);
            } else {
                boldLabel.setVisibility(View.GONE);
                regularLabel.setVisibility(View.VISIBLE);
                regularLabel.setText(R.string.trainingcontroller_28);

                button.setVisibility(View.VISIBLE);
                button.setText(R.string.trainingcontroller_30);
            }
        } else {
            boldLabel.setVisibility(View.GONE);
            regularLabel.setVisibility(View.GONE);

            button.setVisibility(View.VISIBLE);
            button.setText(R.string.trainingcontroller_29);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleLabel = findViewById(R.id.titleLabel);
        boldLabel = findViewById(R.id.boldLabel);
        regularLabel = findViewById(R.id.regularLabel);
        button = findViewById(R.id.button);

        exampleButton = findViewById(R.id.exampleButton);
        keywordCloud = findViewById(R.id.keywordCloud);

        Utility.setOnTouchListenerWithAlphaAnimation(exampleButton, 0.7F, new View.OnClickListener() {
            public void onClick(View v) {
                ex1Pressed();
            }
        });
        Utility.setOnTouchListenerWithSizeAnimation(button, 0.9F, new View.OnClickListener() {
            public void onClick(View v) {
                buttonPressed();
            }
        });

        Intent myIntent = getIntent();
        this.key = myIntent.getStringExtra(courseKeyStorageKey);
        // -1 is the default when the Intent carries no index extra.
        this.activeCourseIndex = myIntent.getIntExtra(activeCourseIndexStorageKey, -1);

        // The entry is removed once read, leaving that ObjectStorage slot empty for the next
        // hand-over.
        Object stashedObject = ObjectStorage.sharedInstance.stashedObjects.get(courseExcerciseStorageKey);
        if (stashedObject != null && stashedObject instanceof Excercise) {
            this.excercise = (Excercise)stashedObject;
            ObjectStorage.sharedInstance.stashedObjects.remove(courseExcerciseStorageKey);
        }

         // The Handler is created on the main thread in onCreate, so the runnable already runs
         // there 500 ms later, and runOnUiThread then executes its body directly.
         new Handler().postDelayed(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        //Load title and keywords from content
                        Concept concept = ContentParser.sharedInstance.getConceptByKey(key);
                        if (concept != null) {
                            titleLabel.setText(concept.title);

                            ArrayList<String> searchList = new ArrayList<String>();
                            // Copies the concept's search terms into a list for KeywordCloud.
                            for (String searchItem : concept.search) {
                                searchList.add(searchItem);
                            }
                            // finalThis is needed because this inside the anonymous Runnable
                            // refers to the Runnable, not the activity.
                            keywordCloud.setupFor((Activity)finalThis, concept.title, searchList);
                        } else {
                            //This key is broken. We cannot continue
                            System.exit(789);
                        }
                    }
                });
            }
        }, 500);

        // Runs before the delayed content load, so the button and labels are set at once while the
        // title and keywords fill in later.
        updateUIForCurrentCourse();
    }

    /**
     * Field initialisers run when the instance is constructed, before onCreate, so the posted
     * Runnable always finds this set.
     */
    private final ViewController finalThis = this;

    /**
     * A null item is swapped for the home item of storedMenu before being passed on; the
     * superclass decides whether the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) { //make sure we are still able to close the activity
            item = storedMenu.findItem(android.R.id.home);
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
