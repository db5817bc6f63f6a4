/*
 * Prints a text tree of what MainActivity's first screen shows. main runs the nested Show class
 * through JUnit, because RobolectricTestRunner has to host the activity, prints any failure traces
 * and exits with 0 on success or 1 otherwise. Show builds the activity at a fixed screen size,
 * prints its class and action bar title, then walks the visible views recursively with one more
 * indent level per depth.
 */
package com.bet3.downloader;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, its host here, and prints what the first screen shows.
 * Not a test (surefire does not pick up *Launcher classes); run with
 *   mvn -q test-compile exec:exec@run
 */
public final class FirstScreenLauncher {

    public static void main(String[] args) {
        // The activity can only be built inside Robolectric's runner, so the launcher runs Show as
        // a JUnit class.
        Result result = new JUnitCore().run(Show.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // The exit status reports whether the print ran, so a script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w960dp-h540dp")
    public static class Show {
        @Test
        public void firstScreen() {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("== " + activity.getClass().getSimpleName()
                    + " (title: " + activity.getSupportActionBar().getTitle() + ")");
            dump(activity.getWindow().getDecorView(), activity.getResources(), "  ");
        }

        private static void dump(View v, Resources res, String indent) {
            // Returning here also skips every child of an invisible or gone view.
            if (v.getVisibility() != View.VISIBLE) {
                return;
            }
            StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
            if (v.getId() != View.NO_ID) {
                // Views whose id has no resource entry throw NotFoundException; they are printed
                // without a name.
                try {
                    line.append(" #").append(res.getResourceEntryName(v.getId()));
                } catch (Resources.NotFoundException ignored) {
                    // generated id
                }
            }
            // EditText is tested first because it is also a TextView; its text and hint are
            // printed even when empty, while other TextViews print only non-empty text.
            if (v instanceof EditText) {
                line.append(" text=\"").append(((EditText) v).getText()).append("\" hint=\"").append(((EditText) v).getHint()).append('"');
            } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                line.append(" \"").append(((TextView) v).getText()).append('"');
            }
            System.out.println(line);
            // Each child is printed two spaces deeper than its parent.
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    dump(((ViewGroup) v).getChildAt(i), res, indent + "  ");
                }
            }
        }
    }
}
