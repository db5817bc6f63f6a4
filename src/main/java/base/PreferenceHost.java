/*
 * A hook MainActivity checks after BaseFragment when Back is pressed.
 */
package base;

/**
 * A screen that is not a BaseFragment but still takes Back first; true when it handled it.
 */
public interface PreferenceHost {
    boolean onBackPressed();
}
