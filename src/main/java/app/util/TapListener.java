/*
 * Reports a tap when a finger lifts close to where it went down, and passes the down position to
 * onTap.
 */
package app.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public abstract class TapListener implements View.OnTouchListener {
    private float downX;
    private float downY;
    /**
     * The constructor replaces the 200 with 6 dp in pixels, which is 18 at 480 dpi.
     */
    private int touchSlop = 200;

    public TapListener(Context context) {
        touchSlop = (int) DisplayUtils.dpToPx(6, context);
    }

    public abstract void onTap(float x, float y);

    private boolean isWithinTouchSlop(float downX, float upX, float downY, float upY) {
        return Math.abs(downX - upX) <= touchSlop && Math.abs(downY - upY) <= touchSlop;
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                break;
            case MotionEvent.ACTION_UP:
                float upX = motionEvent.getX();
                float upY = motionEvent.getY();
                // Each axis is checked on its own, so with an 18-pixel slop a 10-pixel drift
                // passes, while 20 pixels on either axis does not.
                if (isWithinTouchSlop(downX, upX, downY, upY)) {
                    onTap(downX, downY);
                }
                break;
        }
        // Returning true for every event, including ACTION_DOWN, makes the view keep sending the
        // rest of the gesture to this listener.
        return true;
    }
}
