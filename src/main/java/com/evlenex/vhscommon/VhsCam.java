/*
 * Runs a landscape camcorder screen. onCreate sizes the screen, shows a splash image, builds the
 * recording timer overlay and counts launches. Once PermissionHelper reports that permissions are
 * granted, onResume finds the storage directory, re-checks the ad state and builds the Sview
 * preview over a placeholder, together with its buttons. onPause tears the preview down again, so
 * createPreview and setupButtons run again on each resume that finds it gone. Button touches,
 * D-pad keys and joystick axes all drive the same previewView, and rewarded ads add recording time
 * through requestPurchase, coordinated by the showAdPending and pendingDialog flags.
 */
package com.evlenex.vhscommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.video.DrawableIds;
import app.video.InterstitialAdManager;
import app.video.LayoutIds;
import app.video.ResString;
import app.video.StringIds;
import app.video.ViewIds;

import camera.control.InterstitialLoader;
import camera.control.PermissionHelper;
import camera.control.RatingPrompt;
import camera.control.RecordingTimerOverlay;

import java.io.File;

/**
 * The constructor stores each new object in a static field, so getAppContext returns the most
 * recently constructed activity. The static helpers gch and onReviewFlowComplete, and the reward
 * path in requestPurchase, reach the package manager, preferences and the activity through it.
 */
public class VhsCam extends Activity {
    /**
     * Found as android.R.id.content in onCreate. The splash image is added to it and taken off
     * again by removeSplash, and onConfigurationChanged hides it outside landscape.
     */
    private FrameLayout     contentFrame;             /**< Host for the custom view */
    /**
     * Created at the end of onCreate. requestPurchase checks canAddTime before offering an ad, and
     * the reward listener adds the earned amount to it.
     */
    public  RecordingTimerOverlay timerOverlay = null;
    /**
     * Created by initBilling in onCreate. checkBillingState returns early while it is null or not
     * initialized, and requestPurchase reads and clears its loaded ad.
     */
    InterstitialAdManager adManager = null;
    /**
     * Set when the settings screen returns show_ad equal to 1. checkBillingState then calls
     * requestPurchase on the next resume and clears the flag only when that call returns true;
     * onPause clears it when it removes a preview.
     */
    public boolean    showAdPending    = false;
    /**
     * The eight buttons are looked up in setupButtons and stay null until the first createPreview.
     * getButton maps the indices 0 to 8, skipping 5, onto them.
     */
    private ImageButton recordButton   = null;
    private ImageButton settingsButton = null;
    private ImageButton upButton       = null;
    private ImageButton downButton     = null;
    private ImageButton zoomButton     = null;
    private ImageButton modeButton     = null;
    private ImageButton captureButton  = null;
    private ImageButton browseButton   = null;
    /**
     * Set on each resume that passes the permission check, from getStorageDir. It is handed to the
     * file browser under both EXTRA_STREAM and EXTRA_TEXT.
     */
    String videoDirPath  = null;
    /**
     * Public DCIM directory, read once when the class loads. getStorageDir appends the storage
     * directory name from the string resource to it.
     */
    private static final String dcimPath =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
    private static final int storageDirResId = ResString.storageDirName;  // resource with storage dir name
    private float            density;                  /**< Scaled display density */
    /**
     * After onCreate normalises it, index 0 holds the longer side, so the values are landscape
     * width and height whatever orientation the activity started in.
     */
    private int[]            screenSize;               /**< 0=width; 1=height */
    /**
     * Read from upgrade_count in onCreate. A value of -1 means the store button was used, and
     * counting and rating prompts have stopped.
     */
    private int              upgradeCount;             /**< Count how many times user starts up */
    /**
     * Screen width minus two 80 dp margins, by the full screen height. It sets the surface's fixed
     * buffer size and positions the timer overlay digits.
     */
    private int[]            previewSize;              /**< 0=width; 1=height */
    /**
     * Filled only by the runnable posted in onCreate, after the first layout pass, so it is null
     * until then.
     */
    private Size             contentSize;              /**< FrameLayout (content) dimensions */
    private View             previewContainer = null;  /**< Placeholder the preview is placed over */
    private int[]            loaderDrawables;          /**< Drawables handed to the interstitial loader */
    private ImageView        splashImage      = null;
    public  InterstitialLoader interstitialLoader = null;
    private ProgressDialog   progressDialog   = null;
    /**
     * True while a no-time, purchase-confirm or network dialog is up or was just raised. onResume
     * skips the progress dialog when it is set and then clears it.
     */
    private boolean          pendingDialog    = false;
    /**
     * Set by every long-click listener and cleared by the next ACTION_UP on a button that checks
     * it, which then skips its tap action. One flag is shared by all buttons, and onResume resets
     * it.
     */
    public boolean longPressActive = false;
    /**
     * Refreshed at the end of each passing onResume by detectGamepad. While it is false, the key
     * and generic motion handlers go straight to the default Activity behaviour.
     */
    private boolean gamepadActive;
    private PermissionHelper permissionHelper;
    private Sview previewView           = null;  /**< Surface view where preview takes place */
    private MediaPlayer clickSound      = null;  /**< Still sound; released when the preview goes */
    /**
     * Read from launch_count. It holds -1 once the review flow has completed, which stops counting
     * and prompting.
     */
    private int launchCount;                     /**< Count how many times user starts up */
    /**
     * Set by removeSplash and cleared in onDestroy. onResume shows the progress dialog only while
     * it is true.
     */
    private boolean progressPending     = false;
    private Uri pendingUri              = null;  /**< Uri handed to the preview view */
    /**
     * Overwritten by each constructor call and never cleared, so it points at the newest activity
     * object.
     */
    private static VhsCam instance;

    public VhsCam() {
        instance = this;
    }

    /**
     * Runs when the in-app review flow finishes, whatever its outcome, since the task is never
     * inspected. Writing -1 stops onCreate from incrementing launch_count, so the
     * every-ninth-launch review prompt never appears again. commit writes synchronously on the
     * calling thread.
     */
    private static void onReviewFlowComplete(Task<Void> task) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getAppContext());
        SharedPreferences.Editor pEdit = prefs.edit();
        pEdit.putInt("launch_count", -1);
        pEdit.commit();
    }


    /**
     * Opens the system document picker, asking for openable video files on local storage only. The
     * result comes back to the calling activity's onActivityResult with request code 69; VhsCam's
     * own handler only clears pendingUri for codes other than 71.
     */
    public static void startVideoPicker(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");

        // Set EXTRA_LOCAL_ONLY to prevent opening in cloud storage
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        // setFlags, not addFlags, so NO_ANIMATION is the only flag the intent carries.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);


        activity.startActivityForResult(intent, 69);
    }
    private static void onReviewRequestComplete(final ReviewManager manager,
                          final Activity activity, Task<ReviewInfo> task) {
        // Only a successful request goes on to the review flow. Otherwise nothing is stored and
        // launches keep being counted.
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = task.getResult();
            // launchReviewFlow needs the ReviewInfo from this same request. Its completion, not
            // any rating the user gives, triggers onReviewFlowComplete.
            Task<Void> flow       = manager.launchReviewFlow(activity, reviewInfo);
            flow.addOnCompleteListener((flowTask) -> onReviewFlowComplete(flowTask));
        }
    }
    /**
     * Ask user to review app in Play Store
     */
    private void showReviewPrompt() {
        // act captures the activity for the anonymous listener below, where this would refer to
        // the listener itself.
        Activity       act    = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(ResString.reviewTitle);
        builder.setMessage(ResString.reviewMessage);
        // Not cancelable, so the dialog closes only through its Later or Now button.
        builder.setCancelable(false);
        DialogInterface.OnClickListener lNo = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener lYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The Play review request starts only after the user taps Now. Later just
                // dismisses, leaving launch_count counting, so the prompt returns at the next
                // multiple of nine launches.
                final ReviewManager manager = ReviewManagerFactory.create(act);
                Task<ReviewInfo> request = manager.requestReviewFlow();

                request.addOnCompleteListener((task) -> onReviewRequestComplete(manager, act, task));
            }
        };
        builder.setNegativeButton(ResString.reviewLater, lNo);
        builder.setPositiveButton(ResString.reviewNow, lYes);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void initBilling() {
        // Only constructs the ad manager. Whether it is ready is read later from its initialized
        // flag in checkBillingState.
        adManager = new InterstitialAdManager(this);
    }
    /**
     * Check (and re-check) loading and purchase product states
     */
    private void checkBillingState() {

        // Called on every resume that passes the permission check. It does nothing until the
        // manager exists and reports itself initialized.
        if(adManager == null) return;
        if(!adManager.initialized) return;

        // Load interstitial ad
        if (adManager.adLoading) {
            if (adManager.isNetworkAvailable()) {
                adManager.loadAd();
                adManager.adLoading = false;
            }
        } else if (adManager.getAd() == null) {
            adManager.loadAd();
        }
        // Request product purchase (begin purchase sequence)
        if (showAdPending) {
            if (requestPurchase()) {
                showAdPending = false;
                pendingDialog = false;
            }
        }
    }

    /**
     * Hash of the last signing certificate, 0 if none or on error
     */
    public static int gch() {
        Context ctx = getAppContext();

        try {
            Signature[] signatures =
                    ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                            PackageManager.GET_SIGNATURES).signatures;

            // The loop overwrites hash on each pass, so only the last signature's hashCode
            // survives. An empty array leaves 0, the same value returned when the package lookup
            // fails.
            int hash = 0;
            for (Signature sig : signatures) {
                hash = sig.hashCode();
            }
            return hash;
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }

        return 0;
    }

    /**
     * Creates the camera preview, called after permissions have been confirmed
     */
    private void createPreview() {
        // Needs the placeholder found at the end of onCreate. Without it, no preview, buttons or
        // click sound are created.
        if (previewContainer == null) {
            return;
        }

        // Create a dynamic view and place over placeholder in parent
        previewView = new Sview(VhsCam.this, null, pendingUri);

        ((ViewGroup) previewContainer.getParent())
                .addView(previewView, previewContainer.getLayoutParams());

        // The preview was just added to the placeholder's parent with the placeholder's layout
        // params, so it takes the same slot and sits after it in drawing order. onPause removes it
        // from that same parent.
        SurfaceHolder holder = previewView.getHolder();

        // The surface buffer is fixed at previewSize. For example, on a 2400 by 1080 screen with
        // scaled density 3.0, 80 dp is 240 px, giving 2400 - 480 = 1920 by 1080.
        holder.setFixedSize(previewSize[0], previewSize[1]);
        // The layout params are shared with the placeholder's. Their size is overwritten so the
        // view matches the fixed buffer rather than the placeholder.
        if (previewView.getLayoutParams() != null) {
            previewView.getLayoutParams().width  = previewSize[0];
            previewView.getLayoutParams().height = previewSize[1];
        }

        // Keeps the surface behind the activity window, so views in the window, such as the
        // buttons and overlays, draw over it.
        previewView.setZOrderOnTop(false);

        // Buttons manually matched to camera function
        setupButtons();

        // Buttons start out disabled
        setButtonsEnabled(false);

    }
    /**
     * Looks up every button, attaches its listeners and loads the click sound. It runs from
     * createPreview after each rebuild, so the sound player is recreated after onPause released
     * it. Most touch listeners return false, so the framework still turns the touches into clicks
     * and long clicks.
     */
    private void setupButtons() {
        // Volume 0.12 on both channels. Only the capture button's long press plays it.
        clickSound = MediaPlayer.create(this, DrawableIds.clickSoundId);
        clickSound.setVolume(0.12f, 0.12f);
        // Record button: tap toggles the camera, long press flips selfie
        recordButton = (ImageButton) findViewById(ViewIds.recordButtonId);
        // Hidden, though its listeners stay attached. setButtonsEnabled still toggles its enabled
        // state and alpha.
        recordButton.setVisibility(View.INVISIBLE);
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Alpha 0.5 while pressed and 1.0 on release is the pressed feedback that every
                // button here uses.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        recordButton.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        recordButton.setAlpha(1.0f);
                        // A long press has already flipped the camera. This release only clears
                        // the flag, so toggleCamera does not also run.
                        if (longPressActive) {
                            longPressActive = false;   // done messing with this button
                        } else {
                            if (previewView != null) {
                                previewView.toggleCamera(false);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        recordButton.setAlpha(1.0f);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own handling can
                // still detect the long click registered below.
                return false;
            }
        });
        // Haptic feedback is off, so a long press does not vibrate.
        recordButton.setHapticFeedbackEnabled(false);
        recordButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Set before flipSelfie so that the ACTION_UP ending this press is swallowed.
                // Returning true marks the long click as consumed.
                longPressActive = true;
                if (previewView != null) {
                    previewView.flipSelfie();
                }
                recordButton.setAlpha(1.0f);
                return true;
            }
        });

        settingsButton = (ImageButton) findViewById(ViewIds.settingsButtonId);
        // Starts disabled. Only setButtonsEnabled or setButtonGroupEnabled turn it on again.
        settingsButton.setEnabled(false);

        // open the pref screen
        settingsButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        settingsButton.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Without a preview, releasing the button neither restores its alpha nor
                        // opens the settings screen.
                        if (previewView == null) {
                            break;
                        }
                        settingsButton.setAlpha(1.0f);
                        // openPrefs disables all buttons and waits for the result on request code
                        // 71.
                        openPrefs();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        settingsButton.setAlpha(1.0f);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // zoom in while held
        upButton = (ImageButton) findViewById(ViewIds.upButtonId);
        upButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true for ACTION_DOWN consumes the press, so this button yields
                        // no click or long click and zoom runs from down to up. Long-press
                        // detection in the preview's gesture detector is switched off while the
                        // button is held, and turned back on by up, cancel or outside.
                        upButton.setAlpha(0.5f);
                        if(previewView == null) return true;
                        if(previewView.gestureDetector != null) {
                            previewView.gestureDetector.setIsLongpressEnabled(false);
                        }
                        previewView.zoomAt(1, 1);
                        return true;
                    case MotionEvent.ACTION_UP:
                        upButton.setAlpha(1.0f);
                        if (previewView != null){
                            if(previewView.gestureDetector != null) {
                                previewView.gestureDetector.setIsLongpressEnabled(true);
                            }
                            previewView.zoomAt(1, 0);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (previewView != null) {
                            if(previewView.gestureDetector != null) {
                                previewView.gestureDetector.setIsLongpressEnabled(true);
                            }
                            previewView.zoomAt(0, 0);
                        }
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        if (previewView != null) {
                            if(previewView.gestureDetector != null) {
                                previewView.gestureDetector.setIsLongpressEnabled(true);
                            }
                            previewView.zoomAt(0, 0);
                        }
                        break;
                }
                return false;
            }
        });

        // zoom out while held
        downButton = (ImageButton) findViewById(ViewIds.downButtonId);
        // Mirrors the up button, with 2 instead of 1 as the first argument to zoomAt.
        downButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        downButton.setAlpha(0.5f);
                        if(previewView == null) return true;
                        if(previewView.gestureDetector != null) {
                            previewView.gestureDetector.setIsLongpressEnabled(false);
                        }
                        previewView.zoomAt(2, 1);
                        return true;
                    case MotionEvent.ACTION_UP:
                        downButton.setAlpha(1.0f);
                        if (previewView != null){
                            if(previewView.gestureDetector != null) {
                                previewView.gestureDetector.setIsLongpressEnabled(true);
                            }
                            previewView.zoomAt(2, 0);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (previewView != null) {
                            if(previewView.gestureDetector != null) {
                                previewView.gestureDetector.setIsLongpressEnabled(true);
                            }
                            previewView.zoomAt(0, 0);
                        }
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        if (previewView != null) {
                            if(previewView.gestureDetector != null) {
                                previewView.gestureDetector.setIsLongpressEnabled(true);
                            }
                            previewView.zoomAt(0, 0);
                        }
                        break;
                }
                return false;
            }
        });

        // camera focus
        zoomButton = (ImageButton) findViewById(ViewIds.zoomButtonId);
        // Hidden like the record button. A tap calls setCameraFocus(false) and a long press
        // setCameraFocus(true); setZoomLongClickable can switch the long press off.
        zoomButton.setVisibility(View.INVISIBLE);
        zoomButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        zoomButton.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        zoomButton.setAlpha(1.0f);
                        if (longPressActive) {
                            longPressActive = false;   // done messing with this button
                        } else {
                            if (previewView != null) {
                                previewView.setCameraFocus(false);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        zoomButton.setHapticFeedbackEnabled(false);
        zoomButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                longPressActive = true;
                if (previewView != null) {
                    previewView.setCameraFocus(true);
                }
                zoomButton.setAlpha(1.0f);
                return true;
            }
        });
        // titler
        modeButton = (ImageButton) findViewById(ViewIds.modeButtonId);

        // mode button pinned to the top
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(modeButton.getLayoutParams());
        // The params were built from ViewGroup.LayoutParams, so only width and height carried
        // over, and the margins are zeroed.
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        lp.setMargins(0, 0, 0, 0);
        // The old params' rules are not copied by this constructor, so ALIGN_PARENT_TOP becomes
        // the only RelativeLayout rule on the mode button.
        modeButton.setLayoutParams(lp);
        modeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        modeButton.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        modeButton.setAlpha(1.0f);
                        // A tap calls toggleTitler(0) and a long press toggleTitler(2).
                        // setButtonsEnabled(true) turns this button back on only when the preview
                        // reports a custom title.
                        if (longPressActive) {
                            longPressActive = false;   // done messing with this button
                        } else {
                            if (previewView != null) {
                                previewView.toggleTitler(0);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        modeButton.setHapticFeedbackEnabled(false);
        modeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                longPressActive = true;
                if (previewView != null) {
                    previewView.toggleTitler(2);
                }
                modeButton.setAlpha(1.0f);
                return true;
            }
        });

        // tap toggles recording, long press saves a still picture
        captureButton = (ImageButton) findViewById(ViewIds.captureButtonId);
        captureButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        captureButton.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        captureButton.setAlpha(1.0f);
                        if (longPressActive) {
                            longPressActive = false;   // done messing with this button
                        } else {
                            if (previewView != null) {
                                // Same tap-versus-long-press split as the other buttons: a plain
                                // release toggles recording, and a release after a still capture
                                // only clears the flag.
                                previewView.toggleRecording();
                            }
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        captureButton.setHapticFeedbackEnabled(false);
        captureButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                longPressActive = true;
                // The click sound plays before the still is requested, whether or not a preview
                // exists.
                clickSound.start();
                if (previewView != null) {
                    previewView.requestStill();
                }
                captureButton.setAlpha(1.0f);
                return true;
            }
        });

        // start video file browser (pauses/resumes while recording)
        browseButton = (ImageButton) findViewById(ViewIds.browseButtonId);
        browseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    // While recording, touch down flips the paused state, and the release then
                    // does nothing more. When nothing is recording, the release opens the file
                    // browser.
                    case MotionEvent.ACTION_DOWN:
                        browseButton.setAlpha(0.5f);
                        if(previewView == null || !previewView.isRecording()) break;
                        if(previewView.isPaused()) previewView.setPaused(false);
                        else previewView.setPaused(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        browseButton.setAlpha(1.0f);
                        // A set long-press flag is consumed here instead of opening the browser.
                        if (longPressActive) {
                            longPressActive = false;   // done messing with this button
                        }
                        else if (previewView == null || !previewView.isRecording()) {
                            openFileBrowser();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }
    /**
     * Attempts to create the video output directory if possible, but also
     * determines whether the directory already exists and is writable.
     *
     * @return Directory to use
     */
    private static File getStorageDir(Context ctx) {
        // Builds the DCIM path with the directory name from the string resource appended. A
        // missing directory is created with mkdir and returned, whether or not the creation
        // succeeded.
        File dest = new File(dcimPath + File.separator + ctx.getResources().getString(storageDirResId));
        if (!dest.isDirectory()) {
            dest.mkdir();
        } else if (!dest.canWrite()) {
            // For an existing but unwritable directory, the candidates are the same path with 1, 2
            // and so on appended. The first candidate that does not exist yet is created and
            // returned, and an existing writable one ends the loop. After ten tries the tenth
            // candidate is returned even if it is unwritable; if the base is read-only and base1
            // is absent, base1 is created.
            int i = 1;
            File candidate = dest;
            while (!candidate.canWrite()) {
                if (i > 10) {
                    break;
                }
                candidate = new File(dest.getPath() + i++);
                if (!candidate.isDirectory()) {
                    candidate.mkdir();
                    return candidate;
                }
            }
            return candidate;
        }
        return dest;
    }
    /**
     * Scans every connected input device and returns true for the first whose sources include both
     * the gamepad and the joystick bits. A device that has only one of them does not count.
     */
    private boolean detectGamepad() {
        int[] gameControllerDeviceIds;

        gameControllerDeviceIds = InputDevice.getDeviceIds();
        if (gameControllerDeviceIds == null) {
            return false;
        }
        for (int deviceId : gameControllerDeviceIds) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            int sources = dev.getSources();

            // Verify that the device has both gamepad buttons and control sticks.
            if ((sources & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK))
                    == (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) {

                // This device is a game controller.
                return true;
            }
        }  // for
        return false;
    }
    /**
     * Returns the current axis value when historyPos is negative, or the historical sample
     * otherwise. It returns 0 when the device reports no range for that axis and source, or when
     * the magnitude is within the flat zone: with flat 0.1, -0.08 gives 0 and -0.4 gives -0.4.
     */
    private static float getAxisValue(MotionEvent event, InputDevice inputDevice,
                                      int axis, int historyPos) {
        InputDevice.MotionRange range = inputDevice.getMotionRange(axis, event.getSource());

        if (range != null) {
            final float flat = range.getFlat();
            final float value =
                    historyPos < 0 ? event.getAxisValue(axis)
                            : event.getHistoricalAxisValue(axis, historyPos);

            if (Math.abs(value) > flat) {
                return value;
            }
        }
        return 0f;
    }
    /**
     * Returns the last constructed activity itself, not the application context. It is null before
     * any instance has been constructed.
     */
    public static Context getAppContext() {
        return instance;
    }
    /**
     * Start the file browser activity
     */
    private void  openFileBrowser() {
        // All buttons are disabled before leaving. The browser gets the directory path under two
        // extras, EXTRA_STREAM and EXTRA_TEXT.
        setButtonsEnabled(false);
        Intent intent = new Intent(this, FileBrowser.class);
        intent.putExtra(Intent.EXTRA_STREAM, videoDirPath);
        intent.putExtra(Intent.EXTRA_TEXT, videoDirPath);
        startActivity(intent);
    }
    /**
     * Start the prefs activity
     */
    public void openPrefs() {
        // The result returns on request code 71, where onActivityResult reads the show_ad extra.
        Intent intent = new Intent(this, PrefScreen.class);
        setButtonsEnabled(false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 71);
    }
    /**
     * Cancels pop-up message
     */
    public void dismissProgress() {
        // Does nothing when the dialog was never created or is not showing.
        if(progressDialog == null) {
            return;
        }
        if(!progressDialog.isShowing()) {
            return;
        }
        progressDialog.dismiss();
    }

    /**
     * Close the splash image
     */
    public void removeSplash() {
        // Removes the splash view once and sets progressPending, so later resumes may show the
        // progress dialog. A second call only sets the flag again.
        if(splashImage != null) {
            contentFrame.removeView(splashImage);
            splashImage = null;
        }
        progressPending = true;
    }
    /**
     * Display a dialog suggesting that the user upgrade to the paid version
     */
    public void showUpgradeDialog() {
        // Offers three choices. The store button opens the listing and stops upgrade counting, the
        // purchase button starts requestPurchase, and the decline button just closes the dialog,
        // which is not cancelable otherwise.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(ResString.upgradeTitle);
        builder.setMessage(ResString.upgradeMessage);
        builder.setCancelable(false);
        DialogInterface.OnClickListener lReactivate = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Redirect user
                Uri uriMarket = Uri.parse("market://details?id="
                        + "com.example.camcorder");

                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uriMarket);
                // NO_HISTORY keeps the store screen out of the back stack, and MULTIPLE_TASK with
                // NEW_DOCUMENT opens it as a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException exc) {
                    // No store app: fall back to the web page
                    Intent goToStore = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/"
                                    + "store/apps/details?"
                                    + "id=com.example.camcorder"));
                    startActivity(goToStore);
                }

                // Writing -1 to upgrade_count stops onCreate from incrementing it, so the
                // every-fifth-launch RatingPrompt stops appearing. It is written after either the
                // market or the web intent was started.
                SharedPreferences prefs =
                        PreferenceManager.
                                getDefaultSharedPreferences(VhsCam.this);
                SharedPreferences.Editor pEdit = prefs.edit();
                pEdit.putInt("upgrade_count", -1);
                pEdit.commit();

                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener lPurchase = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The return value is ignored. requestPurchase shows its own dialogs when no ad is
                // ready or no time can be added.
                requestPurchase();
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener lNo = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        };

        builder.setPositiveButton(ResString.upgradeStoreButton, lReactivate);
        builder.setNeutralButton(ResString.upgradePurchaseButton, lPurchase);
        builder.setNegativeButton(ResString.upgradeDeclineButton, lNo);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Trigger purchase sequence
     * @return True if purchase is ready to go, false otherwise
     */
    public boolean requestPurchase() {
        // Refuse when no more time can be added to the counter
        if(!timerOverlay.canAddTime()) {
            // The OK button of this dialog does not reset pendingDialog; the next onResume clears
            // it.
            pendingDialog = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getString(ResString.noTimeTitle));
            builder.setMessage(this.getString(ResString.noTimeMessage));
            builder.setCancelable(false);
            DialogInterface.OnClickListener lSorry = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            builder.setNegativeButton(ResString.okButton, lSorry);
            AlertDialog dialog = builder.create();
            dialog.show();

            return false;
        }

        // Launch product purchase sequence
        if(adManager == null) {
            return false;
        }
        // A loaded ad is used up at once. The loader shows its warning, the ad shows from inside
        // that callback, and the manager's reference is cleared immediately, so a later call or
        // the next checkBillingState finds no ad and requests a new one.
        if(adManager.getAd() != null) {
            // act is the newest VhsCam taken from the static instance. The ad shows over it.
            final VhsCam act = (VhsCam) VhsCam.getAppContext();
            OnUserEarnedRewardListener listener = new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    // Only rewards whose type is "coins" or "time" add their amount to the timer.
                    if(reward.getType().equals("coins") || reward.getType().equals("time")) {
                        timerOverlay.addTime(reward.getAmount());
                    }
                }
            };
            final RewardedInterstitialAd ad = adManager.getAd();
            // The loader's overlay warns that the ad is coming, then the ad shows.
            interstitialLoader.show(() -> ad.show(act, listener));
            adManager.clearAd();
            return true;
        } else {
            adManager.clearAd();
            // No ad loaded yet
            pendingDialog = true;
            // With a network, a confirm dialog appears whose OK calls requestPurchase again; that
            // shows the ad if one has loaded by then, or repeats this dialog. Without a network,
            // adLoading is set so that checkBillingState retries loading once the network returns.
            boolean canSell = adManager.isNetworkAvailable();

            AlertDialog.Builder builder = null;
            if (canSell) {
                // Give user a chance to back out of the purchase
                builder = new AlertDialog.Builder(this);
                builder.setTitle(this.getString(ResString.purchaseConfirmTitle));
                builder.setMessage(this.getString(ResString.purchaseConfirmMessage));
                builder.setCancelable(false);

                DialogInterface.OnClickListener lNo = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        pendingDialog = false;
                    }
                };
                DialogInterface.OnClickListener lYes = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPurchase();
                        dialog.dismiss();
                        pendingDialog = false;
                    }
                };
                builder.setNegativeButton(ResString.cancelButton, lNo);
                builder.setPositiveButton(ResString.okButton, lYes);
            } else {
                // Ask user to check network settings
                adManager.adLoading = true;   // try to load ad again if clicked
                builder = new AlertDialog.Builder(this);
                builder.setTitle(this.getString(ResString.networkErrorTitle));
                builder.setMessage(this.getString(ResString.networkErrorMessage));
                builder.setCancelable(false);
                DialogInterface.OnClickListener lOK = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        pendingDialog = false;
                    }
                };

                builder.setNegativeButton(ResString.okButton, lOK);
            }
            AlertDialog dialog = builder.create();
            dialog.show();
            return false;
        }
    }
    /**
     * Respond when activites onComplete
     *
     * @param requestCode The request code provided with the Intent sent
     * @param resultCode Status report: 0 is failure, -1 is success
     * @param res Stats and information from the Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent res) {
        // pendingUri is cleared for every result, including cancelled results and results with no
        // data, before any other check.
        super.onActivityResult(requestCode, resultCode, res);
        pendingUri = null;

        if(res == null) {
            return;
        }

        // Only the settings screen result with RESULT_OK is read. show_ad is parsed as an integer
        // string, and only 1 sets showAdPending; the framework delivers this before onResume,
        // where checkBillingState acts on it.
        if (requestCode == 71 && resultCode == RESULT_OK) {
            String adflag = res.getStringExtra("show_ad");
            int  intFlag  = Integer.parseInt(adflag);
            if (intFlag == 1) {
                showAdPending = true;   // force the ad question
            }
        }
    }

    /**
     * Show the content only in landscape orientation
     */
    @Override
    public void onConfigurationChanged(Configuration conf) {
        // The whole content frame, preview and buttons included, is hidden in any orientation
        // other than landscape, and shown again on return to landscape.
        super.onConfigurationChanged(conf);

        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentFrame.setVisibility(View.VISIBLE);
        } else {
            contentFrame.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets up the window, splash image, overlays and launch counters.
     *
     * @param savedInstanceState Saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up window
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Passing the same value as value and mask sets fullscreen and turn-screen-on without
        // touching any other window flag.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                        |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // JUMPCUT makes a rotation switch instantly instead of animating.
        params.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
        window.setAttributes(params);

        // Started in reverse landscape: let the sensor pick the landscape side
        if ( (VhsCam.this.getResources().getConfiguration().orientation)
                == Configuration.ORIENTATION_LANDSCAPE &&
                (VhsCam.this.getWindowManager()
                        .getDefaultDisplay().getRotation()) == Surface.ROTATION_270) {

            VhsCam.this.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Drawables for the interstitial loader
        loaderDrawables = new int[]{DrawableIds.loaderImage,
                DrawableIds.loaderImageAlt};

        // Reset titler prefs
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(this);
        // The titler position and scale are reset on every create. An empty string and -1 replace
        // whatever was saved before.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("titler_pos", "");
        editor.putFloat("titler_scale", -1.0f);
        editor.commit();

        screenSize  = new int[2];
        previewSize = new int[2];

        // Get screen dimensions
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        density = dm.scaledDensity;
        screenSize[0] = dm.widthPixels;
        screenSize[1] = dm.heightPixels;

        // Normalize screen metrics
        if (screenSize[0] < screenSize[1]) {
            screenSize[0] = dm.heightPixels;
            screenSize[1] = dm.widthPixels;
        }

        // Set initial preview size
        previewSize[0] = screenSize[0] - (int)(80*density)*2;
        previewSize[1] = screenSize[1];

        // Build placeholder view
        setContentView(LayoutIds.mainLayoutId);
        contentFrame =
                (FrameLayout)findViewById(android.R.id.content);
        contentFrame.setBackgroundColor(android.graphics.Color.BLACK);

        // Record content size once laid out
        contentFrame.post(new Runnable() {
            @Override
            public void run() {
                contentSize = new Size(
                        contentFrame.getWidth(), contentFrame.getHeight());
            }
        });

        // Long side over short side. The value 1.75 separates the two splash images: 1920/1080 =
        // 1.78 picks the wide one, and 1280/800 = 1.6 picks the standard one.
        float aspect = ((float)screenSize[0])/((float)screenSize[1]);
        float[] imageSize = new float[2];

        // Pick splash image by screen aspect
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding at DENSITY_DEFAULT gives bitmap sizes without density scaling. The decoded
        // bitmap is used only for its width and height, while the view shows the resource
        // drawable.
        options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        splashImage = new ImageView(this);
        Resources res = getResources();
        int resId;
        Bitmap bmp;
        if (aspect < 1.75f) {

            resId = DrawableIds.splashStandard;
            bmp = BitmapFactory.decodeResource(res, resId, options);

            splashImage.setImageDrawable(getResources().getDrawable(resId));
            imageSize[0] = bmp.getWidth();
            imageSize[1] = bmp.getHeight();
        } else {
            resId = DrawableIds.splashWide;
            bmp = BitmapFactory.decodeResource(res, resId, options);

            splashImage.setImageDrawable(getResources().getDrawable(resId));
            imageSize[0] = bmp.getWidth();
            imageSize[1] = bmp.getHeight();
        }

        splashImage.setVisibility(android.view.View.VISIBLE);
        // diffY scales the image height to the screen height. centerX is the horizontal gap left
        // after that scaling, multiplied by density/2 here and divided by density when applied, so
        // the net shift is half the gap. For a 2400 by 1080 screen, an 800 by 600 image and
        // density 3, diffY is 1.8, the gap is 960, centerX is 1440 and the shift is 480.
        float diffY   = screenSize[1]/imageSize[1];
        float centerX = (screenSize[0] - imageSize[0]*diffY)/(2.0f/density);
        Matrix m = new Matrix();

        if ( (VhsCam.this.getResources().getConfiguration().orientation)
                == Configuration.ORIENTATION_LANDSCAPE &&
                (VhsCam.this.getWindowManager()
                        .getDefaultDisplay().getRotation()) == Surface.ROTATION_270) {

            // Reverse landscape: rotate the splash image
            splashImage.setRotation(180.0f);
        }
        // preScale is applied before the translation, so the matrix scales the image first and the
        // shift stays in the translated units.
        m.postTranslate(centerX/density, 0.0f);
        m.preScale(diffY/density, diffY/density);
        splashImage.setScaleType(ImageView.ScaleType.MATRIX);
        splashImage.setImageMatrix(m);
        splashImage.invalidate();
        // The splash view fills the parent in both directions and is added over the main layout in
        // the content frame. removeSplash takes it off that frame again.
        LinearLayout.LayoutParams splashParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(splashImage, splashParams);

        progressDialog =
                new ProgressDialog(this, StringIds.progressSpinnerThemeId);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);

        final boolean displayWarnings = true;
        // The loader receives the two drawables and shows warnings, since the flag is true.
        // requestPurchase shows ads through it, and onResume reads its busy flag.
        interstitialLoader = new InterstitialLoader(this, loaderDrawables, displayWarnings);

        // Load "enduring" preferences (launch tracking)
        SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs != null) {
            // Establish file browser first time tutorial
            SharedPreferences.Editor pEdit = prefs.edit();
            // The file browser tutorial flag is set back to true on every launch.
            pEdit.putBoolean("filebrowser_tutorial", true);

            // Each counter is incremented and saved unless it holds -1, which marks it as
            // finished. All edits, including the tutorial flag, go out in one commit.
            launchCount = prefs.getInt("launch_count", 0);
            if (launchCount != -1) {
                launchCount++;
                pEdit.putInt("launch_count", launchCount);
            }

            upgradeCount = prefs.getInt("upgrade_count", 0);
            if (upgradeCount != -1) {
                upgradeCount++;
                pEdit.putInt("upgrade_count", upgradeCount);
            }
            pEdit.commit();
        }
        // The review prompt appears on every ninth counted launch (9, 18, 27 and so on), and the
        // rating prompt on every fifth upgrade count. A counter of -1 or 0 fails the > 0 test and
        // shows nothing.
        if (launchCount%9 == 0  &&  launchCount > 0) {
            showReviewPrompt();
        }

        if (upgradeCount%5 == 0  &&  upgradeCount > 0) {
            RatingPrompt.show(this);
        }

        initBilling();

        // Get base recording duration preference
        int recTime = 60;
        if(prefs != null) {
            // rec_time defaults to 60 when unset. It becomes the base duration handed to the timer
            // overlay.
            recTime = prefs.getInt("rec_time", 60);
        }

        // Use estimate of preview position/dimension to create overlay
        int digitX   = (screenSize[0] - previewSize[0])/2 +
                (int)((float)previewSize[0]*0.104f);
        // The overlay assumes a 4:3 picture (1.3333) centred in the preview area. digitX is the
        // side margin plus 10.4 percent of the preview width, digitY is 6.5 percent of the 4:3
        // height derived from that width, and the font size is an eighth of the preview height.
        int digitY   = (int)((float)previewSize[0]/1.3333f*0.065f);
        int fontSize = previewSize[1]/8;
        // A preview narrower than 4:3 rescales digitY and takes the font size from the 4:3 height.
        // A wider one recomputes digitX from a 4:3 width of height times 1.3333: for 1920 by 1080
        // on a 2400 px screen, the width is 1439 and digitX = (2400 - 1439)/2 + 151 = 631.
        float ratio  = ((float)previewSize[0])/((float)previewSize[1]);

        if (ratio < 1.3333) {

            digitY   = (int)((float)digitY*(screenSize[1]/((float)previewSize[0]/1.3333f)*2.0f));
            fontSize = (int)((float)previewSize[0]/1.3333f)/8;
        } else if (ratio > 1.3333) {
            digitX   = (screenSize[0] - (int)((float)previewSize[1]*1.3333f))/2 +
                    (int)((float)previewSize[1]*1.3333f*0.105f);
        }

        // Create the recording timer overlay
        timerOverlay = new RecordingTimerOverlay(
                this, recTime, digitX, digitY, 0.194f, fontSize,
                DrawableIds.timerImage, new Size(screenSize[0], screenSize[1]),
                new Size(previewSize[0], previewSize[1]));

        // Grab the placeholder for the preview view
        previewContainer = findViewById(ViewIds.previewContainerId);

        // PermissionHelper is created last. onResume asks it before building anything else.
        permissionHelper = new PermissionHelper(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressPending = false;
    }
    /**
     * Get analog button press
     *
     * @param event Joystick event
     * @return True if the event was handled
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Joystick moves are handled only while a gamepad was detected at the last passing resume.
        // Batched samples are replayed oldest first, then the current one with history index -1,
        // so the preview gets every step of the movement.
        if(!gamepadActive) {
            return super.onGenericMotionEvent(event);
        }

        // Check that the event came from a game controller
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK)
                == InputDevice.SOURCE_JOYSTICK &&
                event.getAction() == MotionEvent.ACTION_MOVE) {

            // Process all historical axis events
            int historySize = event.getHistorySize();
            for (int i = 0; i < historySize; i++) {
                handleJoystickAxis(event, i);
            }
            handleJoystickAxis(event, -1);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }
    /**
     * Get analog button press (Y axis only)
     *
     * @param event Joystick event
     * @param historyPos History index, or negative for the current value
     */
    private void handleJoystickAxis(MotionEvent event, int historyPos) {
        // The first nonzero value of AXIS_Y, AXIS_HAT_Y and AXIS_RZ is used, in that order of
        // priority, and readings inside an axis's flat zone count as zero. The result goes to
        // dragTouch as a vertical drag with no horizontal part.
        InputDevice inputDevice = event.getDevice();

        float yaxis = getAxisValue(event, inputDevice,
                MotionEvent.AXIS_Y, historyPos);
        if (yaxis == 0) {
            yaxis = getAxisValue(event, inputDevice,
                    MotionEvent.AXIS_HAT_Y, historyPos);
        }
        if (yaxis == 0) {
            yaxis = getAxisValue(event, inputDevice,
                    MotionEvent.AXIS_RZ, historyPos);
        }
        previewView.dragTouch(0.0f, yaxis);
    }
    /**
     * Get keypresses for the D-pad when a game controller is detected.
     *
     * @param keyCode The Android keyboard code for a key that is pushed down
     * @param event The trigger event info
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a first press, with repeat count 0, starts zoom; held-key repeats fall through to
        // the default handling. D-pad up and down start zooming here, and onKeyUp stops it, like
        // the up and down buttons.
        if(!gamepadActive) {
            return super.onKeyDown(keyCode, event);
        }

        boolean handled = false;
        if (event.getRepeatCount() == 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if(previewView != null) previewView.zoomAt(1, 1);
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if(previewView != null)previewView.zoomAt(2, 1);
                    handled = true;
                    break;
            }
        }
        if (handled) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Get keypresses for various buttons and D-pad when a game controller is detected.
     *
     * @param keyCode The Android keyboard code for a key that is pushed up
     * @param event The trigger event info
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Left and right obey the enabled state of the settings and browse buttons, so while the
        // buttons are disabled those keys are consumed without effect. Y toggles the titler
        // without checking the mode button's state.
        if(!gamepadActive) {
            return super.onKeyUp(keyCode, event);
        }

        boolean handled = false;
        if (event.getRepeatCount() == 0) {
            switch (keyCode) {
                // D-pad left: open prefs
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(settingsButton.isEnabled()) openPrefs();
                    handled = true;
                    break;

                // D-pad right: go to file picker
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(browseButton.isEnabled()) openFileBrowser();
                    handled = true;
                    break;

                // "A" button to toggle capture
                case KeyEvent.KEYCODE_BUTTON_A:
                    if(captureButton.isEnabled()) {
                        if (previewView != null) {
                            previewView.toggleRecording();
                        }
                    }
                    handled = true;
                    break;

                // "Y" button to toggle title generator
                case KeyEvent.KEYCODE_BUTTON_Y:
                    if(previewView != null) {
                        previewView.toggleTitler(0);
                    }
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    if(previewView != null)previewView.zoomAt(1, 0);
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (previewView != null)previewView.zoomAt(2, 0);
                    handled = true;
                    break;
            }
        }

        if (handled) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    /**
     * Remove the preview view when going off-screen
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The screen may turn off again while paused. onResume adds KEEP_SCREEN_ON back.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        pendingUri = null;
        // Releasing the sound, removing the view and nulling it happen together, so the next
        // passing onResume finds previewView null and builds a new view, sound and listeners.
        // showAdPending is dropped only when a preview existed.
        if(previewView == null) return;
        // The click sound goes with the preview; createPreview makes a new one on resume.
        clickSound.release();
        ((ViewGroup) previewContainer.getParent()).removeView(previewView);
        previewView = null;
        showAdPending       = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission answers are forwarded to the helper, which onResume consults through
        // checkPermissions.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * Finish setup once permissions are granted and the screen is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A long press interrupted by leaving the screen would leave the flag set and swallow the
        // next tap, so it is cleared here.
        longPressActive     = false;
        // When checkPermissions fails, nothing below runs on this resume: no storage directory, no
        // ad check, no preview and no gamepad scan.
        if (!permissionHelper.checkPermissions()) {
            return; // still waiting
        }

        // Looked up on each passing resume, so getStorageDir handles again a directory that was
        // removed or made read-only in the meantime.
        videoDirPath = getStorageDir(this).getPath();
        checkBillingState();

        // Show ProgressDialog for remaining initialization
        if(progressPending) {
            // Avoid conflict with ad
            if (!interstitialLoader.busy && !pendingDialog) {
                progressDialog.show();
            }
        }
        pendingDialog = false;
        if (previewView == null) createPreview();
        pendingUri = null;

        gamepadActive = detectGamepad();
    }
    /**
     * Stop video capture and finalize file
     */
    public void stopCapture() {
        // Calls the same toggleRecording as the capture button, so it needs a live previewView.
        previewView.toggleRecording();
    }
    /**
     * Enable or disable all UI buttons
     *
     * @param enable Enable if true; disable otherwise
     */
    public void setButtonsEnabled(boolean enable) {
        // The capture button stands in for the whole set: if it is null, setupButtons has not run
        // and no buttons exist. Enabling turns on indices 0 to 3, 7 and 8, but the zoom button (4)
        // is not re-enabled here, and the mode button (6) only when the preview has a custom
        // title; disabling dims all eight to 0.33.
        if(getButton(7) == null) return; // too soon?

        if(enable) {
            getButton(0).setEnabled(true);  getButton(0).setAlpha(1.0f);
            getButton(1).setEnabled(true);  getButton(1).setAlpha(1.0f);
            getButton(2).setEnabled(true);  getButton(2).setAlpha(1.0f);
            getButton(3).setEnabled(true);  getButton(3).setAlpha(1.0f);
            getButton(7).setEnabled(true);  getButton(7).setAlpha(1.0f);
            getButton(8).setEnabled(true);  getButton(8).setAlpha(1.0f);
            if(previewView != null) {
                if (previewView.hasCustomTitle()) {
                    getButton(6).setEnabled(true);
                    getButton(6).setAlpha(1.0f);
                }
            }
        } else {
            recordButton.setEnabled(false);   recordButton.setAlpha(0.33f);
            settingsButton.setEnabled(false); settingsButton.setAlpha(0.33f);
            upButton.setEnabled(false);       upButton.setAlpha(0.33f);
            downButton.setEnabled(false);     downButton.setAlpha(0.33f);
            zoomButton.setEnabled(false);     zoomButton.setAlpha(0.33f);
            modeButton.setEnabled(false);     modeButton.setAlpha(0.33f);
            captureButton.setEnabled(false);  captureButton.setAlpha(0.33f);
            browseButton.setEnabled(false);   browseButton.setAlpha(0.33f);
        }
    }

    /**
     * Set selected button array's enabled state
     *
     * @param indices  Integer array of buttons to modify
     * @param enabled True to enable, false to disable
     */
    public void setButtonGroupEnabled(int[] indices, boolean enabled) {
        if(getButton(7) == null) return;  // too soon?
        if(indices == null) return;

        // Indices follow getButton's numbering. Negative entries are skipped, and each listed
        // button gets its enabled state and an alpha of 1.0 or 0.33.
        for (int i=0; i<indices.length; i++) {
            if(indices[i] < 0) continue; // skip invalid entries

            getButton(indices[i]).setEnabled(enabled);
            if(enabled) {
                getButton(indices[i]).setAlpha(1.0f);
            } else {
                getButton(indices[i]).setAlpha(0.33f);
            }
        }
    }

    /**
     * Enable or disable zoom button longclicks.
     *
     * @param longClickable If true, allow longclick event
     */
    public void setZoomLongClickable(boolean longClickable) {
        // With long clicks off, the focus long press never fires, so releases of the zoom button
        // take the tap path unless the shared flag was left set.
        zoomButton.setLongClickable(longClickable);
    }
    /**
     * Given a button id value returns the button itself
     *
     * @param id Button to manipulate
     * @return A ImageButton whose alpha is modifieable, or null
     */
    public ImageButton getButton(int id) {
        // Index 5 and anything outside 0 to 8 return null. So does every index before setupButtons
        // has run.
        switch(id) {
            case 0: return recordButton;
            case 1: return settingsButton;
            case 2: return upButton;
            case 3: return downButton;
            case 4: return zoomButton;
            case 6: return modeButton;
            case 7: return captureButton;
            case 8: return browseButton;
        }
        return null;
    }
    /**
     * Path of the video storage directory
     */
    public String getVideoDirPath() {
        // Null until the first resume that passes the permission check.
        return videoDirPath;
    }
}
