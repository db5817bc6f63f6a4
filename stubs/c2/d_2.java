package c2;

/**
 * Stand-in for the ad SDK's load callback type (no ad network runs here).
 */
public abstract class d_2 {
}
