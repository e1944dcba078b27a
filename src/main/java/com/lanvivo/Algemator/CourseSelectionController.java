/*
 * Loads the exercise catalog from a raw JSON resource into packages of Excercise objects, fills in
 * display names from the ContentParser topics, and builds a vertical list of bold package headers
 * followed by ExcerciseView rows. A tap on a row stashes that Excercise in ObjectStorage and opens
 * CourseController with the exercise key and an index equal to the active-course count, which
 * marks the course as not started. onResume rebuilds the list each time and shows non-premium
 * users a dialog about how many courses they may start.
 */
package com.lanvivo.Algemator;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives row taps from each ExcerciseView through ExcerciseViewListener.
 */
public class CourseSelectionController extends ViewController implements ExcerciseView.ExcerciseViewListener {

    /**
     * Filled once in onCreate from the JSON and the content topics; reloadExcercises only reads
     * it.
     */
    public ArrayList<ExcercisePackage> excercisePackages = new ArrayList<>();
    public LinearLayout excerciseStack;

    public static final String trainingStatesPreferencesName = "TrainingStates";
    public static final String sharedPreferencesSolvedTasksAppendix = "_practiceTasksCorrectlySolved";

    @Override
    public int storeLayoutId() { return R.layout.layout_courseselection; }

    @Override
    public int storeMenuId() { return R.menu.empty_menu; }

    /**
     * Rebuilds the whole list from excercisePackages. It runs from both onCreate and onResume, so
     * removeAllViews comes first to keep the rows from doubling.
     */
    private void reloadExcercises() {
        excerciseStack.removeAllViews();

        // 4 dp in pixels; the header gets 8 dp left and right and 4 dp top and bottom.
        int pxPadding = (int)Utility.toDp(this, 4);

        for (ExcercisePackage excercisePackage : excercisePackages) {
            TextView titleLabel = new TextView(this);
            // packageName stays null for a package whose key matched no topic.
            titleLabel.setText(excercisePackage.packageName);
            titleLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.textcolor, null));
            titleLabel.setTypeface(titleLabel.getTypeface(), Typeface.BOLD);
            titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            titleLabel.setBackgroundColor(getResources().getColor(R.color.textboxcolor, null));
            int pxTwoPadding = 2 * pxPadding;
            titleLabel.setPadding(pxTwoPadding, pxPadding, pxTwoPadding, pxPadding);

            excerciseStack.addView(titleLabel);

            int i=0;
            for (Excercise excercise : excercisePackage.excercises) {
                ExcerciseView excerciseView = new ExcerciseView(this);
                // The last argument is false only for the final exercise of a package: with 3
                // exercises, i = 0 and 1 give true and i = 2 gives false.
                excerciseView.setContent(this, excercise, i < excercisePackage.excercises.size() - 1);

                excerciseStack.addView(excerciseView);
                i++;
            }
        }
    }

    @Override
    public void clicked(Excercise excercise) {
        // Opens CourseController for the tapped exercise as a course that is not started yet.
        Intent intent = new Intent(this, CourseController.class);
        ObjectStorage.sharedInstance.stashedObjects.put(CourseController.courseExcerciseStorageKey, excercise);
        intent.putExtra(CourseController.courseKeyStorageKey, excercise.calculationKey);
        intent.putExtra(CourseController.activeCourseIndexStorageKey, TrainingFragment.getActiveCourseKeys(this).size()); //an index past the active courses marks a course that is not started yet
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        excerciseStack = findViewById(R.id.excerciseStack);

        excercisePackages = new ArrayList<>();
        // Reads the whole resource as one string: the \A delimiter matches only at the start of
        // input, so next() returns everything, and an empty resource yields "".
        InputStream rawExcercises = getResources().openRawResource(R.raw.algemator_training_excercises);
        Scanner jsonTaskScanner = new Scanner(rawExcercises).useDelimiter("\\A");
        String jsonTasksString = jsonTaskScanner.hasNext() ? jsonTaskScanner.next() : "";

        // Expected shape: an object with a packages array, where each package has a packageKey and
        // an excercises array, and each exercise has a calculationKey and an inputTypes array of
        // enum names.
        try {
            JSONArray typesJsonArray = new JSONObject(jsonTasksString).getJSONArray("packages");
            for (int i = 0; i < typesJsonArray.length(); i++) {
                JSONObject packageObject = typesJsonArray.getJSONObject(i);
                String packageKey = packageObject.getString("packageKey");

                JSONArray excercisesArray = packageObject.getJSONArray("excercises");
                ArrayList<Excercise> excercises = new ArrayList<>();
                for (int j = 0; j < excercisesArray.length(); j++) {
                    JSONObject excercise = excercisesArray.getJSONObject(j);

                    String calculationKey = excercise.getString("calculationKey");

                    JSONArray inputTypesArray = excercise.getJSONArray("inputTypes");
                    ArrayList<ExcerciseInputType> types = new ArrayList<>();
                    for (int k=0;k<inputTypesArray.length();k++) {
                        String inputTypeStr = inputTypesArray.getString(k);
                        // valueOf needs the exact name of an ExcerciseInputType constant and
                        // throws IllegalArgumentException for any other string.
                        types.add(ExcerciseInputType.valueOf(inputTypeStr));
                    }

                    // The display name is null here and is filled in from the content below.
                    excercises.add(new Excercise(calculationKey, null, types));
                }

                ExcercisePackage excercisePackage = new ExcercisePackage(packageKey, null, excercises);
                excercisePackages.add(excercisePackage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //fill in package and calculation names from the content
        for (Topic topic : ContentParser.sharedInstance.getTopics()) {
            // Each topic is matched to the first package with the same key, and the break after it
            // means a duplicate packageKey gets the name only on its first occurrence.
            for (ExcercisePackage excercisePackage : excercisePackages) {
                if (!excercisePackage.packageKey.equals(topic.identifier)) {
                    continue;
                }

                excercisePackage.packageName = topic.name;

                // Each concept title goes to the first exercise in that package whose
                // calculationKey equals the concept key.
                for (Concept concept : topic.concepts) {
                    for (Excercise excercise : excercisePackage.excercises) {
                        if (!excercise.calculationKey.equals(concept.key)) {
                            continue;
                        }

                        excercise.calculationName = concept.title;
                        break;
                    }
                }
                break;
            }
        }

        reloadExcercises();
    }

    /**
     * Returns the superclass's result, with a null item first replaced by the home item from
     * storedMenu.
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

    /**
     * Rebuilds the list on every return to this screen. For non-premium users it then shows one of
     * two dialogs, chosen by whether they have started fewer courses than allowed.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadExcercises();

        //Non-premium users can only start a limited amount of skillcourses
        if (!SubscriptionManager.isStrictPremiumUser()) {
            if (TrainingFragment.getAmountOfCoursesStarted(this) < TrainingFragment.amountOfCoursesAFreeUserCanStart) {
                DialogBuilder.showOkDialog(
                        AppLocalizationUtil.getString(getResources(), R.string.trainingcontroller_23),
                        AppLocalizationUtil.getString(getResources(), R.string.trainingcontroller_21, new String[] { new StringBuilder().append(TrainingFragment.amountOfCoursesAFreeUserCanStart).toString(), new StringBuilder().append(TrainingFragment.trialCourseDays).toString()}),
                        this);
            } else {
                //We already started all allowed skillcourses...
                DialogBuilder.showOkDialog(AppLocalizationUtil.getString(getResources(), R.string.trainingcontroller_22),
                        AppLocalizationUtil.getString(getResources(), R.string.trainingcontroller_21, new String[] { new StringBuilder().append(TrainingFragment.amountOfCoursesAFreeUserCanStart).toString(), new StringBuilder().append(TrainingFragment.trialCourseDays).toString()}),
                        AppLocalizationUtil.getString(getResources(), R.string.general_194),
                        this,
                        new DialogInterface.OnClickListener() {
                            // Passing null makes onOptionsItemSelected substitute the home item,
                            // the same path the toolbar's home button takes.
                            public void onClick(DialogInterface dialog, int id) {
                                onOptionsItemSelected(null);
                            }
                        });
            }
        }
    }
}
