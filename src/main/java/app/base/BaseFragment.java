/*
 * Shared base for the app's screens: thin wrappers over Fragment accessors, plus key and Back
 * hooks that default to false so the activity keeps its own handling.
 */
package app.base;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's screens. MainActivity hands key presses and Back to the shown screen.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Null while the fragment is detached, as are the context and view getters below.
     */
    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public Context getAppContext() {
        return getContext();
    }

    public View getFragmentView() {
        return getView();
    }

    public String getStringById(int resId) {
        return getString(resId);
    }

    /**
     * Called on key down; true when the screen used the key.
     */
    public boolean onKeyPress(int keyCode) {
        return false;
    }

    /**
     * True when the screen handled Back itself.
     */
    public boolean onBackPressed() {
        return false;
    }
}
