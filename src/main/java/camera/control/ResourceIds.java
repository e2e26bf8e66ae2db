/*
 * Fixed integer resource ids for four icon images, shared as compile-time constants.
 */
package camera.control;

public final class ResourceIds {

    public static final int iconPrimary = 2131689472;
    public static final int iconSecondary = 2131689473;
    public static final int iconError = 2131689478;
    public static final int iconWarning = 2131689479;

}
