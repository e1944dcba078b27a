/*
 * Builds a calculator activity from its concept key, the same way the topic list opens it: the
 * concept's controller gives the launch intent, the key goes along as the "key" extra, and
 * Robolectric creates the activity named by that intent and runs it through setup. An unknown key
 * fails the test at once with an AssertionError.
 */
package com.lanvivo.Algemator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A calculator for the tests, opened from its concept as the topic list opens it. */
final class Calculators {

    private Calculators() {
    }

    @SuppressWarnings("unchecked")
    static <T extends TaskController> ActivityController<T> open(String key) {
        Concept concept = ContentParser.sharedInstance.getConceptByKey(key);
        if (concept == null) throw new AssertionError("no concept " + key);
        Intent intent = TaskController.getIntentForController(RuntimeEnvironment.getApplication(), concept.controller).putExtra("key", key);
        // The activity class is known only from the intent at run time, hence the unchecked cast
        // to T.
        return Robolectric.buildActivity((Class<T>) shadowOf(intent).getIntentClass(), intent).setup();
    }
}
