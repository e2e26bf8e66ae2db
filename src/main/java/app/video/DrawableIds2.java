package app.video;

/**
 * Resource ids.
 */
public final class DrawableIds2 {

  /**
   * Compile-time constant: classes that read it get the value inlined and must be rebuilt if it
   * changes.
   */
  public static final int overlayIconId = 2131623936;
}
