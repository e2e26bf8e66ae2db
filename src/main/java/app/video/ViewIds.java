/*
 * Names the view ids of the camera screen's preview container and buttons, and of the browser's
 * grid and item-count text, so view lookups go through these fields.
 */
package app.video;

import com.evlenex.vhscamlite.R;

/**
 * Resource ids.
 */
public final class ViewIds {
  public static final int previewContainerId = R.id.preview_container;
  public static final int recordButtonId = R.id.record_button;
  public static final int settingsButtonId = R.id.settings_button;
  public static final int upButtonId = R.id.up_button;
  public static final int downButtonId = R.id.down_button;
  public static final int zoomButtonId = R.id.zoom_button;
  public static final int modeButtonId = R.id.mode_button;
  public static final int captureButtonId = R.id.capture_button;
  public static final int browseButtonId = R.id.browse_button;
  public static final int gridView = R.id.grid;
  /**
   * statusText points at the numItems view.
   */
  public static final int statusText = R.id.numItems;
}
