/*
 * Drives the favorites screen of MainActivity under Robolectric the way a user would, through
 * keys, menu rows and dialog buttons, then checks the list rows, FavoritesManager's list, toasts
 * and dialog messages. Every test calls start first, which builds a fresh activity, seeds
 * favorites and opens the third navigation entry. The helpers then act on whatever ShadowDialog
 * reports as the latest dialog, so they must be called in the order the UI opens dialogs.
 * FavoritesManager and DownloadDialog keep static state across tests, so setUp resets it and
 * empties the download folder. The local HttpServer is created on demand by serve and stopped in
 * tearDown.
 */
package com.bet3.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bet3.downloader.ui.components.CursorWebview;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.fragments.BrowserFragment;
import app.fragments.DownloadDialog;
import app.fragments.FavoritesFragment;
import app.util.FileUtils;
import data.Favorite;
import favorites.FavoritesManager;

@RunWith(RobolectricTestRunner.class)
public class FavoritesJobTest {
    /**
     * Replaced on every start call; all helpers look up views in the most recently built activity.
     */
    private MainActivity activity;
    /**
     * Null until a test calls serve; one server then carries every path that test registers.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Static flag, so a download left marked as running by an earlier test would otherwise
        // carry into the next one.
        DownloadDialog.isDownloading = false;
        // FavoritesManager's contents are static and outlive activities, so each test starts from
        // an empty list.
        FavoritesManager.removeAll();
        File dir = FileUtils.getDownloadDir();
        // A null folder or a failed listing both fall back to an empty array, so the loop simply
        // does nothing.
        File[] old = dir == null ? null : dir.listFiles();
        for (File f : old == null ? new File[0] : old) {
            // Removes entries one level deep; File.delete removes only empty directories, so a
            // folder with content would stay.
            f.delete();
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    private void start(String... titleUrlPairs) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        for (int i = 0; i < titleUrlPairs.length; i += 2) {
            FavoritesManager.getInstance().add(new Favorite(titleUrlPairs[i], titleUrlPairs[i + 1]));
        }
        ListView screens = activity.findViewById(R.id.listView_navigation);
        // Position 2 of the navigation list is the favorites screen, following the order Home,
        // Browser, Favorites.
        screens.performItemClick(screens.getChildAt(2), 2, 2);
        // Runs the pending fragment transaction so the shown screen can be checked right away.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getShownScreen() instanceof FavoritesFragment);
    }

    private ListView list() {
        return activity.findViewById(R.id.listView_favorites);
    }

    // Row titles as the list shows them
    private List<String> rows() {
        ListView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for every position, so titles
            // are read even for rows that are not laid out.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.textView_listitem_favorite_title)).getText().toString());
        }
        return titles;
    }

    private void key(int code) {
        // Sends both halves of the key press because handlers may act on either of them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Runs whatever the key handlers posted to the main thread before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private void select(int position) {
        // The list takes focus before the selection is set, so the selected row is the current one
        // when the MENU key is sent.
        list().requestFocus();
        list().setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    // Opens the favorites menu with the MENU key and clicks the rows with the given titles
    private void menu(String... titles) {
        key(KeyEvent.KEYCODE_MENU);
        for (String title : titles) {
            // The latest dialog is fetched again for every title because a click can open a
            // submenu: "Import from file" opens a new dialog whose rows list the files, and the
            // next title is searched there.
            RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView_menu);
            View hit = null;
            // Only rows the RecyclerView has laid out as children are searched, and if two rows
            // match, the last one wins.
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView text = rows.getChildAt(i).findViewById(R.id.text1);
                if (title.contentEquals(text.getText())) {
                    hit = text;
                }
            }
            // Fails with the missing row's title, so a renamed or absent menu entry is easy to
            // spot.
            assertNotNull("menu row " + title, hit);
            hit.performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Dialog editor(String title, String url) {
        // Expects the favorite editor to be the latest dialog; both fields are overwritten,
        // including one that was pre-filled for an edit.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_favorite_title)).setText(title);
        ((EditText) dialog.findViewById(R.id.editText_favorite_url)).setText(url);
        click(dialog, R.id.btn_favorite_editor_save);
        // The dialog is returned so a caller can check whether save closed it or kept it open.
        return dialog;
    }

    private String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_dialog_message)).getText().toString();
    }

    private File file(String name, String text) throws Exception {
        // Writes into the same download folder that setUp empties and the file submenu lists,
        // replacing any file with that name.
        File file = new File(FileUtils.getDownloadDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Waits at most 10 s in total.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Results from background work arrive on the main looper, so it is idled on every 20
            // ms poll.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A condition still false at the deadline fails the test here rather than hanging.
        assertTrue(done.getAsBoolean());
    }

    private String serve(String path, String type, String body) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; the server is bound to loopback only.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // Each call adds one more path to the same server, for example "/file.bin" and "/page" in
        // one test.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length given is the exact byte count, so the body is sent with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // Job: add a favorite through the menu; it is listed and still there after a restart
    @Test
    public void addListsFavoriteAndKeepsItAfterRestart() {
        start();
        menu("Add favorite");
        editor("Docs", "example.com/docs");
        assertEquals(1, list().getCount());
        assertEquals("Docs", rows().get(0));
        // A new activity with the same static manager; the favorite must still be listed in the
        // rebuilt screen.
        start();
        assertEquals(1, list().getCount());
        assertEquals("http://example.com/docs", ((Favorite) list().getItemAtPosition(0)).getUrl());
    }

    // Job: edit the selected favorite; untitled rows show the domain
    @Test
    public void editChangesSelectedFavorite() {
        start("One", "http://one.example/", "Two", "http://two.example/");
        // Selects "Two", so the editor opens pre-filled with its URL.
        select(1);
        menu("Edit");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("http://two.example/", ((EditText) dialog.findViewById(R.id.editText_favorite_url)).getText().toString());
        editor("", "http://www.changed.example/x");
        assertFalse(dialog.isShowing());
        assertEquals(List.of("One", "changed.example"), rows());
        assertEquals("http://www.changed.example/x", FavoritesManager.getInstance().getFavorites().get(1).getUrl());
    }

    // Job: move a favorite down with the D-pad; Back ends the move and the order is kept
    @Test
    public void moveWithDpadKeepsNewOrder() {
        start("A", "http://a.example/", "B", "http://b.example/", "C", "http://c.example/");
        select(0);
        menu("Move");
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Each DPAD_DOWN swaps the moving row with the one below: A,B,C becomes B,A,C, then B,C,A.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(List.of("B", "C", "A"), rows());
        // Back ends move mode, so the DPAD_UP that follows only moves the selection and the order
        // stays B,C,A.
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(List.of("B", "C", "A"), rows());
        assertEquals("Favorites", ((TextView) activity.findViewById(R.id.textView_favorites_title)).getText().toString());
        // Leaves the favorites screen and builds a new activity to check that the new order is
        // what gets shown.
        activity.showScreen(0, null);
        ShadowLooper.idleMainLooper();
        start();
        assertEquals(List.of("B", "C", "A"), rows());
    }

    // Job: delete the selected favorite after the confirm
    @Test
    public void deleteRemovesSelectedAfterConfirm() {
        start("A", "http://a.example/", "B", "http://b.example/");
        select(1);
        menu("Delete");
        // The confirmation quotes the selected favorite's title.
        assertEquals("Delete \"B\"?", message());
        click(ShadowDialog.getLatestDialog(), R.id.btn_dialog_right);
        assertEquals(List.of("A"), rows());
    }

    // Job: delete all favorites after the confirm; cancel keeps them
    @Test
    public void deleteAllAfterConfirm() {
        start("A", "http://a.example/", "B", "http://b.example/");
        menu("Delete all");
        // The left button cancels and the right one confirms; cancel must leave both favorites in
        // place.
        click(ShadowDialog.getLatestDialog(), R.id.btn_dialog_left);
        assertEquals(2, list().getCount());
        menu("Delete all");
        click(ShadowDialog.getLatestDialog(), R.id.btn_dialog_right);
        assertEquals(0, list().getCount());
        assertTrue(FavoritesManager.getInstance().isEmpty());
    }

    // Job: export all to a .txt file, then import it back through the file submenu
    @Test
    public void exportThenImportFileRestoresFavorites() {
        // The second favorite is untitled, so the export and import must keep an empty title next
        // to its URL.
        start("A", "http://a.example/", "", "http://b.example/path");
        menu("Export");
        click(ShadowDialog.getLatestDialog(), R.id.btn_dialog_right);
        assertEquals("Favorites exported", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(FileUtils.getDownloadDir(), "favorites.txt").isFile());
        // The list is cleared so the import count and order come only from the exported file.
        FavoritesManager.removeAll();
        // Opens the file submenu and picks the exported file by its name.
        menu("Import from file", "favorites.txt");
        assertEquals("2 favorites imported.", message());
        List<Favorite> favorites = FavoritesManager.getInstance().getFavorites();
        assertEquals(2, favorites.size());
        assertEquals("A", favorites.get(0).getTitle());
        assertEquals("http://a.example/", favorites.get(0).getUrl());
        assertEquals("", favorites.get(1).getTitle());
        assertEquals("http://b.example/path", favorites.get(1).getUrl());
        assertEquals(List.of("A", "b.example"), rows());
    }

    // Job: import from a URL; the .txt file is downloaded, imported and the counts shown
    @Test
    public void importFromUrlDownloadsAndShowsCounts() throws Exception {
        // The file holds a new URL and one that is already saved, so the expected counts are 1
        // imported and 1 duplicate.
        String url = serve("/list.txt", "text/plain", "http://a.example/\nhttp://old.example/\n");
        start("Old", "http://old.example/");
        menu("Import from URL");
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UrlImportDialogFragment");
        Dialog dialog = fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.urlText)).setText(url);
        // The download runs off the main thread, so the result is polled through waitFor.
        click(dialog, R.id.btn_dialog_url_import_import);
        TextView success = dialog.findViewById(R.id.successText);
        waitFor(() -> success.getText().toString().contains("imported"));
        assertEquals("1 favorites imported, 1 duplicates skipped.", success.getText().toString());
        assertEquals(List.of("Old", "a.example"), rows());
    }

    // Job: open a favorite through the download dialog: a file downloads, a web page opens
    @Test
    public void openFavoriteDownloadsFileOrOpensPage() throws Exception {
        String url = serve("/file.bin", "application/octet-stream", "0123456789");
        String page = serve("/page", "text/html", "<html></html>");
        // The octet-stream URL is first and the HTML page second in the list.
        start("File", url, "Page", page);
        // Clicking with a null view works because only the position selects the favorite.
        list().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("downloadDialog");
        File file = new File(FileUtils.getDownloadDir(), "file.bin");
        // "0123456789" is 10 bytes, so a length of 10 means the whole body reached the download
        // folder.
        waitFor(() -> file.length() == 10 && fragment.getDialog().findViewById(R.id.successText).isShown());
        // Closes the download dialog before the second favorite is opened.
        click(fragment.getDialog(), R.id.btn_dialog_download_done);
        list().performItemClick(null, 1, 1);
        // The text/html response makes the app open the browser screen instead of downloading.
        waitFor(() -> activity.getShownScreen() instanceof BrowserFragment);
        WebView web = ((CursorWebview) activity.findViewById(R.id.cursorwebview)).getWebView();
        assertEquals(page, Shadows.shadowOf(web).getLastLoadedUrl());
    }

    // A URL already saved is counted as duplicate and not added; invalid lines are skipped
    @Test
    public void importCountsDuplicatesAndSkipsInvalidLines() throws Exception {
        // One line duplicates the saved URL, one is not a URL and one has no scheme; the message
        // counts only the import and the duplicate, so the invalid line is dropped without being
        // counted.
        file("mine.txt", "http://a.example/\nnot a url\nb.example\n");
        start("A", "http://a.example/");
        menu("Import from file", "mine.txt");
        assertEquals("1 favorites imported, 1 duplicates skipped.", message());
        assertEquals(List.of("A", "b.example"), rows());
    }

    // Error path: a .txt entry that can't be read shows the import error, not a success message
    @Test
    public void unreadableImportFileShowsError() {
        // A directory with a .txt name is listed in the submenu but cannot be read as a file.
        assertTrue(new File(FileUtils.getDownloadDir(), "folder.txt").mkdir());
        start();
        menu("Import from file", "folder.txt");
        assertEquals("The file could not be read.", message());
    }

    // The editor refuses an invalid URL and stays open
    @Test
    public void editorRefusesInvalidUrl() {
        start();
        menu("Add favorite");
        // Save with an invalid URL shows a toast, keeps the editor open and adds nothing.
        Dialog dialog = editor("Bad", "not a url");
        assertEquals("Please enter a valid URL", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(FavoritesManager.getInstance().isEmpty());
    }

    // The limit stops adding and importing, and the import message says so
    @Test
    public void limitStopsAddingAndImporting() throws Exception {
        file("more.txt", "http://x1.example/\nhttp://x2.example/\n");
        start();
        // Adds MAX_FAVORITES - 1 favorites, leaving room for one, so of the two URLs in more.txt
        // only the first fits.
        for (int i = 1; i < FavoritesManager.MAX_FAVORITES; i++) {
            FavoritesManager.getInstance().add(new Favorite("", "http://f" + i + ".example/"));
        }
        menu("Import from file", "more.txt");
        assertEquals("1 favorites imported.\n\nThe maximum number of favorites was reached.", message());
        assertEquals(FavoritesManager.MAX_FAVORITES, list().getCount());
        // At the limit, Add favorite shows the toast and the count stays at MAX_FAVORITES.
        menu("Add favorite");
        assertEquals("Maximum number of favorites reached", ShadowToast.getTextOfLatestToast());
        assertEquals(FavoritesManager.MAX_FAVORITES, FavoritesManager.getInstance().getFavorites().size());
    }
}
