/*
 * Holds three fixed integer resource ids as public constants.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int firstResId = 2130968626;
    public static final int secondResId = 2130969175;
    public static final int thirdResId = 2130969394;
}
