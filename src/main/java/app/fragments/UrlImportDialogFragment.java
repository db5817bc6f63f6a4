/*
 * Downloads a favorites file from a URL the user enters and imports it, reusing DownloadDialog's
 * download layout. The dialog opens on a URL form, then starts a download with itself as the
 * receiving dialog. When the download reports COMPLETE, setState checks that the file is text and
 * at most 1 MiB, imports it asynchronously through FavoritesIo, records the counts, and deletes
 * the file. importState selects the error messages, the visible views and whether Back dismisses,
 * while the inherited state drives the shared layout. showDialog uses the static isDownloading
 * flag to refuse a new dialog while one is active.
 */
package app.fragments;

import app.util.FileUtils;
import app.util.UrlUtils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bet3.downloader.R;

import logging.Logger;
import download.DownloadLauncher;
import favorites.FavoritesIo;
import favorites.FavoritesManager;

import java.io.File;

public class UrlImportDialogFragment extends DownloadDialog {
    /**
     * Refines the inherited DownloadState. Import results are reported through importState, while
     * state still drives the parent's display.
     */
    protected enum ImportState {
        /**
         * ENTER_URL shows only the form; DOWNLOADING and IMPORTING keep Back from dismissing; the
         * ERROR values choose messages; DONE hides the open and delete buttons.
         */
        ENTER_URL, DOWNLOADING, ERROR_FILETYPE, ERROR_FILESIZE, ERROR_IMPORTING, IMPORTING, DONE
    }

    ImportState importState = ImportState.ENTER_URL;

    /**
     * Filled by the import callback and read by getSuccessMessage; both stay 0 until an import
     * finishes.
     */
    int successCount = 0;
    int duplicateCount = 0;

    @Override
    protected int getErrorMessage() {
        // An error raised during the download leaves importState at DOWNLOADING, so it falls
        // through to the parent's message.
        if (importState == ImportState.ERROR_FILESIZE) {
            return R.string.error_import_filesize;
        } else if (importState == ImportState.ERROR_FILETYPE) {
            return R.string.error_import_filetype;
        } else if (importState == ImportState.ERROR_IMPORTING) {
            return R.string.error_import_parsing;
        } else {
            return super.getErrorMessage();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_url_import;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The button lookups below use dialogView from the parent's dialog, so the super call
        // comes first.
        Dialog result = super.onCreateDialog(savedInstanceState);
        result.setTitle(R.string.dialog_url_import_title);

        dialogView.findViewById(R.id.btn_dialog_url_import_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dialogView.findViewById(R.id.btn_dialog_url_import_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText urlInput = dialogView.findViewById(R.id.urlText);
                String url = UrlUtils.normalizeUrl(urlInput.getText().toString(), true);
                if (UrlUtils.isValidUrl(url)) {
                    // Switching to DOWNLOADING and redrawing replaces the URL form with the
                    // download layout before the download begins.
                    setUrl(url);
                    importState = ImportState.DOWNLOADING;
                    updateDisplay();
                    DownloadLauncher.startDownload(getActivity(), url, UrlImportDialogFragment.this);
                } else {
                    Toast.makeText(getActivity(), R.string.toast_message_valid_url, Toast.LENGTH_SHORT).show();
                    urlInput.requestFocus();
                }
            }
        });

        // importState starts as ENTER_URL, so the dialog opens on the URL form.
        updateDisplay();
        return result;
    }

    public static String buildSuccessMessage(Context context, int successCount, int duplicateCount) {
        String message;
        // For example, 5 and 0 give the plain success text with "5", while 5 and 2 give the
        // duplicates text with "5" and "2"; a negative duplicate count is treated as none.
        if (duplicateCount <= 0) {
            message = String.format(context.getString(R.string.dialog_url_import_success), "" + successCount);
        } else {
            message = String.format(context.getString(R.string.dialog_url_import_success_duplicates), "" + successCount, "" + duplicateCount);
        }

        // When the favorites limit is reached, a note is appended after a blank line.
        if (FavoritesManager.getInstance().isLimitReached()) {
            message += "\n\n" + context.getString(R.string.dialog_favorites_import_reached_limit);
        }
        return message;
    }

    public static UrlImportDialogFragment showDialog(FragmentActivity activity) {
        Logger.log("New dialog requested");
        // A true flag means a download dialog is already active, so null is returned and nothing
        // is shown. The flag is set before show() so an immediate second call is refused.
        if (DownloadDialog.isDownloading) {
            Logger.log("Currently showing, ignoring new request");
            return null;
        }

        isDownloading = true;
        final UrlImportDialogFragment dialogFragment = new UrlImportDialogFragment();
        dialogFragment.show(activity.getSupportFragmentManager(), "UrlImportDialogFragment");
        return dialogFragment;
    }

    @Override
    protected boolean onBackKey() {
        // Back does not call dismiss() while downloading or importing. The parent's result is returned in
        // every state.
        if (importState != ImportState.DOWNLOADING && importState != ImportState.IMPORTING) {
            dismiss();
        }
        return super.onBackKey();
    }

    @Override
    protected String getSuccessMessage() {
        Logger.log("getting success message: " + successCount + ", " + duplicateCount);
        return buildSuccessMessage(getActivity(), successCount, duplicateCount);
    }

    @Override
    protected void setState(DownloadState newState) {
        // Repeated states are ignored. This makes the callback's later setState(COMPLETE) a no-op,
        // so the import is not started again.
        if (state == newState) {
            return;
        }

        if (newState == DownloadState.COMPLETE) {
            // state is set directly rather than through the parent, so the parent does not show
            // completion before the checks and the import. Because state now differs from ERROR,
            // the nested setState(ERROR) calls reach the parent.
            state = DownloadState.COMPLETE;

            final File file = downloadTask.getFile();
            // In both rejection branches the error is displayed first and the downloaded file is
            // deleted afterwards.
            if (!FileUtils.isTextFile(file)) {
                importState = ImportState.ERROR_FILETYPE;
                setState(DownloadState.ERROR);
                file.delete();
            } else if (file.length() > 1024 * 1024) { // 1 MB
                importState = ImportState.ERROR_FILESIZE;
                setState(DownloadState.ERROR);
                file.delete();
            } else {
                // do import here
                importState = ImportState.IMPORTING;
                // IMPORTING only changes the progress text, so the download layout stays in place
                // during the import.
                updateDisplay();
                FavoritesIo.importFavorites(downloadTask.getFile(), new FavoritesIo.ImportCallback() {
                    @Override
                    public void onImportFinished(boolean result, int successCount, int duplicateCount) {
                        Logger.log("file import finished: " + successCount + ", " + duplicateCount);
                        // importState is set before setState so getErrorMessage already sees
                        // ERROR_IMPORTING when the parent shows the error. On success, setState
                        // returns early because state is already COMPLETE, and the updateDisplay
                        // below draws the result.
                        importState = result ? ImportState.DONE : ImportState.ERROR_IMPORTING;
                        setState(result ? DownloadState.COMPLETE : DownloadState.ERROR);
                        UrlImportDialogFragment.this.successCount = successCount;
                        UrlImportDialogFragment.this.duplicateCount = duplicateCount;
                        updateDisplay();
                        // The file is deleted after the import whatever its outcome.
                        file.delete();
                    }
                });
                return;
            }
        } else {
            super.setState(newState);
        }
    }

    @Override
    protected void updateDisplay() {
        if (importState == ImportState.ENTER_URL) {
            Logger.log("updating display. State: enter URL");
            dialogView.findViewById(R.id.dialog_download_root).setVisibility(View.GONE);
            dialogView.findViewById(R.id.dialog_url_import_state_url_root).setVisibility(View.VISIBLE);
        } else if (importState == ImportState.IMPORTING) {
            downloadingText.setText(R.string.dialog_url_import_progress);
        } else if (importState == ImportState.DONE) {
            // DONE forces state to COMPLETE so the parent draws its completion view. The open and
            // delete buttons are hidden because the file is deleted after the import, and the done
            // button takes focus.
            state = DownloadState.COMPLETE;
            dialogView.findViewById(R.id.btn_dialog_download_open).setVisibility(View.GONE);
            dialogView.findViewById(R.id.btn_dialog_download_delete).setVisibility(View.GONE);
            super.updateDisplay();
            dialogView.findViewById(R.id.btn_dialog_download_done).requestFocus();
        } else {
            Logger.log("updating display, state determined from downloadfragment");
            dialogView.findViewById(R.id.dialog_download_root).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.dialog_url_import_state_url_root).setVisibility(View.GONE);
            super.updateDisplay();
        }
    }

    @Override
    public void onOpenRequested() {
        // An open request is reported as a file-type error.
        importState = ImportState.ERROR_FILETYPE;
        setState(DownloadState.ERROR);
        updateDisplay();
    }
}
