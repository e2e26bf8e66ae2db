/*
 * Names the app's string resources for the review, upgrade and purchase dialogs, the file browser,
 * sharing and deleting, so callers read them through these fields rather than through R.string.
 */
package app.video;

import com.evlenex.vhscamlite.R;

/**
 * Resource ids.
 */
public final class ResString {
  public static final int storageDirName = R.string.storage_dir_name;
  public static final int reviewTitle = R.string.review_title;
  public static final int reviewMessage = R.string.review_message;
  public static final int reviewLater = R.string.review_later;
  public static final int reviewNow = R.string.review_now;
  public static final int upgradeTitle = R.string.upgrade_title;
  public static final int upgradeMessage = R.string.upgrade_message;
  public static final int upgradeStoreButton = R.string.upgrade_store;
  public static final int upgradePurchaseButton = R.string.upgrade_purchase;
  public static final int upgradeDeclineButton = R.string.upgrade_decline;
  public static final int noTimeTitle = R.string.no_time_title;
  public static final int noTimeMessage = R.string.no_time_message;
  public static final int purchaseConfirmTitle = R.string.purchase_confirm_title;
  public static final int purchaseConfirmMessage = R.string.purchase_confirm_message;
  public static final int networkErrorTitle = R.string.network_error_title;
  public static final int networkErrorMessage = R.string.network_error_message;
  /**
   * okButton and tutorialDismiss both point to common_okay, which DialogHelper also uses directly,
   * so editing that one string changes all three buttons.
   */
  public static final int okButton = R.string.common_okay;
  public static final int cancelButton = R.string.common_cancel;
  public static final int FPS_LABEL = R.string.fps_label;
  /**
   * The browser strings carry an fbrowser_ prefix in the resources that their field names here
   * drop, so search by either name when renaming.
   */
  public static final int itemCount = R.string.fbrowser_numItems;
  public static final int noItems = R.string.fbrowser_noVideos;
  public static final int captureTile = R.string.capture_tile;
  public static final int loadingStatus = R.string.fbrowser_loading;
  /**
   * The hint reads the long-press delete string, which its field name does not say.
   */
  public static final int tutorialHint = R.string.fbrowser_longPressDelete;
  public static final int tutorialDismiss = R.string.common_okay;
  public static final int shareTitle = R.string.fbrowser_share;
  public static final int shareSubject = R.string.share_subject;
  public static final int deleteTitle = R.string.fbrowser_delConfirmTitle;
  public static final int deleteConfirm = R.string.fbrowser_delConfirmBody;
  public static final int deleteFailed = R.string.fbrowser_delError;
  public static final int deleteButton = R.string.delete_button;
}
