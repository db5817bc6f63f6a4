package u2;

/**
 * Adds no members. Used as the callback type that d_2 passes to the loader.
 */
public abstract class c_2 extends c2.d_2 {
}
