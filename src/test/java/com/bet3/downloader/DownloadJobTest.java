/*
 * Robolectric tests that start downloads from the Home screen or from the download launcher
 * against a local HTTP server, then check the download dialog's state, the saved files and the
 * error messages. The server's answer depends on the path, so one handler can stand for files, web
 * pages, missing files, files that vanish after the probe and files that need a cookie. hits
 * counts every request and goneHits only those for /gone.bin, which tells a test how many requests
 * a flow made. waitFor() runs the main looper while background work finishes.
 */
package com.bet3.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.bet3.downloader.ui.components.CursorWebview;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.download.DownloadStatusListener;
import app.fragments.BrowserFragment;
import app.fragments.DownloadDialog;
import app.fragments.HomeFragment;
import app.util.FileUtils;
import download.DownloadItem;
import download.DownloadLauncher;
import download.DownloadRegistry;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    private static final byte[] BODY = "served file body 0123456789".getBytes();
    private HttpServer server;
    private String base;
    private final AtomicInteger hits = new AtomicInteger();
    private final AtomicInteger goneHits = new AtomicInteger();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The flag is static and would otherwise carry a running download over from a previous
        // test.
        DownloadDialog.isDownloading = false;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            String path = ex.getRequestURI().getPath();
            byte[] body = BODY;
            int code = 200;
            if (path.equals("/page")) {
                ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                body = "<html><body>hi</body></html>".getBytes();
            } else if (path.equals("/session.bin") && !"s=1".equals(ex.getRequestHeaders().getFirst("Cookie"))) {
                ex.getResponseHeaders().add("Content-Type", "text/html");
            } else if (path.equals("/missing") || (path.equals("/gone.bin") && goneHits.incrementAndGet() > 1)) {
                code = 404;
            } else {
                // Everything else is served as a file: .apk paths as a package archive, all others
                // as a plain octet stream.
                ex.getResponseHeaders().add("Content-Type", path.endsWith(".apk")
                        ? "application/vnd.android.package-archive" : "application/octet-stream");
            }
            if (code != 200) {
                // A length of -1 sends the status with no body.
                ex.sendResponseHeaders(code, -1);
            } else {
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Granting both storage permissions after setup lets the storage checks during downloads
        // pass, so no permission request gets in the way.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs the looper before the first check, so a condition met by pending callbacks returns
        // at once; gives up after 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private EditText urlField() {
        return activity.findViewById(R.id.urlText);
    }

    // Types the URL on Home and presses the Download button.
    private void download(String url) {
        urlField().setText(url);
        // The looper run lets the click's dialog fragment be added before the tests look for it.
        activity.findViewById(R.id.downloadButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    private DownloadDialog dialog() {
        return (DownloadDialog) activity.getSupportFragmentManager().findFragmentByTag("downloadDialog");
    }

    private View dialogView(int id) {
        return dialog().getDialog().findViewById(id);
    }

    private boolean shows(int rootId) {
        DownloadDialog d = dialog();
        // False while the fragment or its dialog does not exist yet, so waitFor can start polling
        // before the dialog appears.
        return d != null && d.getDialog() != null && dialogView(rootId).getVisibility() == View.VISIBLE;
    }

    private void awaitError(int expectedResId) throws InterruptedException {
        waitFor(() -> shows(R.id.dialog_download_state_error_root));
        assertEquals(activity.getString(expectedResId),
                ((TextView) dialogView(R.id.errorText)).getText().toString());
    }

    private int downloadDialogCount() {
        int count = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Counts every DownloadDialog fragment rather than looking one up by tag, so a second
            // dialog would be noticed even under the same tag.
            count += f instanceof DownloadDialog ? 1 : 0;
        }
        return count;
    }

    private File awaitComplete(String name) throws Exception {
        waitFor(() -> shows(R.id.dialog_download_state_complete_root));
        // The file is looked up under the name the test expects; a different or missing name fails
        // with the path in the message.
        File file = new File(FileUtils.getDownloadsFolder(), name);
        assertTrue(file.getPath(), file.isFile());
        return file;
    }

    // Job: a URL typed on Home and the Download button save the served file in Download/Downloader,
    // and the dialog ends on its path with Open and Delete, the progress bar at the end; the same
    // name again is numbered before its extension.
    @Test
    public void downloadButtonSavesServedFileAndShowsItsPath() throws Exception {
        download(base + "/x.bin");
        assertTrue(dialog().getDialog().isShowing());
        File file = awaitComplete("x.bin");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The parent must be the Downloader folder inside the public Downloads directory, and the
        // content must be exactly the served body.
        assertEquals(new File(downloads, "Downloader"), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(((TextView) dialogView(R.id.successText)).getText().toString().contains(file.getAbsolutePath()));
        Button open = (Button) dialogView(R.id.btn_dialog_download_open);
        assertTrue(open.isShown());
        assertEquals(activity.getString(R.string.dialog_download_open), open.getText().toString());
        assertTrue(dialogView(R.id.btn_dialog_download_delete).isShown());
        assertEquals(100, ((ProgressBar) dialogView(R.id.progressBar)).getProgress());

        dialogView(R.id.btn_dialog_download_done).performClick();
        ShadowLooper.idleMainLooper();
        // After Done, the same URL is downloaded again; x.bin already exists, so the copy is saved
        // as x(1).bin.
        download(base + "/x.bin");
        assertArrayEquals(BODY, Files.readAllBytes(awaitComplete("x(1).bin").toPath()));
    }

    // Job: Enter in the field submits; a second request (keyboard action) while the dialog shows is
    // ignored; once the dialog is closed the keyboard action opens a new one.
    @Test
    public void enterSubmitsAndSecondRequestIsIgnoredWhileDialogShows() throws Exception {
        EditText field = urlField();
        field.setText(base + "/missing");
        assertTrue(field.requestFocus());
        // Enter submits while the field has focus; the single hit shows the probe made exactly one
        // request before reporting the 404.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        awaitError(R.string.error_download_404);
        DownloadDialog first = dialog();
        assertEquals(1, hits.get());

        // Sent while the error dialog is still open, so it adds no dialog and makes no request.
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        ShadowLooper.idleMainLooper();
        assertEquals(1, downloadDialogCount());
        assertEquals(1, hits.get());

        dialogView(R.id.btn_close).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, downloadDialogCount());
        // After the dialog is closed, the same action builds a new dialog instance and sends a
        // second request.
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        awaitError(R.string.error_download_404);
        assertNotSame(first, dialog());
        assertEquals(2, hits.get());
    }

    // Rule: the probe sends the page session's cookies, so a file that needs them is downloaded
    @Test
    public void probeSendsSessionCookies() throws Exception {
        // The cookie is set for the server's base URL, and the server treats /session.bin as a
        // file only when that cookie arrives, so completion shows the probe sent it.
        CookieManager.getInstance().setCookie(base, "s=1");
        download(base + "/session.bin");
        awaitComplete("session.bin");
    }

    // Rule: a cancelled download stays cancelled when more progress arrives
    @Test
    public void cancelledDownloadIgnoresLaterProgress() {
        // Built directly, without a dialog; progress of 5 of 10 arriving after cancel must not
        // clear the cancelled state.
        DownloadItem item = new DownloadStatusListener(activity, null, base + "/x.bin", null);
        item.cancel(activity);
        item.updateProgress(5, 10);
        assertTrue(item.isCancelled());
    }

    // Error path: a 404 from the probe, and a 404 from the download engine after the probe found
    // the file, both show error_download_404.
    @Test
    public void notFoundShowsError404() throws Exception {
        download(base + "/missing");
        awaitError(R.string.error_download_404);
        dialogView(R.id.btn_close).performClick();
        ShadowLooper.idleMainLooper();

        // The first /gone.bin request, the probe, gets the file and the second, the download, gets
        // a 404; goneHits ends at 2 and no file is left behind.
        download(base + "/gone.bin");
        awaitError(R.string.error_download_404);
        assertEquals(2, goneHits.get());
        assertFalse(new File(FileUtils.getDownloadsFolder(), "gone.bin").exists());
    }

    // Error path: an unknown host shows error_download_unknown_host, not the unknown error.
    @Test
    public void unknownHostShowsUnknownHostError() throws Exception {
        // Names under .invalid never resolve, so the lookup fails without any network access.
        download("http://nohost.invalid/file.bin");
        awaitError(R.string.error_download_unknown_host);
    }

    // Rule: an engine error that is not HTTP keeps its own code: a download folder that can't be
    // made gives the file creation error, not the unknown error.
    @Test
    public void fileErrorKeepsFileCreationMessage() throws Exception {
        File folder = FileUtils.getDownloadsFolder();
        // Putting a plain file in place of the download folder means the folder can't be created
        // as a directory.
        folder.delete();
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        assertEquals(R.string.error_download_filecreation, launchAndFail(base + "/file.bin"));
    }

    // Starts a download as the browser's download listener does; returns the failed item's message.
    private int launchAndFail(String url) throws Exception {
        // A one-element array lets the anonymous listener hand the status id back; it is read
        // right after launchDownload returns, so this relies on onUrlSelected having been called
        // by then.
        String[] uuid = new String[1];
        DownloadLauncher.launchDownload(activity, url, null, null, null, new DownloadLauncher.DialogActionListener() {
            public void onUrlSelected(String statusUuid) {
                uuid[0] = statusUuid;
            }

            public void onErrorCode(int errorCode) {
            }

            public void onOpenRequested() {
            }
        });
        // Looks the item up in the registry by that id and polls until it has failed.
        DownloadItem item = DownloadRegistry.getInstance().getDownload(uuid[0]);
        waitFor(item::hasFailed);
        return item.getErrorMessage(activity);
    }

    // Branch: an HTML answer opens the URL in the app's Browser; with in-app browsing off it goes
    // to another app; on Android TV without the browser plugin it stays in the app's Browser.
    @Test
    public void htmlAnswerOpensBrowserScreenOrOtherApp() throws Exception {
        String url = base + "/page";
        download(url);
        waitFor(() -> activity.getShownScreen() instanceof BrowserFragment);
        CursorWebview web = activity.findViewById(R.id.cursorwebview);
        assertEquals(url, shadowOf(web.getWebView()).getLastLoadedUrl());
        assertNull(dialog());
        assertFalse(DownloadDialog.isDownloading);

        // commit() writes synchronously, so the next download already sees in-app browsing turned
        // off; showScreen(0) returns to Home, where the field and the button live.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("autobrowse", false).commit();
        activity.showScreen(0, null);
        ShadowLooper.idleMainLooper();
        download(url);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so the later null check sees only activities
        // started after this point.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertTrue(activity.getShownScreen() instanceof HomeFragment);
        assertNull(dialog());

        // In-app browsing is still off here, so television mode alone keeps the page in the
        // Browser screen and starts no other app.
        shadowOf((UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        download(url);
        waitFor(() -> activity.getShownScreen() instanceof BrowserFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Branch: an invalid URL opens no dialog, sends nothing and only refocuses the field.
    @Test
    public void invalidUrlOpensNoDialog() throws Exception {
        download("not a url");
        assertNull(dialog());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(DownloadDialog.isDownloading);
        // Focus back on the field and zero hits show that nothing was sent.
        assertTrue(urlField().isFocused());
        assertEquals(0, hits.get());
    }

    // Branch: Delete in the finished dialog (an .apk, offered for Install) asks first; Cancel keeps
    // the file, confirming deletes it and closes the download dialog.
    @Test
    public void deleteInFinishedDialogRemovesFileAfterConfirm() throws Exception {
        download(base + "/app.apk");
        File file = awaitComplete("app.apk");
        // On the finished dialog, an .apk is offered for Install rather than Open.
        assertEquals(activity.getString(R.string.dialog_download_install),
                ((Button) dialogView(R.id.btn_dialog_download_open)).getText().toString());
        Dialog downloadDialog = dialog().getDialog();

        dialogView(R.id.btn_dialog_download_delete).performClick();
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotSame(downloadDialog, confirm);
        // The left button cancels: the confirmation closes while the file and the download dialog
        // stay.
        confirm.findViewById(R.id.btn_dialog_left).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(confirm.isShowing());
        assertTrue(file.exists());
        assertTrue(downloadDialog.isShowing());

        dialogView(R.id.btn_dialog_download_delete).performClick();
        ShadowLooper.idleMainLooper();
        confirm = ShadowDialog.getLatestDialog();
        // The file still exists while the second confirmation shows; only the right button deletes
        // it, and that closes both dialogs.
        assertTrue(file.exists());
        confirm.findViewById(R.id.btn_dialog_right).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(file.exists());
        assertFalse(confirm.isShowing());
        assertNull(dialog());
    }
}
