/*
 * Shows a modal dialog that follows one download from the registry through pending, running, done
 * or failed. It switches between three layout sections and moves focus to the matching button.
 * showDialog lets only one dialog run at a time through the static isDownloading flag, which
 * onDismiss clears. The download uuid travels through the fragment arguments into onCreate.
 * onCreateDialog then either attaches to the registry item through startDownload or shows the
 * initial state. Callbacks from the DownloadItem and the DownloadLauncher listener methods all go
 * through setState, which redraws through updateDisplay.
 */
package app.fragments;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.bet3.downloader.MainActivity;
import com.bet3.downloader.R;

import java.io.File;

import app.browser.BrowserLauncher;
import logging.Logger;
import settings.SettingsUtils;
import app.util.DeviceUtils;
import app.util.FileUtils;
import download.DownloadCallback;
import download.DownloadItem;
import download.DownloadRegistry;
import download.DownloadLauncher;

public class DownloadDialog extends AppCompatDialogFragment implements DownloadLauncher.DialogActionListener {

    /**
     * Shared by every instance. It is set only in showDialog and cleared only in onDismiss, so a
     * second showDialog call while a dialog is up is ignored.
     */
    public static boolean isDownloading = false;
    /**
     * INIT and DOWNLOADING both show the progress section. Only COMPLETE and ERROR let the back
     * key close the dialog.
     */
    protected enum DownloadState {
        INIT, DOWNLOADING, COMPLETE, ERROR
    }

    /**
     * Stays null until onCreateDialog inflates the layout. Until then, setState records the state
     * but draws nothing.
     */
    View dialogView;
    String url;
    String statusUuid;
    TextView downloadingText;
    ProgressBar progressBar;
    /**
     * Set only when the download succeeds. The open and delete buttons and the success message all
     * read it.
     */
    File downloadedFile;
    DownloadItem downloadTask;

    /**
     * Used only while downloadTask is null, so a launcher error can still be shown without a
     * registry item.
     */
    Integer errorCode = null;
    DownloadState state;

    static DownloadDialog create(String url, String statusUuid) {
        DownloadDialog fragment = new DownloadDialog();
        fragment.putArguments(url, statusUuid);
        return fragment;
    }

    /**
     * Returns null without showing anything when another dialog is already downloading.
     */
    public static DownloadDialog showDialog(androidx.fragment.app.FragmentActivity activity, String url, String statusUuid) {
        Logger.log("New dialog requested for " + url);

        if (isDownloading) {
            Logger.log("Currently downloading, ignoring new request");
            return null;
        }
        isDownloading = true;
        DownloadDialog fragment = create(url, statusUuid);
        fragment.putArguments(url, statusUuid);
        fragment.show(activity.getSupportFragmentManager(), "downloadDialog");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String defaultUrl = null;
        String statusUuid = null;
        if (getArguments() != null) {
            // A missing "url" key falls back to the default home URL resource. With no arguments
            // at all, both fields stay null.
            defaultUrl = getArguments().getString("url", getString(R.string.home_url_default));
            statusUuid = getArguments().getString("downloadStatusUuid");
        }

        this.url = defaultUrl;
        this.statusUuid = statusUuid;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        isDownloading = false;
    }

    /**
     * Called only from updateDisplay's DOWNLOADING branch after downloadTask has been checked
     * non-null.
     */
    private void updateProgress() {
        progressBar.setProgress(downloadTask.getProgress());
        downloadingText.setText(String.format(getString(R.string.home_progress_title), downloadTask.getProgressText()));
    }

    /**
     * Maps the item's status onto a dialog state. Pending becomes INIT, running becomes
     * DOWNLOADING, successful becomes COMPLETE, and failed or -1 becomes ERROR. Any other status,
     * such as DownloadManager.STATUS_PAUSED, returns and leaves the current state unchanged.
     */
    private void updateStateFromTask() {
        if (downloadTask == null) {
            return;
        }
        int status = downloadTask.getStatus();
        DownloadState newState;
        switch (status) {
            case -1:
                newState = DownloadState.ERROR;
                break;
            case DownloadManager.STATUS_PENDING:
                newState = DownloadState.INIT;
                break;
            case DownloadManager.STATUS_RUNNING:
                newState = DownloadState.DOWNLOADING;
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                // The file is captured before setState, because updateDisplay's COMPLETE branch
                // reads it for the message and the button label.
                downloadedFile = downloadTask.getFile();
                newState = DownloadState.COMPLETE;
                break;
            case DownloadManager.STATUS_FAILED:
                newState = DownloadState.ERROR;
                break;
            default:
                return;
        }
        setState(newState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // override back behavior
        requireDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    return onBackKey();
                }
                return false;
            }
        });

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with no parent, because the AlertDialog built below supplies the container
        // through setView.
        dialogView = inflater.inflate(getLayoutResId(), null);

        dialogView.findViewById(R.id.btn_dialog_download_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dialogView.findViewById(R.id.btn_dialog_download_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed only after a confirmed, successful delete. If the delete
                // fails, a toast appears and the dialog stays open.
                FileUtils.confirmDelete(downloadedFile, getActivity(), new FileUtils.FileDeleteListener() {
                    @Override
                    public void onDeleted() {
                        dismiss();
                    }

                    @Override
                    public void onDeleteFailed() {
                        Toast.makeText(getActivity(), R.string.error_file_delete_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        dialogView.findViewById(R.id.btn_dialog_download_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtils.openFile(getActivity(), downloadedFile);
            }
        });
        dialogView.findViewById(R.id.btn_dialog_download_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // downloadTask is still null when no uuid has been attached yet. The dialog closes
                // either way.
                if (downloadTask != null) {
                    downloadTask.cancel(getActivity());
                } else {
                    Logger.log("Cancel failed because download status is null");
                }
                dismiss();
            }
        });

        dialogView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // These views must be bound before startDownload below, because its state sync redraws
        // through updateDisplay.
        downloadingText = dialogView.findViewById(R.id.downloadingText);
        progressBar = dialogView.findViewById(R.id.progressBar);

        // With cancel and outside-touch disabled, only the buttons and onBackKey can close the
        // dialog.
        Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.dialog_download_title)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        dialog.setCanceledOnTouchOutside(false);

        Logger.log("Creating new DownloadDialog, status uuid " + statusUuid);
        if (statusUuid != null) {
            startDownload(statusUuid);
        } else {
            // A state set earlier, for example by onErrorCode before the view existed, is kept and
            // now drawn.
            if (state == null) {
                state = DownloadState.INIT;
            }
            updateDisplay();
        }

        return dialog;
    }

    @Override
    public void onUrlSelected(String statusUuid) {
        startDownload(statusUuid);
    }

    /**
     * Picks the message in this order: the task's own error, then a stored launcher error code
     * mapped with 0L, then the generic unknown-error text.
     */
    protected int getErrorMessage() {
        if (downloadTask == null) {
            if (errorCode != null ) {
                return DownloadItem.getErrorResId(errorCode, 0L, getActivity());
            }
            return R.string.error_download_unknown;
        }
        return downloadTask.getErrorMessage(getActivity());
    }

    protected int getLayoutResId() {
        return R.layout.dialog_download;
    }

    protected boolean onBackKey() {
        // disable default behavior, only close manually when download is complete or error
        if (state == DownloadState.COMPLETE || state == DownloadState.ERROR) {
            dismiss();
        }
        // Always returns true, so the Back press is consumed even while the dialog stays open.
        return true;
    }

    protected String getSuccessMessage() {
        return String.format(getString(R.string.home_download_success_message),
                FileUtils.getDisplayPath(downloadedFile));
    }

    /**
     * The keys written here must match the ones onCreate reads back.
     */
    public void putArguments(String urlString, String statusUuid) {
        Bundle args = new Bundle();
        args.putString("url", urlString);
        args.putString("downloadStatusUuid", statusUuid);
        setArguments(args);
    }

    /**
     * Binds the dialog to the registry item for the uuid and installs a callback on it. It then
     * syncs once from the item's current status, so a download that is already finished or failed
     * shows right away.
     */
    public void startDownload(String statusUuid) {
        this.statusUuid = statusUuid;
        // watch for changes
        downloadTask = DownloadRegistry.getInstance().getDownload(statusUuid);
        downloadTask.setCallback(new DownloadCallback() {
            // Kept per callback. A redraw happens only when progress rises: 40 then 40 skips, 40
            // then 45 redraws. The first DOWNLOADING transition redraws through setState anyway.
            int lastProgress = 0;

            @Override
            public void onProgress(DownloadItem item) {
                setState(DownloadState.DOWNLOADING);
                if (item.getProgress() > lastProgress) {
                    updateDisplay();
                }
                lastProgress = item.getProgress();
            }

            @Override
            public void onFinished(DownloadItem item) {
                // The callback can outlive the fragment; after detach there is nothing left to
                // update.
                if (getActivity() == null) return;

                downloadedFile = item.getFile();
                setState(DownloadState.COMPLETE);

                Logger.log("IN onCompete and downloadSuccessful==true");

                // An APK is handed to the installer at once, but only when the settings allow
                // package installs. Other files wait for the Open button.
                if (FileUtils.isExtensionMatch(downloadedFile.getName(), "apk") && SettingsUtils.canInstallPackages(getActivity())) {
                    // if we're supposed to be able to install APKs, immediately call launcher intent
                    FileUtils.tryOpenFile(getActivity(), downloadedFile, false);
                }
            }

            @Override
            public void onError(DownloadItem item) {
                Logger.log("Error downloading");
                setState(DownloadState.ERROR);
            }
        });

        updateStateFromTask();
    }

    protected void setState(DownloadState newState) {
        // Repeated identical states, such as a stream of onProgress calls, skip both the redraw
        // and the focus change.
        if (state == newState) return;
        Logger.log("Setting state: " + newState);
        state = newState;
        updateDisplay();

        // updateDisplay has already checked for the view itself. This check only protects the
        // focus lookup.
        if (dialogView == null) {
            return;
        }

        View focusView = null;
        switch (state) {
            case INIT: case DOWNLOADING:
                focusView = dialogView.findViewById(R.id.btn_dialog_download_cancel);
                break;
            case COMPLETE:
                focusView = dialogView.findViewById(R.id.btn_dialog_download_open);
                break;
            case ERROR:
                focusView = dialogView.findViewById(R.id.btn_close);
            break;
        }
        if (focusView != null) {
            focusView.requestFocus();
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void onErrorCode(int errorCode) {
        // Once a task and view exist, the task's status decides the state and the passed code is
        // ignored. Otherwise the code is stored for getErrorMessage and ERROR is shown.
        if (downloadTask != null && dialogView != null) {
            updateStateFromTask();
        } else {
            this.errorCode = errorCode;
            setState(DownloadState.ERROR);
        }
    }

    protected void updateDisplay() {
        // The activity is needed for string resources and the device checks below.
        if (dialogView == null || getActivity() == null) {
            Logger.log("Not updating display, no activity or root rootView");
            return;
        }

        TextView errorText = dialogView.findViewById(R.id.errorText);
        TextView successText = dialogView.findViewById(R.id.successText);
        TextView sourcesText = dialogView.findViewById(R.id.sourcesText);

        switch (state) {
            case INIT:
                dialogView.findViewById(R.id.dialog_download_state_downloading_root).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.dialog_download_state_complete_root).setVisibility(View.GONE);
                dialogView.findViewById(R.id.dialog_download_state_error_root).setVisibility(View.GONE);
                break;

            case DOWNLOADING:
                dialogView.findViewById(R.id.dialog_download_state_downloading_root).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.dialog_download_state_complete_root).setVisibility(View.GONE);
                dialogView.findViewById(R.id.dialog_download_state_error_root).setVisibility(View.GONE);

                // INVISIBLE keeps the success text's space in the layout, while the sources hint
                // is removed entirely.
                successText.setVisibility(View.INVISIBLE);
                sourcesText.setVisibility(View.GONE);
                downloadingText.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.VISIBLE);
                // With no task to read from, the bar spins indeterminately at 0 instead of showing
                // a percentage.
                if (downloadTask != null) {
                    progressBar.setIndeterminate(false);
                    updateProgress();
                } else {
                    progressBar.setProgress(0);
                    progressBar.setIndeterminate(true);
                }
                break;

            case COMPLETE:
                dialogView.findViewById(R.id.dialog_download_state_downloading_root).setVisibility(View.GONE);
                dialogView.findViewById(R.id.dialog_download_state_complete_root).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.dialog_download_state_error_root).setVisibility(View.GONE);

                successText.setText(getSuccessMessage());
                successText.setVisibility(View.VISIBLE);

                Button openButton = dialogView.findViewById(R.id.btn_dialog_download_open);

                // For an APK, the button is relabelled "install", and the unknown-sources hint is
                // shown only when that setting is off.
                String ext = FileUtils.getFileExtension(downloadedFile);
                if (ext != null && ext.equalsIgnoreCase("apk")) {
                    openButton.setText(R.string.dialog_download_install);
                    sourcesText.setText(DeviceUtils.getUnknownSourcesHint(getActivity()));
                    if (!FileUtils.isUnknownSourcesEnabled(getActivity())) {
                        sourcesText.setVisibility(View.VISIBLE);
                    }
                } else {
                    openButton.setText(R.string.dialog_download_open);
                }
                break;

            case ERROR:
                dialogView.findViewById(R.id.dialog_download_state_downloading_root).setVisibility(View.GONE);
                dialogView.findViewById(R.id.dialog_download_state_complete_root).setVisibility(View.GONE);
                dialogView.findViewById(R.id.dialog_download_state_error_root).setVisibility(View.VISIBLE);

                // getErrorMessage returns a string resource id, which setText resolves.
                errorText.setText(getErrorMessage());
                break;
        }
    }

    @Override
    public void onOpenRequested() {
        if (getActivity() == null) return;

        // On Android TV without the browser plugin, the URL always loads inside the app. Elsewhere
        // the settings choose between the app and an external browser. Every branch dismisses, and
        // getActivity must be a MainActivity.
        if (DeviceUtils.isAndroidTv(getActivity()) && !DeviceUtils.isBrowserPluginInstalled()) {
            ((MainActivity) getActivity()).loadUrl(url);
            dismiss();
            return;
        }

        if (SettingsUtils.canOpenInApp(getActivity())) {
            ((MainActivity) getActivity()).loadUrl(url);

        } else {
            // launch a new web browser
            new BrowserLauncher(getActivity(), url).launch();
        }
        dismiss();
    }
}
