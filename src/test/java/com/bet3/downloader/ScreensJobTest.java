/*
 * Robolectric tests that drive MainActivity through its navigation list to the Home, Browser,
 * Files, Settings and About screens and check what each one shows and does. Each test builds a
 * fresh activity with start(index), which clicks the navigation row at that position; the tests
 * rely on positions 0, 1, 3, 4 and 5 opening those screens. setUp points external storage at a
 * temporary sdcard folder, so files made by file() land under the folder the Files screen lists;
 * it also grants storage permissions and resets billing to unpaid. tearDown restores the default
 * locale that the donation tests replace. Dialogs are reached through ShadowDialog's latest
 * dialog, and the main looper is idled after clicks and keys so posted work runs before the
 * asserts.
 */
package com.bet3.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.*;

import app.billing.BillingManager;
import app.util.FileUtils;
import app.util.WebUrls;
import settings.SettingsUtils;

@RunWith(RobolectricTestRunner.class)
public class ScreensJobTest {
    /**
     * Captured when the test instance is created, so tearDown can put back the default locale that
     * the donation tests replace.
     */
    private final Locale locale = Locale.getDefault();
    private MainActivity activity;

    @Before
    public void setUp() {
        // The billing singleton is static state, and an earlier test may have left its paid flag
        // true, which would make an unpaid click show the thanks toast.
        BillingManager.getInstance().setPaid(false);
        // a device's layout: Download below the external storage root (the FileProvider's root)
        java.nio.file.Path root = RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(root);
        ShadowEnvironment.setExternalStoragePublicDirectory(root);
        // Granted up front, so code that checks these permissions sees them as already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * setup() takes the activity through create, start, resume and visible before the screen is
     * opened, so every test starts from a new activity with nothing carried over.
     */
    private void start(int screen) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(screen);
    }

    private void open(int screen) {
        // getChildAt only returns rows that are laid out, so screen must be a visible position;
        // the same value is passed as both position and id.
        ListView list = activity.findViewById(R.id.listView_navigation);
        list.performItemClick(list.getChildAt(screen), screen, screen);
        // Runs whatever the click posted to the main looper, so the new screen's views exist
        // before the caller looks them up.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Writes size bytes of zeros under the downloads folder, creating any missing parent folders
     * for names such as sub/deep/old.txt. It then sets the modification time, which orders the
     * Files list; setLastModified is asserted because a silent failure would break that order.
     */
    private static File file(String name, int size, long time) throws Exception {
        File f = new File(FileUtils.getDownloadsFolder(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        assertTrue(f.setLastModified(time));
        return f;
    }

    /**
     * TextView matches findViewsWithText case-insensitively on contained text, so this is true
     * when any view under v contains text, not only when the text matches exactly.
     */
    private static boolean has(View v, String text) {
        ArrayList<View> found = new ArrayList<>();
        v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * Scans only the laid-out children of the shown PreferenceFragmentCompat's list for the row
     * whose subtree contains the string with that id. It returns null when no row matches, so a
     * caller that chains performClick throws NullPointerException.
     */
    private View row(int textId) {
        ViewGroup list = ((PreferenceFragmentCompat) activity.getShownScreen()).getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), activity.getString(textId))) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Throws if row has no view with that id or the view is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * This is the most recently created dialog, even after it has been dismissed, which is why
     * isShowing is asserted separately.
     */
    private static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void click(int buttonId) {
        dialogView().findViewById(buttonId).performClick();
        // Lets the click's posted work finish before the caller asserts on files or rows.
        ShadowLooper.idleMainLooper();
    }

    private void key(int code) {
        // Only ACTION_DOWN is sent and no ACTION_UP follows, so the screen must act on the
        // key-down event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        ShadowLooper.idleMainLooper();
    }

    // Files job: every file below the folder, newest first, with path, date and size; click opens, long click deletes after the confirm
    @Test
    public void filesListOpenAndDelete() throws Exception {
        // The modification times are epoch milliseconds rising from old to last, so the expected
        // order is new.txt, mid.bin, old.txt. old.txt sits two folders deep to show that
        // subfolders are searched.
        File old = file("sub/deep/old.txt", 10, 1_000_000_000_000L);
        File mid = file("mid.bin", 1500, 1_500_000_000_000L);
        File last = file("new.txt", 2, 1_600_000_000_000L);
        start(3);
        RecyclerView list = activity.findViewById(R.id.recyclerView_files);
        // getChildCount counts only laid-out rows, so all three files must fit on the screen.
        assertEquals(3, list.getChildCount());
        String[] names = {"new.txt", "mid.bin", "old.txt"};
        for (int i = 0; i < 3; i++) assertEquals(names[i], text(list.getChildAt(i), R.id.textView_listitem_file_name));
        assertEquals(old.getAbsolutePath(), text(list.getChildAt(2), R.id.textView_listitem_file_path));
        String date = text(list.getChildAt(1), R.id.textView_listitem_file_date);
        // The date text begins with mid.bin's modification date in the default locale's medium
        // format and ends with its size: 1500 bytes shows as ", 1.5 kB".
        assertTrue(date, date.startsWith(DateFormat.getDateInstance(DateFormat.MEDIUM).format(mid.lastModified())));
        assertTrue(date, date.endsWith(", 1.5 kB"));

        // The third row is old.txt. Its click starts ACTION_VIEW on a file URI of the absolute
        // path; getNextStartedActivity consumes that recorded intent.
        list.getChildAt(2).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(old), open.getData());

        // A long click on the top row, new.txt, opens a dialog whose message names its full path.
        // The right button deletes the file, dismisses the dialog and removes the row, which moves
        // mid.bin to the top.
        list.getChildAt(0).performLongClick();
        assertTrue(has(dialogView(), activity.getString(R.string.files_dialog_delete_message, last.getAbsolutePath())));
        click(R.id.btn_dialog_right);
        assertFalse(last.exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, list.getChildCount());
        assertEquals("mid.bin", text(list.getChildAt(0), R.id.textView_listitem_file_name));
    }

    // Files: an .apk goes to the installer through the FileProvider only with unknown sources on, else the toast
    @Test
    public void filesApkNeedsUnknownSources() throws Exception {
        file("app.apk", 5, 1_000_000_000_000L);
        start(3);
        View row = ((RecyclerView) activity.findViewById(R.id.recyclerView_files)).getChildAt(0);
        row.performClick();
        // While the install_non_market_apps secure setting is unset, the click starts nothing and
        // only shows the unknown-sources toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.files_error_unknown_sources), ShadowToast.getTextOfLatestToast());

        // install_non_market_apps is the Settings.Secure name for allowing unknown sources; set to
        // 1, the same row click goes ahead.
        Settings.Secure.putInt(activity.getContentResolver(), "install_non_market_apps", 1);
        row.performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The install intent carries a content URI whose authority is the app's fileprovider
        // string and whose path ends in the file name. Its flags equal the read grant exactly, so
        // adding any other flag breaks this assert.
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals(activity.getString(R.string.fileprovider), install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/app.apk"));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
    }

    // Files: DEL / MENU ask to delete the focused row's file, Cancel keeps it; once that row is gone
    // they ask for the first file; the last delete shows the empty text
    @Test
    public void filesDeleteKeysActOnFocusedRow() throws Exception {
        // a.txt is older, so it is the second row; focusing that row makes both keys target it
        // instead of the top row.
        File older = file("a.txt", 1, 1_000_000_000_000L);
        File newer = file("b.txt", 1, 1_100_000_000_000L);
        start(3);
        RecyclerView list = activity.findViewById(R.id.recyclerView_files);
        assertTrue(list.getChildAt(1).requestFocus());
        key(KeyEvent.KEYCODE_DEL);
        // The left button cancels and keeps a.txt; MENU then opens the same dialog again, and the
        // right button deletes the file.
        click(R.id.btn_dialog_left);
        assertTrue(older.exists());
        key(KeyEvent.KEYCODE_MENU);
        click(R.id.btn_dialog_right);
        assertFalse(older.exists());
        assertTrue(newer.exists());

        // Once the focused row is gone, DEL targets the first file, b.txt. Deleting that last file
        // hides the list and shows the empty text instead.
        key(KeyEvent.KEYCODE_DEL);
        assertTrue(has(dialogView(), activity.getString(R.string.files_dialog_delete_message, newer.getAbsolutePath())));
        click(R.id.btn_dialog_right);
        assertFalse(newer.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_files_empty).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    // Settings job: the checkboxes change SettingsUtils (JavaScript reaches the Browser); the folder item shows its summary and dialog
    @Test
    public void settingsCheckboxesAndFolderDialog() {
        start(4);
        // Both settings start true; one click on each checkbox row turns both of them off.
        assertTrue(SettingsUtils.isJavascriptEnabled(activity));
        assertTrue(SettingsUtils.canOpenInApp(activity));
        row(R.string.settings_js_title).performClick();
        row(R.string.settings_autobrowse_title).performClick();
        assertFalse(SettingsUtils.isJavascriptEnabled(activity));
        assertFalse(SettingsUtils.canOpenInApp(activity));

        // The folder row's summary and its dialog both use the v30 strings.
        View folder = row(R.string.settings_folder_title);
        assertTrue(has(folder, activity.getString(R.string.settings_folder_v30_description)));
        folder.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(has(dialogView(), activity.getString(R.string.dialog_settings_folder_v30_message)));

        // Opening position 1 shows the Browser, whose WebView is the first child of the
        // cursorwebview group; it has picked up the JavaScript setting turned off above.
        open(1);
        WebView browser = (WebView) ((ViewGroup) activity.findViewById(R.id.cursorwebview)).getChildAt(0);
        assertFalse(browser.getSettings().getJavaScriptEnabled());
    }

    // Settings on Android TV without the browser plugin: both checkboxes are disabled
    @Test
    public void settingsCheckboxesDisabledOnTvWithoutPlugin() {
        // The UI mode is set before start so the activity sees a television. Nothing installs the
        // browser plugin, so the two browser checkboxes come up disabled while the folder row
        // stays enabled.
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        start(4);
        assertFalse(row(R.string.settings_js_title).isEnabled());
        assertFalse(row(R.string.settings_autobrowse_title).isEnabled());
        assertTrue(row(R.string.settings_folder_title).isEnabled());
    }

    // About job: progress while loading, the error layout when the load fails, Retry loads again and the page shows
    @Test
    public void aboutErrorAndRetry() {
        start(5);
        WebView web = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        View progress = activity.findViewById(R.id.about_progressBar);
        View error = activity.findViewById(R.id.about_layout_error);
        // Opening About loads the about URL at once and keeps the WebView invisible behind the
        // progress bar until the load ends.
        assertEquals(WebUrls.getAboutUrl(activity), shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());

        // what the engine reports for a failed load: the error, then the finish
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
        // The proxy answers false to every boolean query, isForMainFrame included, and null to
        // everything else, and the error argument is null. The error layout still appears, so the
        // client shows it without checking the frame and copes with a null error.
        shadow.getWebViewClient().onReceivedError(web, request, null);
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());

        shadow.performSuccessfulPageLoadClientCallbacks();
        // Retry hides the error and shows progress at once; the page becomes visible and the
        // progress bar goes away only after the looper idles.
        activity.findViewById(R.id.btn_about_retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
    }

    // Donations job on Home: euro labels in a euro locale; unpaid billing shows no thanks, the test's paid call shows donation_thanks
    @Test
    public void donationThanksOnlyWhenPaid() {
        // GERMANY uses the euro, so the buttons show the euro labels. The locale is set before
        // start so the new activity reads it.
        Locale.setDefault(Locale.GERMANY);
        start(0);
        TextView button = activity.findViewById(R.id.donation_button6);
        assertEquals(activity.getString(R.string.donation_button_6_euro), button.getText().toString());
        // While billing is unpaid the click produces no toast; after setPaid(true), the same click
        // ends with the thanks toast.
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getTextOfLatestToast());
        BillingManager.getInstance().setPaid(true);
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.donation_thanks), ShadowToast.getTextOfLatestToast());
    }

    // Donations: a language-only locale has no currency; Home still opens with the plain labels
    @Test
    public void donationLabelsWithoutCountry() {
        // new Locale("de") has no country and so no currency to look up; Home must still open and
        // show the plain label.
        Locale.setDefault(new Locale("de"));
        start(0);
        assertEquals(activity.getString(R.string.donation_button_6), text(activity.getWindow().getDecorView(), R.id.donation_button6));
    }
}
