/*
 * Holds one resource id constant, prefsXmlId, as a literal int.
 */
package app.video;

/**
 * Resource ids.
 */
public final class StyleIds {
  public static final int prefsXmlId = 2131886082;
}
