/*
 * Holds two public, non-final static ints, so callers can read or reassign them.
 */
package ids;

public abstract class DimenIds {

    // Dimension resource ids

    public static int dimenIdA = 2131165276;
    public static int dimenIdB = 2131165277;

}
