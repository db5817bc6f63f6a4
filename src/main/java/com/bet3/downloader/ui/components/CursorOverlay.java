/*
 * Draws a round cursor and tracks its position, clamped to this view's pixel bounds. The cursor
 * starts at the centre on the first layout and is pulled back inside on later size changes. move
 * reports whether the cursor actually moved, so the caller can scroll the page instead. The view
 * never takes focus, which leaves key handling to its parent.
 */
package com.bet3.downloader.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the D-pad cursor over the WebView and keeps its position in view coordinates.
 */
public class CursorOverlay extends View {

    /**
     * A cursor move direction, carrying whether the cursor hit the border while the page could
     * still scroll that way.
     */
    public enum Direction {
        UP, DOWN, LEFT, RIGHT;

        /**
         * Held on the shared enum constant, so it keeps the last value given to withEdge until the
         * next call for that direction.
         */
        private boolean atEdge;

        /**
         * True while the cursor sits at the view's border but the page still scrolls this way;
         * false once the page itself can't move further.
         */
        public boolean isAtEdge() {
            return atEdge;
        }

        Direction withEdge(boolean atEdge) {
            this.atEdge = atEdge;
            return this;
        }
    }

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private float cursorX;
    private float cursorY;

    public CursorOverlay(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        // Radius and stroke are in dp, e.g. 12 dp at density 2 is 24 px.
        radius = 12 * density;
        // Dark fill with a white outline, visible on light and dark pages.
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(160, 0, 0, 0));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * density);
        strokePaint.setColor(Color.WHITE);
        setFocusable(false);
        setClickable(false);
    }

    public float getCursorX() {
        return cursorX;
    }

    public float getCursorY() {
        return cursorY;
    }

    /**
     * Moves the cursor by step pixels, stopping at the view's bounds. Returns false when the
     * cursor already sits at the border in that direction, so nothing moved.
     */
    boolean move(Direction dir, float step) {
        float x = cursorX;
        float y = cursorY;
        switch (dir) {
            case UP: y -= step; break;
            case DOWN: y += step; break;
            case LEFT: x -= step; break;
            case RIGHT: x += step; break;
        }
        x = clamp(x, getWidth());
        y = clamp(y, getHeight());
        // Both axes clamp, so a move at the border leaves the point unchanged, e.g. with width
        // 1920 and x at 1919, RIGHT keeps 1919 and returns false.
        if (x == cursorX && y == cursorY) return false;
        cursorX = x;
        cursorY = y;
        invalidate();
        return true;
    }

    private static float clamp(float value, int size) {
        // Keeps value in 0 to size - 1; the inner max turns a size of 0 into an upper bound of 0
        // rather than -1.
        return Math.max(0, Math.min(value, Math.max(0, size - 1)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Either old dimension being zero counts as the first size.
        if (oldw == 0 || oldh == 0) {
            // First size: start at the centre.
            cursorX = w / 2f;
            cursorY = h / 2f;
        } else {
            // A shrink pulls the cursor inside the new bounds; a grow keeps its position.
            cursorX = clamp(cursorX, w);
            cursorY = clamp(cursorY, h);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(cursorX, cursorY, radius, fillPaint);
        canvas.drawCircle(cursorX, cursorY, radius, strokePaint);
    }
}
