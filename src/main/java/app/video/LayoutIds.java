/*
 * Holds layout resource ids as int constants: three are literal values and fileBrowser is taken
 * from the generated R class.
 */
package app.video;

import com.evlenex.vhscamlite.R;

/**
 * Resource ids.
 */
public final class LayoutIds {
  public static final int overlayLayoutId = 2131492896;
  public static final int helpLayoutId = 2131492897;
  public static final int mainLayoutId = 2131492898;
  public static final int fileBrowser = R.layout.file_browser;
}
