/*
 * Holds one saved padding set in the order left, top, right, bottom; each save overwrites it. Null
 * views are ignored, and restoring before any save applies zeros.
 */
package app.util;

import android.view.View;

public class PaddingSaver {
    private int[] paddings = {0, 0, 0, 0};

    public void savePadding(View view) {
        if (view == null) {
            return;
        }
        paddings[0] = view.getPaddingLeft();
        paddings[1] = view.getPaddingTop();
        paddings[2] = view.getPaddingRight();
        paddings[3] = view.getPaddingBottom();
    }

    public void restorePadding(View view) {
        if (view == null) {
            return;
        }
        view.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
    }
}
