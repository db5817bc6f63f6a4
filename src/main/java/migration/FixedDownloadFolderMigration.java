/*
 * Optional, interactive migration that moves files from the app storage directory into the shared
 * Downloads folder on devices below Android 11. isNeeded reports true only when the old folder
 * exists and has files. showPrompt shows a confirm dialog: cancel reports onCancelled, while OK
 * requests storage permission and then calls run. run repeats the existence checks itself and
 * reports exactly one outcome to the MigrationCallback on each path.
 */
package migration;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.bet3.downloader.R;

import java.io.File;
import java.io.IOException;

import dialogs.DialogBuilder;
import app.util.FileUtils;
import app.util.StoragePermissionUtils;

public final class FixedDownloadFolderMigration extends Migration {

    public FixedDownloadFolderMigration() {
        super();
    }

    // ----------------------------------------
    // [MIGRATION] super / required interface
    // ----------------------------------------

    @Override
    public String getTitle() {
        // Shown to the user in the runner's failure toast.
        return "Download Folder Migration";
    }

    /**
     * The runner stores this key in its completed set, so once recorded this migration is skipped
     * on later starts.
     */
    @Override
    public String getKey() {
        // MUST be unique
        return "fixed_download_folder";
    }

    @Override
    public boolean isRequired() {
        // Not required, so a cancel or failure lets the runner go on to the next migration.
        return false;
    }

    @Override
    public boolean isInteractive() {
        // Interactive, so the runner calls showPrompt rather than run.
        return true;
    }

    @Override
    public boolean isNeeded(Context context) {

        // On Android 11 (API 30) and later the migration never applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return false;
        }

        final File oldAppStorageDir = FileUtils.getAppStorageDir(context);
        if (oldAppStorageDir == null) {
            return false;
        }

        if (!oldAppStorageDir.exists()) {
            return false;
        }

        // listFiles yields null for a non-directory or on an I/O error, and that counts as not
        // needed.
        final File[] listFiles = oldAppStorageDir.listFiles();

        // IMPORTANT: return true only when old app folder contains files ^_^
        // No file == no need for migration !
        return listFiles != null && listFiles.length != 0;
    }

    @Override
    public void showPrompt(Activity activity, MigrationCallback listener) {
        final DialogBuilder.Builder dialog = DialogBuilder.createConfirm(activity,
                R.string.dialog_migration_download_folder_title,
                R.string.dialog_migration_download_folder_message
        );
        // Replaces the message with a formatted version that includes the display path of the old
        // folder.
        dialog.setMessage(activity.getString(
                R.string.dialog_migration_download_folder_message,
                FileUtils.getDisplayPath(FileUtils.getAppStorageDir(activity))
        ));

        // Cancel reports onCancelled before dismissing; since the migration is not required, the
        // runner then records it as completed and the prompt is not shown again.
        dialog.addButton(R.string.dialog_migration_download_folder_btn_cancel, (v) -> cancelMigration(
                listener, this, dialog, v
        ));

        // OK runs the migration only when the permission request returns true; otherwise the
        // dialog stays open so the user can tap again.
        dialog.addButton(R.string.dialog_migration_download_folder_btn_ok, (v) -> confirmMigration(
                activity, this, listener, dialog, v
        ));

        dialog.requestButtonFocus(R.id.btn_dialog_left);
        dialog.show();
    }

    @Override
    public void run(Context context, MigrationCallback listener) {

        final File oldAppStorageDir = FileUtils.getAppStorageDir(context);
        if (oldAppStorageDir == null) {
            // no old app storage, means no need for migration
            listener.onSucceeded(this);
            return;
        }

        if (!oldAppStorageDir.exists()) {
            // no old app storage, means no need for migration
            listener.onSucceeded(this);
            return;
        }

        if (!oldAppStorageDir.isDirectory()) {
            // this is not supposed to happen
            listener.onFailed(this, new IOException("Invalid directory"));
            return;
        }

        final File[] listFiles = oldAppStorageDir.listFiles();
        if (listFiles == null || listFiles.length == 0) {
            // no files, means no need for migration
            listener.onSucceeded(this);
            return;
        }

        // targeting Download folder
        final File downloadsFolder = FileUtils.getDownloadsFolder();

        if (oldAppStorageDir.getAbsolutePath().equals(downloadsFolder.getAbsolutePath())) {
            // if old app storage directory was the same as expected Downloads directory, means no need for migration
            listener.onSucceeded(this);
            return;
        }

        try {
            // A false result and a thrown exception both end in onFailed, which the runner does
            // not persist, so the migration is offered again on the next start.
            final boolean moveResult = FileUtils.moveFiles(oldAppStorageDir, downloadsFolder);
            if (!moveResult) {
                listener.onFailed(this, new IOException("Moving files failed"));
                return;
            }
        } catch (Exception e) {
            listener.onFailed(this, e);
            return;
        }

        listener.onSucceeded(this);
    }

    // ----------------------------------------
    // [EVENT] private / listener callback
    // ----------------------------------------

    private static void cancelMigration(MigrationCallback listener, FixedDownloadFolderMigration self, DialogBuilder.Builder dialog, View v) {
        listener.onCancelled(self);
        dialog.dismiss();
    }

    private static void confirmMigration(Activity activity, FixedDownloadFolderMigration self, MigrationCallback listener, DialogBuilder.Builder dialog, View v) {

        // run reports back synchronously, so the runner may already move on to its next migration
        // before this dialog is dismissed.
        if (StoragePermissionUtils.requestStoragePermission(activity)) {
            self.run(activity, listener);
            dialog.dismiss();
        }

    }
}
