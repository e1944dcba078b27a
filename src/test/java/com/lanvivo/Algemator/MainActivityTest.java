/*
 * Builds the app's main activity under Robolectric and checks the start state: the application
 * object is App, the fragment container holds the home SuggestionsFragment, and the icon bar is
 * visible and laid out.
 */
package com.lanvivo.Algemator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void appStartsIntoMainActivityWithItsIconBar() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        try (ActivityController<MainActivity> controller =
                     Robolectric.buildActivity(MainActivity.class).setup()) {
            // the home tab: the main screen
            assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof SuggestionsFragment);
            View iconBar = controller.get().getIconBar();
            assertEquals(View.VISIBLE, iconBar.getVisibility());
            // A height above zero shows that setup ran layout, which visibility alone would not
            // prove.
            assertTrue(iconBar.getHeight() > 0);
        }
    }
}
