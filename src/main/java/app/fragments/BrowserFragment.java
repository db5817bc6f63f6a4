/*
 * Runs an in-app web browser driven by key events: a CursorWebview that moves an on-screen cursor,
 * plus a top bar with a URL field and go, back, forward and help buttons. Every load requested
 * here passes through loadUrl, which normalizes the address. The URL field, links caught by the
 * CursorWebview client and favorites picked in BrowserMenu all end there. currentUrl holds the
 * address to show, and it is loaded once the view exists, so setCurrentUrl can be called before
 * onCreateView. Focus moves between the cursor overlay and the top bar by toggling the bar's
 * descendant focusability and the host MainActivity's focus. Fullscreen hides the bar, clears
 * padding through PaddingSaver and is undone in onPause.
 */
package app.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseFragment;
import data.Favorite;
import settings.SettingsUtils;
import dialogs.DialogBuilder;
import editor.FavoriteEditor;
import favorites.FavoritesManager;
import logging.Logger;
import app.menu.BrowserMenu;
import app.util.DeviceUtils;
import app.util.DisplayUtils;
import app.util.PaddingSaver;
import app.util.UrlUtils;
import com.bet3.downloader.MainActivity;
import com.bet3.downloader.R;
import com.bet3.downloader.ui.components.CursorOverlay;
import com.bet3.downloader.ui.components.CursorWebview;

public class BrowserFragment extends BaseFragment implements MainActivity.KeyHandler {
    CursorWebview cursorWebView;
    EditText urlField;
    View rootView;
    /**
     * Start address, loaded by onCreateView unless setCurrentUrl replaced it first.
     */
    String currentUrl = "https://start.example?a=" + "google".charAt(0) + "&vc=52";
    /**
     * Base zoom captured when the view is built. onPageFinished puts pages back to it unless they
     * get the fixed zoom.
     */
    float initialScale = 1f;
    boolean fullscreen = false;
    /**
     * Keeps the fragment view's padding from entering fullscreen so leaving can restore it.
     */
    PaddingSaver fullscreenHelper = new PaddingSaver();

    private void showHelpDialog() {
        // Chooses the instructions image by device type before building the dialog.
        int instructionsImage = DeviceUtils.isAmazonTv(getAppContext()) ? R.drawable.browser_instructions_amazon : R.drawable.browser_instructions;
        DialogBuilder.create(getHostActivity(), R.string.browser_dialog_help_title, instructionsImage).show();
    }


    private void loadUrlFromField() {
        // currentUrl keeps the raw typed text. Only the WebView receives the normalized form.
        currentUrl = urlField.getText().toString();
        loadUrl(currentUrl);
    }

    private void loadUrl(String url) {
        Logger.debug("Loading url " + url);
        // currentUrl is not changed here, so links loaded through this path leave it as it was
        // until syncUrlField runs.
        final String normalized = UrlUtils.normalizeUrl(url, true);
        cursorWebView.getWebView().loadUrl(normalized);
    }

    private void showMenuDialog() {
        BrowserMenu menu = new BrowserMenu(getHostActivity(), new BrowserMenu.BrowserMenuListener() {
            @Override
            public void onAddFavorite() {

                // Capacity is checked before the Favorite is built, so a full list only shows a
                // toast.
                if (FavoritesManager.getInstance().isFull()) {
                    Toast.makeText(getHostActivity(), R.string.toast_maximum_favorites_reached, Toast.LENGTH_LONG).show();
                } else {
                    String title = cursorWebView.getWebView().getTitle();
                    // A null page title becomes an empty string, and the URL is whatever the
                    // WebView shows now.
                    final Favorite favorite = new Favorite(title == null ? "" : title, cursorWebView.getWebView().getUrl());
                        FavoriteEditor.show(getHostActivity(), favorite, false, new FavoriteEditor.SavedListener() {
                            @Override
                            public void onSaved() {
                                Toast.makeText(getHostActivity(), R.string.browser_favorite_saved_toast, Toast.LENGTH_SHORT).show();
                            }
                        });

                }

            }

            @Override
            public void onZoomOut() {
                cursorWebView.getWebView().zoomOut();
            }

            @Override
            public void onZoomIn() {
                cursorWebView.getWebView().zoomIn();
            }

            @Override
            public void onToggleFullscreen() {
                toggleFullscreen();
            }

            @Override
            public void onToggleJavascript() {
                // Flips the live setting, then reloads so the current page runs under it.
                boolean newState = !cursorWebView.getWebView().getSettings().getJavaScriptEnabled();
                cursorWebView.getWebView().getSettings().setJavaScriptEnabled(newState);
                cursorWebView.getWebView().reload();

                SettingsUtils.setJavaScript(getHostActivity(), newState); // preserve the setting
            }

            @Override
            public void onFavoriteSelected(Favorite favorite) {
                // A null selection is ignored. Otherwise setCurrentUrl records the URL and loads
                // it if the view is built.
                if (favorite != null) {
                    setCurrentUrl(favorite.getUrl());
                }
            }

            @Override
            public void onHelp() {
                showHelpDialog();
            }
        });
        menu.show();
    }

    private void toggleFullscreen() {
        // The host is switched first. If the fragment has no view, only the flag and the host
        // change.
        fullscreen = !fullscreen;
        ((MainActivity) getHostActivity()).setFullscreen(fullscreen);

        if (getFragmentView() != null) {
            View bar = rootView.findViewById(R.id.layout_browser_top);
            if (fullscreen) {
                // The padding must be saved before it is cleared, so restorePadding can put it
                // back when fullscreen ends.
                fullscreenHelper.savePadding(getFragmentView());
                rootView.setPadding(0, 0, 0, 0);

                // A layout without the top bar is tolerated in both directions.
                if (bar != null) bar.setVisibility(View.GONE);
            } else {
                fullscreenHelper.restorePadding(getFragmentView());

                if (bar != null) bar.setVisibility(View.VISIBLE);
            }
        }
    }

    private void syncUrlField() {
        // Copies the WebView's own URL back into currentUrl and the field, for example after back
        // or forward navigation.
        currentUrl = cursorWebView.getWebView().getUrl();
        urlField.setText(currentUrl);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("OnCreateView");

        rootView = inflater.inflate(R.layout.fragment_browser, container, false);
        cursorWebView = rootView.findViewById(R.id.cursorwebview);
        cursorWebView.setActivity(getHostActivity());
        // Read right after inflation, before any page loads.
        initialScale = cursorWebView.getWebView().getScale();

        final ViewGroup topBar = rootView.findViewById(R.id.layout_browser_top);

        cursorWebView.setClient(new CursorWebview.ClientListener() {
            @Override
            public boolean onOverrideUrl(String url) {
                // Links pass through loadUrl, so they are normalized like typed addresses.
                loadUrl(url);
                // Returning true stops the WebView from loading the url itself, so every link goes
                // through loadUrl and is normalized.
                return true;
            }

            @Override
            public void onFocusLock() {
                // The overlay has taken focus. Host focus is disabled and the top bar blocks its
                // children, so d-pad keys reach the overlay instead of the bar's buttons.
                Logger.debug("Locking focus to overlay");

                ((MainActivity) getHostActivity()).setFocusEnabled(false);
                topBar.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }


                @Override
                public void onDirection(CursorOverlay.Direction dir) { // navigate up to access the URL field
                    // Up and left hand focus out of the overlay unless in fullscreen, where the
                    // bar is hidden, or when dir.isAtEdge() is true. Up re-enables host focus and
                    // focuses the URL field. Left opens the bar to focus again and lets the host
                    // take it. Other directions do nothing.
                    switch (dir) {
                        case UP:
                            if (fullscreen) break;
                            if (!dir.isAtEdge()) {
                                Logger.debug("Releasing focus up");
                                ((MainActivity) getHostActivity()).setFocusEnabled(true);
                                topBar.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                                urlField.requestFocus(View.FOCUS_UP);
                            }
                            break;
                        case LEFT:
                            if (fullscreen) break;
                            if (!dir.isAtEdge()) {
                                Logger.debug("Releasing focus left");
                                topBar.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                                ((MainActivity) getHostActivity()).releaseFocus();
                            }
                            break;
                    }
                }

            @Override
            public boolean onKey(int keyCode) {
                // Menu opens the menu and is consumed. Play/pause and back only resync the URL
                // field and return false, so the key is still handled elsewhere. Escape releases
                // focus the way the left direction does.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MENU:
                        showMenuDialog();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        syncUrlField();
                        return false;
                    case KeyEvent.KEYCODE_BACK:
                        syncUrlField();
                        return false;
                    case KeyEvent.KEYCODE_ESCAPE:
                        topBar.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                        ((MainActivity) getHostActivity()).releaseFocus();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onPointer(float x, float y) {
                showMenuDialog();
            }

            @Override
            public void onPageStarted(String url, Bitmap favicon) {
                // The field shows each page's URL as soon as it starts, so it follows links
                // clicked with the cursor.
                urlField.setText(url);
            }

            @Override
            public void onPageFinished(String url) {
                if (url != null) {
                    String host = UrlUtils.getHost(url);
                    // Pages whose host begins with the prefix tested here get a fixed initial
                    // scale of 170 percent, matching a scale of 1.7. Every other page is reset to
                    // initialScale times 100, so a base scale of 1.5 gives setInitialScale(150).
                    // The scale comparison skips the call when the page already has that zoom.
                    if (host.startsWith("kodi.tv") && cursorWebView.getWebView().getScale() != 1.7f) { // set up page zoom
                        Logger.debug("Kodi page detected");
                        cursorWebView.getWebView().setInitialScale(170);
                    } else {
                        if (cursorWebView.getWebView().getScale() != initialScale) {
                            cursorWebView.getWebView().setInitialScale((int) (initialScale * 100f));
                        }
                    }
                }
            }

            // Load errors are ignored here, and no error view is shown.
            @Override
            public void onReceivedError(WebResourceRequest request, WebResourceError error) {
            }
        });

        urlField = rootView.findViewById(R.id.urlText);
        urlField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only ACTION_DOWN loads, so one Enter press loads once rather than again on
                // release.
                if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    Logger.debug("Enter!");
                    loadUrlFromField();
                    return true;
                }
                return false;
            }
        });

        // The keyboard's action key gets the app's label and sends IME_ACTION_NEXT, which the
        // listener below treats as submit.
        urlField.setImeActionLabel(getStringById(R.string.browser_keyboard_label_enter), EditorInfo.IME_ACTION_NEXT);
        urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Logger.debug("ImeAction! " + actionId);
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    loadUrlFromField();
                    DisplayUtils.hideKeyboard(getHostActivity());
                }
                // Returning false leaves the default action handling in place after the load.
                return false;
            }
        });

        // Loads the default or the earlier stored URL. currentUrl is null here only if
        // setCurrentUrl(null) ran before the view was built.
        if (currentUrl != null) {
            Logger.debug("Initially loading url " + currentUrl);
            loadUrl(currentUrl);
        }
        rootView.findViewById(R.id.button_browserfragment_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUrlFromField();
                DisplayUtils.hideKeyboard(getHostActivity());
            }
        });

        View backButton = rootView.findViewById(R.id.button_browserfragment_back);
        // Back and forward buttons are optional in the layout. Each navigation is followed by
        // syncUrlField so the field and currentUrl follow the WebView.
        if (backButton != null) backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cursorWebView.getWebView().goBack();
                syncUrlField();
            }
        });

        View forwardButton = rootView.findViewById(R.id.button_browserfragment_forward);
        if (forwardButton != null) forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cursorWebView.getWebView().goForward();
                syncUrlField();
            }
        });

        View helpButton = rootView.findViewById(R.id.button_browserfragment_help);
        if (helpButton != null) helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help button opens the full menu, which offers help as one entry.
                showMenuDialog();
            }
        });

        return rootView;
    }


    @Override
    public void onPause() {
        // Fullscreen is left before pausing, so the host and padding are restored when the
        // fragment goes away.
        if (fullscreen) toggleFullscreen();
        super.onPause();
    }

    @Override
    public boolean onKeyPress(int keyCode) {
        // Menu pressed outside the overlay also opens the menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenuDialog();
            return true;
        }
        return super.onKeyPress(keyCode);
    }

    public void setCurrentUrl(String url) {
        // Loads only once the view is built. Before that the URL is just stored, and onCreateView
        // loads it.
        if (url != null && cursorWebView != null && urlField != null) loadUrl(url);
        this.currentUrl = url;
    }

    @Override
    public boolean onKeyEvent(KeyEvent keyEvent) {
        // Every key event passed in by MainActivity goes to the cursor view, and its answer
        // decides whether the event is consumed.
        return cursorWebView.handleKeyEvent(keyEvent);
    }

    @Override
    public boolean onBackPressed() {
        Logger.error("onBackPressed");
        // Back always navigates the WebView back and reports the press as handled, so this
        // fragment never passes a back press to the host.
        cursorWebView.getWebView().goBack();
        return true;
    }
}
