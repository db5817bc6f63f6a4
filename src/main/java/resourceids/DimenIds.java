/*
 * Holds three dimension resource id constants, each fixed once in a static initializer.
 */
package resourceids;

public abstract class DimenIds
{
    public static final int dimenOne;
    public static final int dimenThree;
    public static final int dimenTwo;

    static {
        dimenOne = 2131165346;
        dimenTwo = 2131165347;
        dimenThree = 2131165348;
    }
}
