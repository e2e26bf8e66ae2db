/*
 * Holds one resource id constant, progressSpinnerThemeId, as a literal int.
 */
package app.video;

/**
 * Resource ids.
 */
public final class StringIds {
  public static final int progressSpinnerThemeId = 2131755364;
}
