package c2;

/**
 * Stand-in for the ad SDK's ad request (no ad network runs here).
 */
public class f_2 {
    public Object a() {
        return this;
    }
}
