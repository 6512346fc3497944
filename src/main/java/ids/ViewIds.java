/*
 * Holds public, non-final static int view ids in runs whose values rise by one per field, so any
 * field can be reassigned at run time.
 */
package ids;

public abstract class ViewIds {

    // View resource ids

    public static int viewIdA = 2131361831;
    /**
     * From viewIdA, each field adds one to the previous value, so viewIdA to viewIdG span seven
     * consecutive ids, 2131361831 to 2131361837.
     */
    public static int viewIdB = 2131361832;
    public static int viewIdC = 2131361833;
    public static int viewIdD = 2131361834;
    public static int viewIdE = 2131361835;
    public static int viewIdF = 2131361836;
    public static int viewIdG = 2131361837;

    /**
     * A second run starts here: viewIdH to viewIdP step by one, from 2131362133 to 2131362141.
     */
    public static int viewIdH = 2131362133;
    public static int viewIdI = 2131362134;
    public static int viewIdJ = 2131362135;
    public static int viewIdK = 2131362136;
    public static int viewIdL = 2131362137;
    public static int viewIdM = 2131362138;
    public static int viewIdN = 2131362139;
    public static int viewIdO = 2131362140;
    public static int viewIdP = 2131362141;

    /**
     * This run skips 2131362142, so viewIdQ is two above viewIdP; viewIdQ to viewIdS then step by
     * one.
     */
    public static int viewIdQ = 2131362143;
    public static int viewIdR = 2131362144;
    public static int viewIdS = 2131362145;

    /**
     * viewIdLowerB is four above viewIdLowerA; from viewIdLowerB on, the values step by one up to
     * viewIdLowerZ at 2131361830, directly below viewIdA.
     */
    public static int viewIdLowerA = 2131361802;
    public static int viewIdLowerB = 2131361806;
    public static int viewIdLowerC = 2131361807;
    public static int viewIdLowerD = 2131361808;
    public static int viewIdLowerE = 2131361809;
    public static int viewIdLowerF = 2131361810;
    public static int viewIdLowerG = 2131361811;
    public static int viewIdLowerH = 2131361812;
    public static int viewIdLowerI = 2131361813;
    public static int viewIdLowerJ = 2131361814;
    public static int viewIdLowerK = 2131361815;
    public static int viewIdLowerL = 2131361816;
    public static int viewIdLowerM = 2131361817;
    public static int viewIdLowerN = 2131361818;
    public static int viewIdLowerO = 2131361819;
    public static int viewIdLowerP = 2131361820;
    public static int viewIdLowerQ = 2131361821;
    public static int viewIdLowerR = 2131361822;
    public static int viewIdLowerS = 2131361823;
    public static int viewIdLowerT = 2131361824;
    public static int viewIdLowerU = 2131361825;
    public static int viewIdLowerV = 2131361826;
    public static int viewIdLowerW = 2131361827;
    public static int viewIdLowerX = 2131361828;
    public static int viewIdLowerY = 2131361829;
    public static int viewIdLowerZ = 2131361830;

}
