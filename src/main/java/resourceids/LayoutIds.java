/*
 * Holds a single layout resource id constant, set in a static initializer.
 */
package resourceids;

public abstract class LayoutIds
{
    public static final int layoutId;

    static {
        layoutId = 2130969472;
    }
}
