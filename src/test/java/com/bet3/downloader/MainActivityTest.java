/*
 * Checks that MainActivity starts on the home screen with its download button visible, and that
 * each navigation list position shows the matching fragment class with a visible view.
 */
package com.bet3.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.fragments.AboutFragment;
import app.fragments.BrowserFragment;
import app.fragments.FavoritesFragment;
import app.fragments.FilesFragment;
import app.fragments.HomeFragment;
import app.fragments.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnHomeAndEachListEntryShowsItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getShownScreen() instanceof HomeFragment);
        assertTrue(activity.findViewById(R.id.downloadButton).isShown());

        ListView list = activity.findViewById(R.id.listView_navigation);
        // The order must match the navigation list positions, and the list must have exactly this
        // many entries.
        Class<?>[] screens = {HomeFragment.class, BrowserFragment.class, FavoritesFragment.class,
                FilesFragment.class, SettingsFragment.class, AboutFragment.class};
        assertEquals(screens.length, list.getAdapter().getCount());
        // Going from the last entry down to Home means every click changes the shown screen,
        // starting away from Home and ending on it.
        for (int i = screens.length - 1; i >= 0; i--) {
            list.performItemClick(list.getChildAt(i), i, i);
            ShadowLooper.idleMainLooper();
            Fragment shown = activity.getShownScreen();
            assertEquals(screens[i], shown.getClass());
            // isShown requires the view and all its parents to be visible and attached to the
            // window.
            assertTrue(shown.getView().isShown());
        }
    }
}
