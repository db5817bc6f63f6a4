/*
 * Stacks a WebView and a CursorOverlay in one frame and steers the page with the D-pad. The owner
 * forwards keys to handleKeyEvent, which moves the cursor, scrolls at the border or taps at the
 * cursor, and passes other key downs to the ClientListener. setActivity wires up page callbacks
 * and downloads. Every listener call is skipped while no listener is set.
 */
package com.bet3.downloader.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import app.util.TapListener;
import download.DownloadWebViewClient;
import download.WebDownloadListener;
import settings.SettingsUtils;

/**
 * A WebView driven by a D-pad cursor drawn over it. The view takes focus itself and turns key
 * events into cursor moves, scrolls and clicks.
 */
public class CursorWebview extends FrameLayout {

    /**
     * Receives page events and the key and pointer input the cursor does not handle itself.
     */
    public interface ClientListener {
        boolean onOverrideUrl(String url);
        void onFocusLock();
        void onDirection(CursorOverlay.Direction dir);
        boolean onKey(int keyCode);
        void onPointer(float x, float y);
        void onPageStarted(String url, Bitmap favicon);
        void onPageFinished(String url);
        void onReceivedError(WebResourceRequest request, WebResourceError error);
    }

    private WebView webView;
    private CursorOverlay overlay;
    private ClientListener listener;

    public CursorWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        overlay = new CursorOverlay(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added second, so it draws above the page and receives touches first; both fill the
        // frame, so cursor coordinates are WebView coordinates.
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // This view takes D-pad focus, not the WebView.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Screen taps land on the overlay, which lies over the WebView; the listener gets them in
        // overlay coordinates.
        overlay.setOnTouchListener(new TapListener(context) {
            @Override
            public void onTap(float x, float y) {
                if (listener != null) listener.onPointer(x, y);
            }
        });
    }

    /**
     * May be set before or after setActivity, since every callback reads the field when it fires.
     */
    public void setClient(ClientListener listener) {
        this.listener = listener;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Joins the WebView to the download handling and applies the saved JavaScript setting.
     */
    public void setActivity(FragmentActivity activity) {
        // Page events reach the listener only through this client, so without setActivity it hears
        // no onPageStarted, onPageFinished or onReceivedError.
        webView.setWebViewClient(new DownloadWebViewClient(webView, activity) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (listener != null) listener.onPageStarted(url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (listener != null) listener.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (listener != null) listener.onReceivedError(request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True here means blocked or taken over by DownloadWebViewClient.
                if (super.shouldOverrideUrlLoading(view, url)) return true;
                // With no listener the answer is false and the WebView loads the URL itself.
                return listener != null && listener.onOverrideUrl(url);
            }
        });
        webView.setDownloadListener(new WebDownloadListener(activity));
        // Read once here; a later change to the setting takes effect only on the next setActivity.
        webView.getSettings().setJavaScriptEnabled(SettingsUtils.isJavascriptEnabled(activity));
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Focus gained by D-pad or by touch triggers onFocusLock; losing focus is not reported.
        if (gainFocus && listener != null) listener.onFocusLock();
    }

    /**
     * Handles a key while this view is focused; returns whether it was consumed.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        // Unfocused, keys go to the URL field and the rest of the screen.
        if (!isFocused()) return false;
        // Arrow keys are consumed on both down and up but act only on down, so one press moves
        // once and a held key moves again with each repeated down.
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (down) moveCursor(CursorOverlay.Direction.UP);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (down) moveCursor(CursorOverlay.Direction.DOWN);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (down) moveCursor(CursorOverlay.Direction.LEFT);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (down) moveCursor(CursorOverlay.Direction.RIGHT);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // The tap fires on release only; the matching down is consumed too, so nothing
                // else acts on it.
                if (event.getAction() == KeyEvent.ACTION_UP) clickAtCursor();
                return true;
            default:
                // Other keys go to the listener on key down only; their ups are never consumed.
                return down && listener != null && listener.onKey(keyCode);
        }
    }

    /**
     * Moves the cursor one step; at the border the page scrolls instead, and the listener hears
     * the direction with the edge flag telling whether the page could still scroll.
     */
    private void moveCursor(CursorOverlay.Direction dir) {
        boolean vertical = dir == CursorOverlay.Direction.UP || dir == CursorOverlay.Direction.DOWN;
        // The step is 5% of the height for UP and DOWN or of the width for LEFT and RIGHT, at
        // least 10 px, e.g. 1080 px gives 54, and 150 px gives 7, raised to 10.
        int step = Math.max(10, (int) ((vertical ? getHeight() : getWidth()) * 0.05f));
        // A cursor that moved ends the method here, so the listener hears only presses made at the
        // border.
        if (overlay.move(dir, step)) return;

        int sign = dir == CursorOverlay.Direction.UP || dir == CursorOverlay.Direction.LEFT ? -1 : 1;
        boolean canScroll = vertical ? webView.canScrollVertically(sign) : webView.canScrollHorizontally(sign);
        if (canScroll) {
            // The scroll distance equals the step, e.g. at the bottom edge DOWN scrolls the page
            // 54 px while the cursor stays put.
            if (vertical) webView.scrollBy(0, sign * step);
            else webView.scrollBy(sign * step, 0);
        }
        // withEdge(canScroll) is true when the page scrolled and false when the page cannot move
        // further either.
        if (listener != null) listener.onDirection(dir.withEdge(canScroll));
    }

    /**
     * Sends a tap (down then up) at the cursor position to the WebView.
     */
    private void clickAtCursor() {
        long time = SystemClock.uptimeMillis();
        float x = overlay.getCursorX();
        float y = overlay.getCursorY();
        // Down and up share one timestamp and the cursor position, so the WebView sees a
        // zero-length tap at the cursor.
        MotionEvent downEvent = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        webView.dispatchTouchEvent(downEvent);
        downEvent.recycle();
        MotionEvent upEvent = MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0);
        webView.dispatchTouchEvent(upEvent);
        upEvent.recycle();
    }
}
