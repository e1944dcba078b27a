package com.lanvivo.Algemator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

/**
 * The app's home: a toolbar, a fragment container and the bottom icon bar that switches between
 * the main-screen fragments. Key presses of the keyboard on screen go to the fragment that shows
 * it.
 */
public class MainActivity extends AppCompatActivity implements Keyboard.OnFragmentInteractionListener {

    private View iconBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        iconBar = findViewById(R.id.iconBar);
    }

    private Fragment shownFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    public View getIconBar() {
        return iconBar;
    }

    /**
     * The bar slides out below the screen while the keyboard is up and back in afterwards.
     */
    public void animateVisibilityOfIconBar(int visibility) {
        if (visibility == View.VISIBLE) {
            iconBar.setVisibility(View.VISIBLE);
            iconBar.animate().alpha(1).translationY(0).setDuration(200).start();
        } else {
            iconBar.animate().alpha(0).translationY(iconBar.getHeight()).setDuration(200).withEndAction(() -> iconBar.setVisibility(visibility)).start();
        }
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

        SharedPreferences.Editor editor = getSharedPreferences("MainTutorialPreferences", 0).edit();
        editor.putBoolean("mainTutorialDone", true);
        editor.commit();
    }

    // Keyboard.OnFragmentInteractionListener: the keyboard belongs to the fragment on screen.

    private Keyboard.OnFragmentInteractionListener keyboardHost() {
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
        return keyboardHost().getActiveLabel();
    }
}
