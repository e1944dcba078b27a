/*
 * Home activity with a toolbar, one fragment container and a four-tab icon bar that swaps the root
 * fragment. The selected tab and the concept list on screen are kept in fields and saved in the
 * instance state. onCreate reads them back before super.onCreate, so the custom FragmentFactory
 * can rebuild restored fragments with their wiring. Tab switches clear the back stack and replace
 * the root, while search, topic lists, the plotter and menu screens are pushed as drill-downs.
 * Every keyboard callback is forwarded to whatever fragment fills the container.
 */
package com.lanvivo.Algemator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.HashSet;

/**
 * The app's home: a toolbar with the concept search and the menu, a fragment container and the
 * bottom icon bar that switches between the main-screen fragments. Key presses of the keyboard on
 * screen go to the fragment that shows it.
 */
public class MainActivity extends AppCompatActivity implements Keyboard.OnFragmentInteractionListener, TopicViewDelegate {

    /**
     * The icon bar tabs; markSelectedTab recolours all of them on each change.
     */
    private static final int[] TABS = {R.id.iconBarHome, R.id.iconBarTopics, R.id.iconBarFavorites, R.id.iconBarTraining};

    private View iconBar;
    /**
     * Saved in onSaveInstanceState; on re-creation only the tab colours are restored from it, not
     * the fragment.
     */
    private int selectedTab;
    /**
     * What the concept list on screen shows, kept so that a re-created list shows the same.
     */
    private String listedTopic;
    /**
     * searchConcepts and topicViewClicked each clear the other field, so at most one is set; the
     * factory prefers the search.
     */
    private String listedSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are read before super.onCreate because the fragment manager re-creates
        // saved fragments during that call, and the factory below needs them; for the same reason
        // the factory is set first.
        if (savedInstanceState != null) {
            listedTopic = savedInstanceState.getString("listedTopic");
            listedSearch = savedInstanceState.getString("listedSearch");
        }
        // The fragments take their wiring in factory methods and constructors, which the
        // FragmentManager does not call when it re-creates them; this factory does.
        getSupportFragmentManager().setFragmentFactory(new FragmentFactory() {
            @NonNull
            @Override
            public Fragment instantiate(@NonNull ClassLoader classLoader, @NonNull String className) {
                if (className.equals(SuggestionsFragment.class.getName())) {
                    return SuggestionsFragment.newSuggestionsFragment(MainActivity.this);
                } else if (className.equals(TopicsFragment.class.getName())) {
                    return TopicsFragment.newTopicsFragment(MainActivity.this);
                } else if (className.equals(TopicsListFragment.class.getName())) {
                    // A restored list is rebuilt from the saved search if one exists, otherwise
                    // from the saved topic identifier; findTopic gives null when nothing matches.
                    return listedSearch != null ? new TopicsListFragment(listedSearch) : new TopicsListFragment(findTopic(listedTopic));
                }
                // Every other fragment class goes through the default reflective creation.
                return super.instantiate(classLoader, className);
            }
        });
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        iconBar = findViewById(R.id.iconBar);
        for (int tab : TABS) {
            // Each button passes its own view id, which is one of the TABS ids.
            findViewById(tab).setOnClickListener(view -> selectTab(view.getId()));
        }

        // Fresh start only: show the home tab and run the start-up hook; after re-creation the
        // restored fragment stays and only the tab colours are set again.
        if (savedInstanceState == null) {
            selectTab(R.id.iconBarHome);
            UserInteractionManager.appStarted(this, SubscriptionManager.isPremiumUser(), this);
        } else {
            markSelectedTab(savedInstanceState.getInt("selectedTab"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // There is no store screen: a request for it (ViewController.presentStore) is cleared.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("presentStore", false)) {
            preferences.edit().putBoolean("presentStore", false).apply();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedTab", selectedTab);
        outState.putString("listedTopic", listedTopic);
        outState.putString("listedSearch", listedSearch);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.main_menu_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchConcepts(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.main_menu_share) {
            show(new ShareFragment(), true);
        } else if (item.getItemId() == R.id.main_menu_preferences) {
            show(new PreferencesFragment(), true);
        } else if (item.getItemId() == R.id.main_menu_impressum) {
            show(new ImpressumFragment(), true);
        } else {
            // Unhandled items go to the superclass; handled ones report true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void searchConcepts(String query) {
        // A search belongs to the topics tab; clearing listedTopic makes a re-created list repeat
        // the search.
        markSelectedTab(R.id.iconBarTopics);
        listedTopic = null;
        listedSearch = query;
        show(new TopicsListFragment(query), true);
    }

    public void selectTab(int tab) {
        markSelectedTab(tab);
        // Popping with a null name and the inclusive flag empties the whole back stack, so no
        // drill-down from the old tab remains.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (tab == R.id.iconBarHome) {
            show(SuggestionsFragment.newSuggestionsFragment(this), false);
        } else if (tab == R.id.iconBarTopics) {
            show(TopicsFragment.newTopicsFragment(this), false);
        } else if (tab == R.id.iconBarFavorites) {
            // An absent favourites preference counts as an empty set.
            boolean noFavorites = PreferenceManager.getDefaultSharedPreferences(this).getStringSet("favorites", new HashSet<>()).isEmpty();
            show(noFavorites ? new NoFavoritesFragment() : new FavoritesListFragment(), false);
        } else if (tab == R.id.iconBarTraining) {
            show(new TrainingFragment(), false);
        }
    }

    private void markSelectedTab(int tab) {
        selectedTab = tab;
        // The selected tab gets the theme colour, and every other tab the key text colour.
        for (int item : TABS) {
            ((TextView) findViewById(item)).setTextColor(ResourcesCompat.getColor(getResources(), item == tab ? R.color.themecolor : R.color.key_textcolor, null));
        }
    }

    /**
     * Drill-downs (a concept list, the plotter, a menu screen) go on the back stack, so back
     * returns to the tab.
     */
    private void show(Fragment fragment, boolean drillDown) {
        // Root fragments replace without a back stack entry, so back from a tab root does not
        // return to the previous tab.
        if (drillDown) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(null).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        }
    }

    private Fragment shownFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Linear search over every topic; a null identifier or no match gives null.
     */
    private static Topic findTopic(String identifier) {
        for (Topic topic : ContentParser.sharedInstance.getTopics()) {
            if (topic.identifier.equals(identifier)) {
                return topic;
            }
        }
        return null;
    }

    public View getIconBar() {
        return iconBar;
    }

    /**
     * The bar slides out below the screen while the keyboard is up and back in afterwards.
     */
    public void animateVisibilityOfIconBar(int visibility) {
        // The bar is made visible before it fades in. When hiding, the new visibility is applied
        // only after the 200 ms slide ends, so the bar stays visible while it moves.
        if (visibility == View.VISIBLE) {
            iconBar.setVisibility(View.VISIBLE);
            iconBar.animate().alpha(1).translationY(0).setDuration(200).start();
        } else {
            // Slides down by its own height while fading out; the requested visibility is applied
            // in the end action.
            iconBar.animate().alpha(0).translationY(iconBar.getHeight()).setDuration(200).withEndAction(() -> iconBar.setVisibility(visibility)).start();
        }
    }

    /**
     * The concept list of a topic; without a topic, the topics grid.
     */
    public void selectTopic(Topic topic) {
        if (topic == null) {
            selectTab(R.id.iconBarTopics);
        } else {
            markSelectedTab(R.id.iconBarTopics);
            // The tab is marked first, because topicViewClicked only pushes the list and leaves
            // the tab colours alone.
            topicViewClicked(topic);
        }
    }

    @Override
    public void topicViewClicked(Topic topic) {
        // Remembered so that a re-created list fragment is rebuilt for this topic.
        listedTopic = topic.identifier;
        listedSearch = null;
        show(new TopicsListFragment(topic), true);
    }

    @Override
    public void traceClicked() {
        show(new PlotterFragment(), true);
    }

    /**
     * Walks a first-time user through the main screen, then marks the tutorial done.
     */
    public void playTutorialOnFirstStart() {
        TutorialView tutorialView = findViewById(R.id.mainTutorialView);
        tutorialView.playTutorial(new TutorialView.TutorialPhase[]{
                new TutorialView.TitledPhase(AppLocalizationUtil.getString(getResources(), R.string.main_tutorial_1), AppLocalizationUtil.getString(getResources(), R.string.main_tutorial_2)),
                new TutorialView.TextPhase(AppLocalizationUtil.getString(getResources(), R.string.main_tutorial_3), findViewById(R.id.iconBarTopics)),
                new TutorialView.TextPhase(AppLocalizationUtil.getString(getResources(), R.string.main_tutorial_4), findViewById(R.id.iconBarFavorites)),
                new TutorialView.TextPhase(AppLocalizationUtil.getString(getResources(), R.string.main_tutorial_5), findViewById(R.id.iconBarTraining))});

        // Written with a synchronous commit to its own preferences file, apart from the default
        // preferences that the favourites use.
        SharedPreferences.Editor editor = getSharedPreferences("MainTutorialPreferences", MODE_PRIVATE).edit();
        editor.putBoolean("mainTutorialDone", true);
        editor.commit();
    }

    /**
     * After a preference change: a favourites tab on screen shows the list or the empty screen
     * again, as the favourites now are.
     */
    public void updateUI() {
        // Re-selecting the tab clears the back stack and chooses between the list and the empty
        // screen from the current favourites.
        if (shownFragment() instanceof FavoritesListFragment || shownFragment() instanceof NoFavoritesFragment) {
            selectTab(R.id.iconBarFavorites);
        }
    }

    /**
     * The start-up interstitial (UserInteractionManager.appStarted): shown when one loads.
     */
    public void showScriptyAd() {
        FirebaseManager.logEvent("ad_requested", "type", "startup_interstitial");
        // Loading is asynchronous, and the ad is shown as soon as it arrives; each outcome is
        // logged as an analytics event.
        InterstitialAd.load(this, AdConstant.StartupInterstitial.get(), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                FirebaseManager.logEvent("ad_requested_but_not_shown", "type", "startup_interstitial");
                OutputController.reportForGADError(loadAdError, "startup_interstitial");
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                FirebaseManager.logEvent("ad_requested_and_shown", "type", "startup_interstitial");
                interstitialAd.show(MainActivity.this);
            }
        });
    }

    // Keyboard.OnFragmentInteractionListener: the keyboard belongs to the fragment on screen.

    private Keyboard.OnFragmentInteractionListener keyboardHost() {
        // Each forwarding method relies on this cast: the fragment in the container must implement
        // the keyboard listener, or a ClassCastException is thrown, and an empty container gives
        // null.
        return (Keyboard.OnFragmentInteractionListener) shownFragment();
    }

    @Override
    public void backspace() {
        keyboardHost().backspace();
    }

    @Override
    public void insertLatex(String latex) {
        keyboardHost().insertLatex(latex);
    }

    @Override
    public void next() {
        keyboardHost().next();
    }

    @Override
    public void previous() {
        keyboardHost().previous();
    }

    @Override
    public void go() {
        keyboardHost().go();
    }

    @Override
    public void hide() {
        keyboardHost().hide();
    }

    @Override
    public void showCameraView() {
        keyboardHost().showCameraView();
    }

    @Override
    public void insertMatrix(int rows, int columns) {
        keyboardHost().insertMatrix(rows, columns);
    }

    @Override
    public void addSuperscript() {
        keyboardHost().addSuperscript();
    }

    @Override
    public void addSubscript() {
        keyboardHost().addSubscript();
    }

    @Override
    public void clear() {
        keyboardHost().clear();
    }

    @Override
    public EditableLatexLabel getActiveLabel() {
        // Passes on whatever label the fragment on screen reports as active.
        return keyboardHost().getActiveLabel();
    }
}
