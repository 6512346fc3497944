/*
 * Keeps three public, non-final static int ids in an abstract holder class.
 */
package ids;

public abstract class StyleIds {

    // Attribute resource ids

    public static int attrIdA = 2130968623;
    public static int attrIdB = 2130968964;
    public static int attrIdC = 2130969032;

}
