/*
 * Robolectric tests that drive the browser screen of MainActivity through keys, clicks and
 * touches, then check what reaches the web view, the menu dialog, the favorites, the settings and
 * the download dialog. A local HTTP server on a free port records each requested path, so a test
 * can tell which URLs the app actually fetched. The helpers run the main looper after each input
 * so posted work is done before the asserts. await() also keeps polling while background threads
 * finish.
 */
package com.bet3.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bet3.downloader.ui.components.CursorOverlay;
import com.bet3.downloader.ui.components.CursorWebview;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.fragments.DownloadDialog;
import data.Favorite;
import favorites.FavoritesManager;
import settings.SettingsUtils;

@RunWith(RobolectricTestRunner.class)
public class BrowserJobTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * The server's handler threads add to this list while the test thread reads it, hence a
     * thread-safe list.
     */
    private final List<String> hits = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private MainActivity activity;
    private WebView web;
    private EditText urlField;

    @Before
    public void setUp() throws Exception {
        // The download flag and the favorites singleton are both static and survive from one test
        // to the next, so each test is reset here to no running download and no favorites.
        DownloadDialog.isDownloading = false;
        FavoritesManager.removeAll();
        // Port 0 lets the system pick a free port, which local() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.add(ex.getRequestURI().getPath());
            // A path ending in .bin gets a 10-byte octet-stream body and every other path gets an
            // empty HTML page, so the app can tell files from pages by the content type.
            boolean file = ex.getRequestURI().getPath().endsWith(".bin");
            byte[] body = (file ? "0123456789" : "<html></html>").getBytes();
            ex.getResponseHeaders().add("Content-Type", file ? "application/octet-stream" : "text/html");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String local(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void open() {
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView_navigation);
        // Clicking the second navigation entry shows the screen holding the CursorWebview; running
        // the looper lets the fragment transaction finish before its views are looked up.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        web = ((CursorWebview) activity.findViewById(R.id.cursorwebview)).getWebView();
        urlField = activity.findViewById(R.id.urlText);
    }

    private void key(int code) {
        // Both down and up are sent because a handler may act on either; the looper run afterwards
        // lets posted reactions finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for at most 10 seconds, running the main looper each time so callbacks
        // posted from server or download threads reach the UI.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    private TextView row(int position) {
        ShadowLooper.idleMainLooper();
        // Fails at once if the menu is not open, instead of reading rows from a closed dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        RecyclerView rv = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView_menu);
        // Rows are read from the recycler view by adapter position, so row(2) is the third menu
        // row.
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text1);
    }

    private void click(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private String lastLoaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private boolean dialogShown() {
        // The download dialog is found by its fragment tag, so this is true as soon as the
        // fragment is added.
        return activity.getSupportFragmentManager().findFragmentByTag("downloadDialog") != null;
    }

    // Job: Go and Enter load the typed URL normalized, the bar follows the page, Back/Forward walk history
    @Test
    public void goAndEnterLoadTypedUrlAndBackForwardWalkHistory() {
        open();
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        urlField.setText(" example.test/a ");
        click(activity.findViewById(R.id.button_browserfragment_go));
        assertEquals("http://example.test/a", lastLoaded());
        assertEquals("http://example.test/a", urlField.getText().toString());
        urlField.setText("example.test/b");
        // Enter submits only when the URL field has focus.
        urlField.requestFocus();
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals("http://example.test/b", lastLoaded());

        // With two entries pushed onto the shadow history, back lands on the first and forward
        // returns to the second, and the bar text follows each step.
        shadowOf(web).pushEntryToHistory("http://one.test/");
        shadowOf(web).pushEntryToHistory("http://two.test/");
        click(activity.findViewById(R.id.button_browserfragment_back));
        assertEquals("http://one.test/", urlField.getText().toString());
        click(activity.findViewById(R.id.button_browserfragment_forward));
        assertEquals("http://two.test/", urlField.getText().toString());
    }

    // Job: the menu opens on MENU, the menu button or a tap on the page, and each action reaches its effect
    @Test
    public void menuActionsReachTheirEffects() {
        open();
        // Added after the activity is built, yet the favorites submenu still lists it, so the menu
        // reads the manager when it opens.
        FavoritesManager.getInstance().add(new Favorite("Fav", "http://fav.test/"));
        key(KeyEvent.KEYCODE_MENU);
        // Row 0 of the main menu opens the favorites submenu, where row 1 is the first favorite,
        // shown as its title followed by the URL in brackets.
        click(row(0));
        assertEquals("Fav (http://fav.test/)", row(1).getText().toString());
        click(row(1));
        assertEquals("http://fav.test/", lastLoaded());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        key(KeyEvent.KEYCODE_MENU);
        click(row(1));
        Dialog editor = ShadowDialog.getLatestDialog();
        assertEquals("http://fav.test/", ((EditText) editor.findViewById(R.id.editText_favorite_url)).getText().toString());
        ((EditText) editor.findViewById(R.id.editText_favorite_title)).setText("Mine");
        click(editor.findViewById(R.id.btn_favorite_editor_save));
        assertEquals("Mine", FavoritesManager.getInstance().getFavorites().get(1).getTitle());
        assertEquals(activity.getString(R.string.browser_favorite_saved_toast), ShadowToast.getTextOfLatestToast());

        View list = activity.findViewById(R.id.listView_navigation);
        View bar = activity.findViewById(R.id.layout_browser_top);
        // The help button opens the same menu, and row 2 switches to fullscreen, hiding the
        // navigation list and the top bar.
        click(activity.findViewById(R.id.button_browserfragment_help));
        click(row(2));
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(activity.getString(R.string.menu_browser_fullscreen_enabled), row(2).getText().toString());
        Dialog menu = ShadowDialog.getLatestDialog();
        // A MENU key sent to the open menu closes it; after the looper runs 300 ms ahead, the list
        // and the bar are shown again.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(menu.isShowing());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());

        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Child 1 of the CursorWebview is the CursorOverlay also used in the D-pad test; a tap on
        // it opens the menu, and row 5 turns JavaScript off in the web view and in the stored
        // setting.
        View page = ((CursorWebview) activity.findViewById(R.id.cursorwebview)).getChildAt(1);
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 30, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 30, 0));
        click(row(5));
        assertFalse(web.getSettings().getJavaScriptEnabled());
        assertFalse(SettingsUtils.isJavascriptEnabled(activity));
        // Showing the browser screen again builds a new web view, which must read the stored
        // setting for JavaScript to stay off.
        activity.showScreen(1, null);
        ShadowLooper.idleMainLooper();
        web = ((CursorWebview) activity.findViewById(R.id.cursorwebview)).getWebView();
        assertFalse(web.getSettings().getJavaScriptEnabled());

        key(KeyEvent.KEYCODE_MENU);
        // Row 6 opens the help dialog, recognised by its title text.
        click(row(6));
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.textView_dialog_title);
        assertEquals(activity.getString(R.string.browser_dialog_help_title), title.getText().toString());
    }

    // Menu rules: D-pad wraps first<->last, BACK leaves the submenu, empty favorites text, full list toast
    @Test
    public void menuKeysEmptyFavoritesAndFullList() {
        open();
        key(KeyEvent.KEYCODE_MENU);
        Dialog menu = ShadowDialog.getLatestDialog();
        // The menu opens with focus on the first row; with seven rows, 0 to 6, UP from the first
        // goes to row 6 and DOWN from there returns to row 0.
        assertTrue(row(0).hasFocus());
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(row(6).hasFocus());
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(row(0).hasFocus());
        click(row(0));
        assertEquals(activity.getString(R.string.menu_browser_favorites_empty), row(1).getText().toString());
        // With no favorites, the submenu shows a single disabled hint row.
        assertFalse(row(1).isEnabled());
        // BACK inside the submenu returns to the main menu, whose row 0 reads Favorites, without
        // closing the dialog.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(menu.isShowing());
        assertEquals("Favorites", row(0).getText().toString());
        menu.dismiss();

        // Fills the list to exactly MAX_FAVORITES so that isFull() is true.
        for (int i = 0; i < FavoritesManager.MAX_FAVORITES; i++) {
            FavoritesManager.getInstance().add(new Favorite("", "http://f" + i + ".test/"));
        }
        key(KeyEvent.KEYCODE_MENU);
        menu = ShadowDialog.getLatestDialog();
        click(row(1));
        // The same dialog is still the latest, so no editor opened; the toast reports the limit
        // instead.
        assertEquals(menu, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.toast_maximum_favorites_reached), ShadowToast.getTextOfLatestToast());
    }

    // Job: D-pad moves the cursor, centre taps there, UP/LEFT past the edge release focus (not in fullscreen)
    @Test
    public void dpadMovesCursorAndReleasesFocusAtEdges() {
        open();
        CursorWebview cw = activity.findViewById(R.id.cursorwebview);
        ListView list = activity.findViewById(R.id.listView_navigation);
        assertTrue(cw.requestFocus());
        // The navigation list starts out not focusable while the page holds focus, yet further
        // down, LEFT past the edge hands focus to it.
        assertFalse(list.isFocusable());
        CursorOverlay cursor = (CursorOverlay) cw.getChildAt(1);
        float x0 = cursor.getCursorX();
        float y0 = cursor.getCursorY();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // One DOWN and one RIGHT move the cursor away from its start on both axes.
        assertTrue(cursor.getCursorX() > x0 && cursor.getCursorY() > y0);
        List<String> taps = new ArrayList<>();
        // The listener records each action and its coordinates; 0 and 1 are
        // MotionEvent.ACTION_DOWN and ACTION_UP, so CENTER must send a down and then an up exactly
        // at the cursor.
        web.setOnTouchListener((v, e) -> taps.add(e.getAction() + "@" + e.getX() + "," + e.getY()));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        String at = cursor.getCursorX() + "," + cursor.getCursorY();
        assertEquals(Arrays.asList("0@" + at, "1@" + at), taps);

        // Presses UP at most 100 times; once the cursor reaches y 0, the next press moves focus to
        // the URL field and the cursor stays at 0.
        for (int i = 0; i < 100 && !urlField.hasFocus(); i++) key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(urlField.hasFocus());
        assertEquals(0f, cursor.getCursorY(), 0f);
        assertTrue(cw.requestFocus());
        // The same holds for LEFT: the cursor stops at x 0 and focus moves to the navigation list.
        for (int i = 0; i < 100 && !list.hasFocus(); i++) key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(list.hasFocus());
        assertEquals(0f, cursor.getCursorX(), 0f);

        // In fullscreen, turned on by menu row 2 with the bar and the list hidden, UP and LEFT at
        // the edge leave focus on the page.
        key(KeyEvent.KEYCODE_MENU);
        click(row(2));
        assertTrue(cw.requestFocus());
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(cw.isFocused());
    }

    // Job: a download the page starts asks for storage permission, then opens the download dialog and downloads
    @Test
    public void pageDownloadAsksPermissionThenOpensDialog() throws Exception {
        open();
        DownloadListener page = shadowOf(web).getDownloadListener();
        // The first download asks for storage permission. Denying it through a direct
        // onRequestPermissionsResult call opens no dialog and shows the permission toast, and the
        // end of the test checks that /no.bin was never fetched.
        page.onDownloadStart(local("/no.bin"), "UA", null, "application/octet-stream", 10);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        activity.onRequestPermissionsResult(99, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertFalse(dialogShown());
        assertEquals(activity.getString(R.string.toast_download_storagepermission_required), ShadowToast.getTextOfLatestToast());

        page.onDownloadStart(local("/a.bin"), "UA", null, "application/octet-stream", 10);
        // The shadow application is also given the grant, so later permission checks pass as well;
        // the third download below relies on this.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(99, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertTrue(dialogShown());
        await(() -> hits.contains("/a.bin"));
        ((DownloadDialog) activity.getSupportFragmentManager().findFragmentByTag("downloadDialog")).dismiss();
        ShadowLooper.idleMainLooper();
        assertFalse(dialogShown());

        // With the permission already held, the dialog opens without another request and /b.bin is
        // fetched.
        page.onDownloadStart(local("/b.bin"), "UA", null, "application/octet-stream", 10);
        ShadowLooper.idleMainLooper();
        assertTrue(dialogShown());
        await(() -> hits.contains("/b.bin"));
        assertFalse(hits.contains("/no.bin"));
    }

    // Links the page follows: invalid ones blocked, others loaded; on Amazon TV probed, a file opens the download dialog
    @Test
    public void followedLinksAreBlockedLoadedOrProbed() throws Exception {
        open();
        WebViewClient client = shadowOf(web).getWebViewClient();
        String start = lastLoaded();
        // Malformed URLs, one with a space in the host and one with no scheme, are reported as
        // handled yet load nothing, so the last loaded URL stays the same.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://bad host/x"));
        assertTrue(client.shouldOverrideUrlLoading(web, "no-url"));
        assertEquals(start, lastLoaded());
        // A valid link is also reported as handled, and the app loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://example.test/x"));
        assertEquals("http://example.test/x", lastLoaded());

        // Amazon as manufacturer plus television UI mode selects probing: the link is requested
        // from the server first and the page loads only after that answer, hence the wait.
        ShadowBuild.setManufacturer("Amazon");
        shadowOf(activity.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(client.shouldOverrideUrlLoading(web, local("/page")));
        await(() -> local("/page").equals(lastLoaded()));
        // A .bin link answers as a file, so the download dialog opens while the page stays on
        // /page; the two hits for /f.bin are the probe and the download.
        assertTrue(client.shouldOverrideUrlLoading(web, local("/f.bin")));
        await(this::dialogShown);
        assertEquals(local("/page"), lastLoaded());
        await(() -> hits.stream().filter("/f.bin"::equals).count() == 2);
    }
}
