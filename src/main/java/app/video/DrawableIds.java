/*
 * Gives the app's drawable resources plain names in one place, so other code reads them through
 * these fields rather than through R directly; every field except the click sound is copied from
 * R.drawable when the class is initialized.
 */
package app.video;

import com.evlenex.vhscamlite.R;

/**
 * Resource ids.
 */
public final class DrawableIds {
  public static final int splashStandard = R.drawable.splash_standard;
  public static final int splashWide = R.drawable.splash_wide;
  public static final int timerImage = R.drawable.timer_digit;
  public static final int loaderImage = R.drawable.loader_a;
  public static final int loaderImageAlt = R.drawable.loader_b;
  public static final int overlayImage = R.drawable.box;
  public static final int captureThumb = R.drawable.capture;
  public static final int missingThumb = R.drawable.x;
  public static final int shareIcon = R.drawable.share2_512;
  public static final int selectIcon = R.drawable.dup_512;
  public static final int infoIcon = R.drawable.trash_512;

  /**
   * Compile-time constant: classes that read it get the value inlined and must be rebuilt if it
   * changes.
   */
  public static final int clickSoundId = 2131623936;
}
