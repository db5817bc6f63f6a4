/*
 * Shows one web page, chosen through fragment arguments, in a WebView with a progress spinner, an
 * error panel with a retry button, and d-pad and media key handling. newArguments builds the
 * Bundle that onCreate reads into url and javaScriptEnabled, so onCreate must run before
 * onCreateView starts the load. AboutWebViewClient and its RetryClickListener share the fragment's
 * loadFailed flag. An error sets it and shows the error panel, onPageFinished reveals the page
 * only while it is false, and retry clears it before loading the same url again.
 */
package app.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.base.BaseFragment;
import logging.Logger;
import com.bet3.downloader.MainActivity;
import com.bet3.downloader.R;

public class AboutFragment extends BaseFragment {
    protected WebView webView;
    protected String url;
    /**
     * Set by AboutWebViewClient.onReceivedError and cleared for each new view and by retry.
     * onPageFinished can still fire after a failed load, and this flag keeps it from showing the
     * blank page over the error panel.
     */
    boolean loadFailed = false;
    protected boolean javaScriptEnabled = false;

    /**
     * The keys "javascript" and "url" must match the ones onCreate reads back.
     */
    public static Bundle newArguments(String url, boolean javaScriptEnabled) {
        Bundle b = new Bundle();
        b.putBoolean("javascript", javaScriptEnabled);
        b.putString("url", url);
        return b;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_webview, container, false);

        // Reset here because the fragment instance, and this flag with it, can outlive a destroyed
        // view. A stale true would keep a later successful load hidden.
        loadFailed = false;
        Logger.debug("Loading about url " + url);

        view.findViewById(R.id.about_progressBar).setVisibility(View.VISIBLE);
        view.findViewById(R.id.about_layout_error).setVisibility(View.GONE);
        webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(javaScriptEnabled);

        // INVISIBLE rather than GONE keeps the WebView laid out while it loads, and the spinner
        // shows instead of a half-loaded page.
        webView.setVisibility(View.INVISIBLE);
        webView.loadUrl(url);

        View errorView = view.findViewById(R.id.about_layout_error);
        View progressBar =  view.findViewById(R.id.about_progressBar);

        // The client gets the error panel and spinner directly, so later callbacks can toggle them
        // without looking them up again.
        webView.setWebViewClient(new AboutWebViewClient(this, errorView, progressBar));

        // Focusable so the root view can receive key events and take the focus that onPageFinished
        // requests after a good load.
        view.setFocusable(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Logger.debug("OnKey "+keyCode);
                // Up and down scroll 50 pixels per press, only on ACTION_DOWN and only while the
                // page can still move that way. Both the down and up events are consumed, so
                // neither moves focus elsewhere.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (webView.canScrollVertically(1))
                            webView.scrollBy(0,50);
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {

                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (webView.canScrollVertically(-1))
                            webView.scrollBy(0,-50);
                    }
                    return true;
                }
                // Rewind or page up and fast-forward or page down move half a page at a time.
                // Passing false means the page does not jump to the top or bottom.
                if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        webView.pageUp(false);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        webView.pageDown(false);
                    }
                    return true;
                }
                // Left hands focus back to the host. The cast requires the host to be a
                // MainActivity.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        ((MainActivity) getHostActivity()).releaseFocus();
                    }
                    return true;
                }
                // Other keys are not consumed and go on to normal handling.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads what newArguments wrote. getBoolean yields false when the key is absent.
        url = getArguments().getString("url");
        javaScriptEnabled = getArguments().getBoolean("javascript");
    }

    @Override
    public boolean onKeyPress(int keyCode) {
        // Only logs the key, then leaves the decision to BaseFragment.
        Logger.debug("Fragment KeyPress "+keyCode);
        return super.onKeyPress(keyCode);
    }

    /**
     * Holds the fragment and the two views it toggles, and reads and writes fragment.loadFailed
     * and fragment.webView directly.
     */
    static class AboutWebViewClient extends WebViewClient {
        final AboutFragment fragment;
        final View errorLayout;
        final View progressBar;

        AboutWebViewClient(AboutFragment fragment, View errorLayout, View progressBar) {
            this.fragment = fragment;
            this.errorLayout = errorLayout;
            this.progressBar = progressBar;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.debug("Finished loading about url");
            // After an error this callback leaves the error panel up. Only a clean load shows the
            // page, hides the spinner and moves focus to the fragment view so its key listener
            // gets d-pad keys.
            if (!fragment.loadFailed) {
                errorLayout.setVisibility(View.GONE);
                fragment.webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                if (fragment.getFragmentView() != null)
                    fragment.getFragmentView().requestFocus();
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Logger.debug("Error loading about url");
            fragment.loadFailed = true;
            // The flag is set either way, but views are toggled only while the fragment still has
            // a view.
            if (fragment.getFragmentView() != null) {
                errorLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                fragment.webView.setVisibility(View.INVISIBLE);
                // A new retry listener is attached on each error, bound to this client.
                errorLayout.findViewById(R.id.btn_about_retry).setOnClickListener(new RetryClickListener(this));
            }
            super.onReceivedError(view, request, error);
        }


        static class RetryClickListener implements View.OnClickListener {
            final AboutWebViewClient client;

            RetryClickListener(AboutWebViewClient client) {
                this.client = client;
            }

            @Override
            public void onClick(View view) {
                Logger.debug("Retry button pressed");
                // Clears the flag first so the onPageFinished of this reload may reveal the page.
                // The WebView stays invisible until then.
                client.fragment.loadFailed = false;
                client.errorLayout.setVisibility(View.GONE);
                client.progressBar.setVisibility(View.VISIBLE);
                client.fragment.webView.loadUrl(client.fragment.url);
            }
        }

    }
}
