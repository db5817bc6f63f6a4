/*
 * Tests FixedDownloadFolderMigration and the MigrationRunner callback's rules against a fake
 * external storage root. setUp points the external storage and public directory at a temp "sdcard"
 * folder, grants storage permissions, starts MainActivity and reads the private callback out of a
 * MigrationRunner. That runner's listener writes the completed count and a finished flag into
 * fields. Tests then call a migration's showPrompt or run, or the callback directly, and check the
 * moved files, the key set in "migration_preferences", toasts and those listener fields.
 */
package com.bet3.downloader;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.*;
import android.content.Context;

import androidx.preference.PreferenceManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.*;
import java.util.*;

import app.util.FileUtils;
import migration.*;

@RunWith(RobolectricTestRunner.class)
public class MigrationJobTest {
    private MainActivity activity;
    private MigrationCallback callback;
    /**
     * -1 means onCompleted was never called; 0 and 1 are counts the runner reported.
     */
    private int completed = -1;
    /**
     * Set only by the listener's onFinished, which the tests read as the run having stopped.
     */
    private boolean finished;
    private File oldDir;
    private File newDir;

    @Before
    public void setUp() {
        // a device's layout: Download below the external storage root
        Path root = RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard");
        // Both directories point at the same root, so Download resolves directly below it as on a
        // device.
        ShadowEnvironment.setExternalStorageDirectory(root);
        ShadowEnvironment.setExternalStoragePublicDirectory(root);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // the callback the runner hands to a migration's showPrompt/run
        callback = ReflectionHelpers.getField(new MigrationRunner(activity, new MigrationRunner.Listener() {
            public void onCompleted(int count) { completed = count; }
            public void onFinished() { finished = true; }
        }), "callback");
        // The old folder comes from the activity's settings and the new one is the fixed Downloads
        // folder.
        oldDir = FileUtils.getAppStorageDir(activity);
        newDir = FileUtils.getDownloadsFolder();
    }

    private Set<String> recorded() {
        // An empty set means no migration key has been recorded yet.
        return activity.getSharedPreferences("migration_preferences", Context.MODE_PRIVATE)
                .getStringSet("completed_migrations", Collections.emptySet());
    }

    private static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        // Creates missing parents so nested names such as "sub/b.txt" work.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    // Migration job: a start on Android 11+ asks nothing; the prompt's OK moves the old folder's files into Download/Downloader and records the key
    @Test
    public void promptOkMovesFilesAndRecordsKey() throws Exception {
        write(oldDir, "movie.txt", "old");
        write(oldDir, "sub/b.txt", "b");
        // A same-named file already in the new folder means the moved one must arrive as
        // "movie(1).txt" instead of replacing it.
        write(newDir, "movie.txt", "new");
        // A second activity start with old files present must show no dialog and record no key.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(recorded().isEmpty());
        FixedDownloadFolderMigration migration = new FixedDownloadFolderMigration();

        migration.showPrompt(activity, callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The prompt message names the old folder's absolute path.
        assertEquals(activity.getString(R.string.dialog_migration_download_folder_message, oldDir.getAbsolutePath()),
                ((android.widget.TextView) dialog.findViewById(R.id.textView_dialog_message)).getText().toString());
        dialog.findViewById(R.id.btn_dialog_right).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("new", read(newDir, "movie.txt"));
        assertEquals("old", read(newDir, "movie(1).txt"));
        assertEquals("b", read(newDir, "sub/b.txt"));
        // The nested "sub" folder is moved too, leaving the old folder empty.
        assertEquals(0, oldDir.listFiles().length);
        assertEquals(Collections.singleton("fixed_download_folder"), recorded());
        // The runner reports one completed migration after OK.
        assertEquals(1, completed);
    }

    // Runner rules: a failed move shows the toast and leaves the key unrecorded; a cancelled optional migration is recorded, nothing moved
    @Test
    public void failedMoveUnrecordedCancelRecorded() throws Exception {
        // the old folder is Download itself: it cannot be renamed into its own Download/Downloader
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("downloadfolder", "Download").commit();
        // The old folder is read again after the preference change, so it is Download itself.
        File file = write(FileUtils.getAppStorageDir(activity), "a.txt", "x");
        // run is called without the prompt; the failure toast names the migration's title, the
        // count reported is 0 and the file stays where it was.
        new FixedDownloadFolderMigration().run(activity, callback);
        assertEquals(activity.getString(R.string.toast_migration_failed, "Download Folder Migration"),
                ShadowToast.getTextOfLatestToast());
        assertTrue(recorded().isEmpty());
        assertEquals(0, completed);
        assertTrue(file.exists());

        new FixedDownloadFolderMigration().showPrompt(activity, callback);
        // The left button cancels; an optional migration's key is still recorded, nothing is moved
        // and the run does not end.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_left).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Collections.singleton("fixed_download_folder"), recorded());
        assertTrue(file.exists());
        assertFalse(finished);
    }

    // Runner rules: a required migration's cancel or failure stops the run and records nothing
    @Test
    public void requiredMigrationStopsUnrecorded() {
        // showPrompt and run do nothing because the test drives the callback directly.
        Migration required = new Migration() {
            public String getTitle() { return "Required"; }
            public String getKey() { return "required"; }
            public boolean isRequired() { return true; }
            public boolean isInteractive() { return false; }
            public boolean isNeeded(Context c) { return true; }
            public void showPrompt(Activity a, MigrationCallback l) { }
            public void run(Context c, MigrationCallback l) { }
        };
        callback.onCancelled(required);
        assertTrue(finished);
        // Cleared so the failure path must set it again on its own.
        finished = false;
        callback.onFailed(required, new Exception("x"));
        assertTrue(finished);
        assertTrue(recorded().isEmpty());
        // Neither path reports a completed count, so it keeps its starting value of -1.
        assertEquals(-1, completed);
    }
}
