/*
 * Finds the app's entry activity as a launcher would, starts it under Robolectric with native
 * graphics, saves a screenshot of its window and prints the texts it shows. launch resolves a
 * MAIN/LAUNCHER intent against this package, loads the matched class by name and builds the
 * activity from the same intent. printTexts then walks the window's root view depth-first.
 */
package com.lanvivo.Algemator;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Starts the app" as a launcher would: resolves the MAIN/LAUNCHER activity from the manifest,
 * starts it, saves a screenshot and prints the texts on screen. Not part of the normal suite;
 * run it with:  mvn -q -Plaunch test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the match to this app's own package, so an activity of another
        // installed package cannot be resolved.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // resolveActivity returns null when no activity matches; the assert turns that into a
        // failure with a readable message.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no launcher activity in the manifest", info);
        intent.setClassName(context, info.activityInfo.name);
        // Class.forName yields Class<?>, so narrowing it to an Activity subclass is an unchecked
        // cast.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        try (ActivityController<? extends Activity> controller =
                     Robolectric.buildActivity(cls, intent).setup()) {
            // The decor view is the window's root, so the screenshot and the text walk both cover
            // the toolbar and the content.
            View root = controller.get().getWindow().getDecorView();
            File png = Screenshots.save(Screenshots.draw(root), "launch.png");
            System.out.println("launched " + info.activityInfo.name + ", screenshot: " + png);
            System.out.println("texts on screen:");
            printTexts(root);
        }
    }

    /**
     * A view that is not VISIBLE returns before its children are reached, so a hidden group hides
     * its whole subtree; TextViews with empty text print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
