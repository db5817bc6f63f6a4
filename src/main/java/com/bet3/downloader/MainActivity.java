/*
 * Sets up the single activity: a list of screens whose clicks swap the fragment in the container,
 * and the routing of key events, Back and permission results to whichever fragment is shown.
 * onCreate initialises the helpers, shows Home only on a fresh start, then runs the migrations.
 * The shown screen is always looked up from the fragment manager rather than stored, so routing
 * follows every replace.
 */
package com.bet3.downloader;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.tonyodev.fetch2.Fetch;

import app.base.BaseFragment;
import app.fragments.AboutFragment;
import app.fragments.BrowserFragment;
import app.fragments.FavoritesFragment;
import app.fragments.FilesFragment;
import app.fragments.HomeFragment;
import app.fragments.SettingsFragment;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.StoragePermissionUtils;
import app.util.WebUrls;
import base.PreferenceHost;
import favorites.FavoritesManager;
import logging.Logger;
import migration.MigrationRunner;

/**
 * The app's one activity: the list of screens beside the shown screen. It owns the download
 * engine and hands keys, Back and permission results to the screens.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * List positions; showScreen uses these two and the literals 2 to 5 for the rest, so the order
     * must match the navigation_screens array.
     */
    static final int SCREEN_HOME = 0;
    static final int SCREEN_BROWSER = 1;

    /**
     * A screen that sees every key event before the views do; true when it used the event.
     */
    public interface KeyHandler {
        boolean onKeyEvent(KeyEvent keyEvent);
    }

    /**
     * Created once in onCreate and public, so screens reach the one instance through the activity;
     * it is null before onCreate.
     */
    public Fetch fetch;
    ListView screenList;
    /**
     * Mirrors whether the screen list is hidden; only setFullscreen changes it.
     */
    boolean fullscreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fetch = new Fetch();
        DateTimeUtils.initFormats(this);
        DeviceUtils.checkBrowserPlugin(this);
        FavoritesManager.init(this);

        screenList = findViewById(R.id.listView_navigation);
        screenList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.navigation_screens)));
        screenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showScreen(position, null);
            }
        });
        // On recreation the fragment manager restores the shown screen itself, so adding Home
        // again would replace it.
        if (savedInstanceState == null) {
            showScreen(SCREEN_HOME, null);
        }

        // Started last, after the UI exists; the listener only logs the count or the stop.
        new MigrationRunner(this, new MigrationRunner.Listener() {
            @Override
            public void onCompleted(int count) {
                Logger.info("Migrations done: %s", count);
            }

            @Override
            public void onFinished() {
                Logger.info("Migrations stopped");
            }
        }).start();
    }

    /**
     * Shows the screen at the list's position; the browser opens url when one is given.
     */
    void showScreen(int position, String url) {
        Fragment fragment;
        // Any position outside 1 to 5, including SCREEN_HOME, falls to the default and shows Home.
        switch (position) {
            case SCREEN_BROWSER:
                BrowserFragment browser = new BrowserFragment();
                if (url != null) {
                    // Only the browser takes a URL; for other positions url is ignored.
                    browser.setCurrentUrl(url);
                }
                fragment = browser;
                break;
            case 2:
                fragment = new FavoritesFragment();
                break;
            case 3:
                fragment = new FilesFragment();
                break;
            case 4:
                fragment = new SettingsFragment();
                break;
            case 5:
                fragment = new AboutFragment();
                fragment.setArguments(AboutFragment.newArguments(WebUrls.getAboutUrl(this), true));
                break;
            default:
                fragment = new HomeFragment();
        }
        // Checked here as well as by the click, so loadUrl and the first Home show also highlight
        // the right row.
        screenList.setItemChecked(position, true);
        // replace drops the previous screen and adds no back-stack entry; commit runs later, so
        // getShownScreen may still return the old screen right after this call.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    Fragment getShownScreen() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public void loadUrl(String url) {
        showScreen(SCREEN_BROWSER, url);
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        screenList.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
    }

    /**
     * Focus goes back to the screen list.
     */
    public void releaseFocus() {
        // Focusability comes first, because a list that setFocusEnabled(false) made unfocusable
        // cannot take the focus request.
        setFocusEnabled(true);
        screenList.requestFocus();
    }

    public void setFocusEnabled(boolean enabled) {
        screenList.setFocusable(enabled);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Fragment screen = getShownScreen();
        // The KeyHandler sees downs, ups and repeats first; a screen that is both types gets a
        // second chance only as a BaseFragment, and only on key down.
        if (screen instanceof KeyHandler && ((KeyHandler) screen).onKeyEvent(event)) {
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && screen instanceof BaseFragment
                && ((BaseFragment) screen).onKeyPress(event.getKeyCode())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        Fragment screen = getShownScreen();
        // BaseFragment is asked first, then PreferenceHost; the default Back runs only if neither
        // handled it.
        if (screen instanceof BaseFragment && ((BaseFragment) screen).onBackPressed()) {
            return;
        }
        if (screen instanceof PreferenceHost && ((PreferenceHost) screen).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both the superclass and StoragePermissionUtils receive every result.
        StoragePermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
