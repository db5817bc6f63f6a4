/*
 * Provides the home screen where a user types a URL and starts a download. Three inputs lead to
 * submitUrl: the hardware Enter key, the keyboard's action button, and the download button once
 * storage permission passes. submitUrl normalizes and validates the text, opens a DownloadDialog,
 * and hands that dialog to DownloadLauncher. setUrl may be called before the view exists, so the
 * URL is parked in pendingUrl until onCreateView applies it. After the view is created, a
 * monetization child fragment is chosen by AdTypeResolver.
 */
package app.fragments;

import app.util.DisplayUtils;
import app.util.StoragePermissionUtils;
import app.util.UrlUtils;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bet3.downloader.R;

import logging.Logger;
import monetization.AdTypeResolver;
import app.base.BaseFragment;
import download.DownloadLauncher;
import ads.BannerAdFragment;
import ads.NativeAdFragment;

public class HomeFragment extends BaseFragment {

    /**
     * Null until onCreateView inflates the layout, which is why setUrl checks it before use.
     */
    EditText urlInput;
    /**
     * Holds a URL from setUrl that arrived before the view existed; onCreateView applies it once
     * and then clears it.
     */
    String pendingUrl;

    /**
     * An invalid URL opens no dialog; focus returns to the input so the user can correct it.
     */
    private void submitUrl() {
        String url = UrlUtils.normalizeUrl(urlInput.getText().toString(), true);
        if (UrlUtils.isValidUrl(url)) {
            DownloadDialog dialogFragment = DownloadDialog.showDialog(getActivity(), url, null);
            // The download starts only when showDialog returned a dialog, so a null result starts
            // nothing; the dialog is passed so it receives the download's progress.
            if (dialogFragment != null) {
                DownloadLauncher.startDownload(getActivity(), url, dialogFragment);
            }
        } else {
            urlInput.requestFocus();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_home, container, false);

        final Button downloadButton = result.findViewById(R.id.downloadButton);
        urlInput = result.findViewById(R.id.urlText);

        urlInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of Enter submits, so the ACTION_UP of the same press does
                // not submit a second time; returning true consumes the key.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    Logger.log("Enter!");
                    submitUrl();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // The keyboard's action button is tied to IME_ACTION_NEXT, which the listener below treats
        // as a submit.
        urlInput.setImeActionLabel(getString(R.string.home_keyboard_label_enter), EditorInfo.IME_ACTION_NEXT);
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Logger.log("ImeAction! " + actionId);
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    submitUrl();
                    DisplayUtils.hideKeyboard(getActivity());
                }
                // Returning false leaves the action to the default handling as well.
                return false;
            }
        });

        urlInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayUtils.hideKeyboard(getActivity());
                // A true return submits at once; otherwise submission is left to the callback,
                // where onGranted submits and onDenied shows a toast.
                if (StoragePermissionUtils.requestStoragePermissionWithCallback(getActivity(), new StoragePermissionUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        submitUrl();
                    }

                    @Override
                    public void onDenied() {
                        Toast.makeText(getActivity(), R.string.toast_downloadbutton_storage_permission_required, Toast.LENGTH_SHORT).show();
                    }
                })) {
                    submitUrl();
                }
            }
        });

        // Applies a URL given to setUrl before the view existed, then clears it so a later view
        // recreation does not reapply it.
        if (pendingUrl != null) {
            urlInput.setText(pendingUrl);
            pendingUrl = null;
        }

        // Initial focus goes to the button rather than the text field.
        downloadButton.requestFocus();

        return result;
    }

    /**
     * Writes straight into the field when the view exists; otherwise the URL waits in pendingUrl
     * for onCreateView.
     */
    public void setUrl(String url) {
        if (urlInput != null) {
            urlInput.setText(url);
        } else {
            pendingUrl = url;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Banner ads use the banner container, while native ads and donations share the native
        // container; any other resolved value adds no child fragment.
        switch (AdTypeResolver.resolve(requireContext())) {
            case AD_BANNER:
                getChildFragmentManager().beginTransaction().replace(R.id.fl_container_monetization_banner, new BannerAdFragment()).commit();
                break;
            case AD_NATIVE:
                getChildFragmentManager().beginTransaction().replace(R.id.fl_container_monetization_native, new NativeAdFragment()).commit();
                break;
            case DONATIONS:
                getChildFragmentManager().beginTransaction().replace(R.id.fl_container_monetization_native, new DonationsFragment()).commit();
                break;
        }
    }
}
