/*
 * Base activity for the app's screens. Subclasses supply a layout through storeLayoutId and may
 * supply a menu through storeMenuId; they inherit toolbar setup, menu tinting and helpers that
 * open other screens. Objects that do not go into intent extras, such as a StepLog or
 * FunctionViews, are handed over by replacing ObjectStorage.sharedInstance.stash just before the
 * next activity starts.
 */
package com.lanvivo.Algemator;

import algebra.FunctionView;
import algebra.StepLog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

public abstract class ViewController extends AppCompatActivity {

    public Context storedContext;
    public Menu storedMenu;

    public void digestException() {
        DialogBuilder.showErrorOkDialog(
                AppLocalizationUtil.getString(this.getResources(),R.string.general_155),
                AppLocalizationUtil.getString(this.getResources(),R.string.general_156),
                this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // storeLayoutId runs inside this onCreate, so it must not depend on state that a subclass
        // sets up later.
        setContentView(storeLayoutId());
        setTitle("");

        // Layouts without a toolbar skip the action bar setup; with one, the up arrow is shown and
        // the title is cleared.
        if (findViewById(R.id.toolbar) != null) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(null);
        }

        // Kept for the present helpers below, which start activities from it.
        storedContext = this;

    }

    abstract public int storeLayoutId();

    /**
     * Default for screens without their own menu; onCreateOptionsMenu makes its items invisible
     * and disabled.
     */
    public int storeMenuId() {
        return R.menu.empty_menu;
    }

    public boolean onCreateOptionsMenu(Menu aMenu) {
        MenuInflater inflater = getMenuInflater();
        int menuId = storeMenuId();
        inflater.inflate(menuId, aMenu);

        storedMenu = aMenu;

        //icon colouring:
        if (menuId == R.menu.empty_menu) {
            for (int i=0; i<aMenu.size(); i++) {
                aMenu.getItem(i).getIcon().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
                aMenu.getItem(i).setEnabled(false);
            }
        } else if (menuId == R.menu.plotter_menu) {
            //the plotter menu keeps its icons as they are
        } else {
            for (int i=0; i<aMenu.size(); i++) {
                aMenu.getItem(i).getIcon().setColorFilter(ResourcesCompat.getColor(getResources(),R.color.main_button_tint,null), PorterDuff.Mode.SRC_IN);
                aMenu.getItem(i).setEnabled(true);
            }
        }

        return super.onCreateOptionsMenu(aMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //any selected item, e.g. the back arrow, closes this screen:
        finish();
        return super.onOptionsItemSelected(item);
    }


    public void presentMainMenu() {
        Intent intent = new Intent(storedContext, MainActivity.class);
        storedContext.startActivity(intent);
        // Finishes this screen after starting the main menu, while the other present helpers leave
        // it on the back stack.
        finish();
    }

    public void presentSolutionOutput(StepLog aStepLog, String aCalculationKey) {
        // A null log opens nothing.
        if (aStepLog != null) {
            Intent intent = new Intent(storedContext, OutputController.class);
            intent.putExtra("key", "output");
            intent.putExtra("calculationKey", aCalculationKey);
            // The stash is replaced rather than appended to, so only the most recently handed-over
            // objects are kept.
            ObjectStorage.sharedInstance.stash = new Object[]{aStepLog};
            storedContext.startActivity(intent);
        }

    }

    public void presentPlotter(FunctionView aFunction, FunctionView aDerivative) {

        Intent intent = new Intent(storedContext, PlotterController.class);
        intent.putExtra("key", "plotter");

        // The derivative is placed second in the stash, after the function.
        ObjectStorage.sharedInstance.stash = new Object[]{aFunction, aDerivative};

        storedContext.startActivity(intent);

    }

    public void presentStore() {

        Context context = getBaseContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes the flag synchronously, so it is saved before MainActivity is started.
        editor.putBoolean("presentStore", true);
        editor.commit();

        Intent intent = new Intent(storedContext, MainActivity.class);
        storedContext.startActivity(intent);
    }

}
