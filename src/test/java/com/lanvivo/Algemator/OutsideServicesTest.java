/*
 * Drives the main activity and the output screen under Robolectric to check the features that
 * reach outside the calculator: the share reward, the parental PIN dialogs, the impressum page,
 * the two surveys, the opinion question and review flow, the start-up interstitial, and the
 * premium check against a local HTTP server. Each test builds activities with start(), then steps
 * the main looper with settle() so that posted work and dialogs appear before it asserts. The
 * dialog helpers always act on the most recently shown dialog, so the steps in each test must
 * follow the order in which the app opens its dialogs. The secured store and the recorded
 * analytics events are shared across tests, and both are reset before and after each one.
 */
package com.lanvivo.Algemator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanvivo.Algemator.nutella.NutellaSynchroniser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Share, PIN, impressum, surveys, review prompt, start-up ad and premium check, with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest {

    /**
     * Holds the event names logged through the application's analytics instance. The survey,
     * review and ad tests compare this list directly, so it is cleared together with the secured
     * store around each test.
     */
    private final List<String> events = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events;

    /** The secured store lives in memory for the whole run: every test starts unpaid and never shared. */
    @Before
    @After
    public void freshInstall() {
        // Putting an empty tuple list in place of the old one drops everything the secured store
        // held, so isPremiumUser reads false again. The share test checks this after calling the
        // method in the middle of the test.
        Security.sharedInstance.tuples = new ArrayList<>();
        events.clear();
    }

    private static void settle() {
        // Runs the tasks on the main looper that are due at the current clock time, without moving
        // the clock. Fragment transactions, dialogs and posted callbacks therefore finish before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start, resume and visible. The settle
        // afterwards lets work posted during those callbacks run, such as the surveys that show at
        // start.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    private static Fragment openFromMenu(MainActivity activity, int item) {
        // Calls the menu handler directly with a Robolectric menu item that carries only the id.
        // It then returns whatever fragment the handler put into the container, and the caller
        // casts it to the type it expects.
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        settle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Depth-first, pre-order search that returns the first view of the given type whose text
     * equals text, or the first view of that type when text is null. A non-null text needs the
     * type to be a TextView or a subclass, otherwise the cast throws.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                // The first match in child order wins, so if two views carry the same label, the
                // earlier one is returned.
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Dialog dialog() {
        // Robolectric keeps returning the last dialog shown even after it is dismissed, which is
        // why the tests check isShowing() on it.
        return ShadowDialog.getLatestDialog();
    }

    private static String message() {
        // Reads the standard message view of an AlertDialog. If the top dialog has no such view,
        // findViewById yields null and this call throws.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the button with this text in the dialog on top. */
    private static void answer(String text) {
        // Searches the whole decor view, so any TextView with this exact text matches, not only
        // buttons, and the first one found in the tree is clicked.
        find(dialog().getWindow().getDecorView(), TextView.class, text).performClick();
        settle();
    }

    /** Types a PIN into the PIN dialog on top and confirms it. */
    private static void enterPin(String pin) {
        // The cast fails unless the top dialog is an androidx AlertDialog.
        AlertDialog dialog = (AlertDialog) dialog();
        // Takes the first EditText in the dialog's tree as the PIN field.
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static String text(int id) {
        // Resolving strings from resources keeps the assertions tied to the same text the app
        // loads.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void sharingGrantsTheRewardOnceAndNotTwice() {
        MainActivity activity = start();
        ShareFragment share = (ShareFragment) openFromMenu(activity, R.id.main_menu_share);
        // no reward document for this device yet: the button shows
        assertEquals(View.VISIBLE, share.shareButton.getVisibility());

        // Sends a single ACTION_UP event with no ACTION_DOWN before it, and the test expects that
        // event alone to start the share.
        share.shareButton.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, so both layers are checked.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Sharing grants premium at once, and the button is hidden so it cannot be pressed a
        // second time.
        assertTrue(SubscriptionManager.isPremiumUser());
        assertEquals(View.GONE, share.shareButton.getVisibility());

        // the app's own store wiped (a new install): the reward document still refuses a second share
        freshInstall();
        share = (ShareFragment) openFromMenu(start(), R.id.main_menu_share);
        assertEquals(View.GONE, share.shareButton.getVisibility());
        assertEquals(text(R.string.sharecontroller_4), share.shareText.getText().toString());
        // The refused share does not grant premium back: the cleared store leaves the user unpaid.
        assertFalse(SubscriptionManager.isPremiumUser());
    }

    @Test
    public void aPinIsSetAndChangedAndAWrongOldPinIsRefused() {
        MainActivity activity = start();
        PreferenceFragmentCompat preferences = (PreferenceFragmentCompat) openFromMenu(activity, R.id.main_menu_preferences);

        // With no PIN stored yet, the first click goes straight to entering a new PIN.
        preferences.findPreference("pin").performClick();
        enterPin("1234");
        assertEquals("1234", ParentalPinManager.getParentalPin(activity));

        preferences.findPreference("pin").performClick();
        // Once a PIN exists, changing it first asks for the current one.
        assertEquals(text(R.string.extendedsettingscontroller_15), message());
        enterPin("9999");
        // asked again for the current PIN; the PIN stays
        assertEquals(text(R.string.extendedsettingscontroller_15), message());
        assertEquals("1234", ParentalPinManager.getParentalPin(activity));

        enterPin("1234");
        // After the correct current PIN, the dialog for the new PIN follows.
        assertEquals(text(R.string.mainmenucontroller_pinsetting_9), message());
        enterPin("5678");
        assertEquals("5678", ParentalPinManager.getParentalPin(activity));
    }

    @Test
    public void theImpressumShowsWithItsPlaceholdersFilled() {
        MainActivity activity = start();
        openFromMenu(activity, R.id.main_menu_impressum);
        WebView impressum = activity.findViewById(R.id.htmlView);
        // Robolectric's WebView shadow keeps the data from the last loadDataWithBaseURL call, so
        // this is the page exactly as loaded.
        String html = shadowOf(impressum).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<a href=\"" + text(R.string.termsofuselink) + "\">" + text(R.string.termsofuse) + "</a>"));
        assertTrue(html.contains("<a href=\"" + text(R.string.privacystatementlink) + "\">" + text(R.string.privacystatement) + "</a>"));
        assertTrue(html.contains("font-size: 125%;"));
        // No %p marker may remain in the loaded page, which shows that every placeholder was
        // replaced.
        assertFalse(html.contains("%p"));
    }

    @Test
    public void theMainScreenPlaysTheSubscriptionSurveyOnce() {
        // Presets a count of 16 calculations without premium, which the first start takes as the
        // trigger for the subscription survey. commit() writes synchronously, so the value is
        // stored before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(SharedPreferenceConstants.calculationPreferences, 0).edit()
                .putInt(SharedPreferenceConstants.calculationsPerformedWithoutPremiumSubscription, 16).commit();
        start();
        assertEquals("What keeps you from getting premium?", message());
        answer("Too expensive");
        assertEquals("What do you use the app for most?", message());
        answer("Something else");
        assertFalse(dialog().isShowing());
        // Each tapped answer logs exactly one event, in tap order, and nothing else is logged
        // during the survey.
        assertEquals(java.util.Arrays.asList("srvy_sub_ans_1", "srvy_sub_ans_4"), events);

        start();
        // The latest dialog is still the dismissed survey, so the second start opened no new
        // dialog and the survey ran only once.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void lapsedPremiumLeadsToTheCancellationSurvey() {
        // Marks the previous start as premium while the store is empty, so this start finds
        // premium gone.
        RuntimeEnvironment.getApplication().getSharedPreferences("NoMorePremiumPreferences", 0).edit()
                .putBoolean("wasPremiumOnPreviousStart", true).commit();
        start();
        assertEquals(text(R.string.mainmenucontroller_43), message());
        // Answering the first question with general_194 leads on to the cancellation survey.
        answer(text(R.string.general_194));
        assertEquals("Why did you not continue premium?", message());
    }

    @Test
    public void theOpinionQuestionLeadsToTheReviewFlow() {
        Intent result = new Intent(RuntimeEnvironment.getApplication(), OutputController.class);
        // Each OutputController setup counts one viewed solution, and the loop stops exactly at
        // the threshold, which brings up the opinion question.
        for (int seen = 1; seen <= UserInteractionManager.VIEWED_SOLUTIONS_UNTIL_ASKING_USER_OPINION; seen++) {
            Robolectric.buildActivity(OutputController.class, result).setup();
            settle();
        }
        assertEquals(text(R.string.userinteractionmanager_10), message());
        answer(text(R.string.userinteractionmanager_11));
        assertTrue(UserInteractionManager.flagForPresentingReviewFlowIsSet());

        // the next result asks for the review; the review flow completes and is not offered again
        Robolectric.buildActivity(OutputController.class, result).setup();
        settle();
        // Both events come from the same single result: the positive answer recorded earlier and
        // the review prompt shown now.
        assertTrue(events.contains("positive_rating"));
        assertTrue(events.contains("review_prompt_shown"));
        assertFalse(UserInteractionManager.flagForPresentingReviewFlowIsSet());
    }

    @Test
    public void theStartUpAdEndsInTheNoFillPath() {
        start();
        // The first start requests no interstitial.
        assertFalse(events.contains("ad_requested"));
        // every second start requests the interstitial
        start();
        // The second start requests the ad, reports it unshown and then reports the load failure,
        // in that order and with no other events.
        assertEquals(java.util.Arrays.asList("ad_requested", "ad_requested_but_not_shown", "ad_load_failed"), events);
    }

    @Test
    public void thePremiumCheckAgainstTheRefusingServerLeavesTheUserUnpaid() throws Exception {
        // the premium check's server: this machine, refusing every request
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back from getAddress() below. A
        // backlog of 0 means the default backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends the 403 headers with no response body.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        // The synchroniser takes its base URL from this system property, so its request reaches
        // the local server.
        System.setProperty("nutella.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            // Premium is set first so the test can show that the refusal takes it away.
            SubscriptionManager.setPremiumUserStatus(true);
            CountDownLatch refused = new CountDownLatch(1);
            List<Boolean> answers = new ArrayList<>();
            // The third argument collects answers and the fourth is called on refusal; the test
            // expects only the refusal callback to fire.
            NutellaSynchroniser.checkIfWeHaveNutella("order", "hash", answers::add, refused::countDown);
            // Alternates between running main-looper tasks and waiting up to 100 ms, for at most
            // 100 rounds, so a callback posted back to the main thread still gets to run.
            for (int i = 0; i < 100 && refused.getCount() > 0; i++) {
                settle();
                refused.await(100, TimeUnit.MILLISECONDS);
            }
            assertEquals(0, refused.getCount());
            // Exactly one request arrived, so a refusal is not retried.
            assertEquals(1, requests.get());
            assertTrue(answers.isEmpty());
            assertFalse(SubscriptionManager.isPremiumUser());
        } finally {
            server.stop(0);
            // Clearing the property keeps any later use of the synchroniser from aiming at the
            // stopped server.
            System.clearProperty("nutella.baseUrl");
        }
    }
}
