/*
 * Tracks a recording-time allowance in seconds, capped at 120, and draws it over the activity's
 * content view as a row of copies of one bitmap. Each copy stands for ten seconds, and the last
 * one is clipped to the seconds left in its ten. addTime and consumeTime change the count: addTime
 * rebuilds the row and stores the value under "rec_time", while consumeTime trims the existing row
 * on the main thread. applyRotation moves and scales the whole row for a portrait preview.
 */
package camera.control;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Size;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

public class RecordingTimerOverlay {

    private Handler handler;

    private Context context;
    /**
     * Row of digit containers. It is null whenever nothing is shown, which showDigits,
     * applyRotation and consumeTime test.
     */
    private FrameLayout digitLayer;
    private FrameLayout contentLayer;
    /**
     * Seconds left. It is kept at or below 120, and consumeTime never lets it drop below 0.
     */
    private int remainingTime;
    private int offsetX;
    private int offsetY;
    private float scale;
    private Bitmap digitBitmap;
    private SharedPreferences prefs;
    private Size previewSize;
    private Size videoSize;

    class DigitView extends AppCompatImageView {

        public int width;
        public int height;

        /**
         * The view's size is the bitmap's pixel size times scale, so a 40x60 bitmap at scale 1.5
         * gives 60x90; the bitmap, set as background, is stretched to that size.
         */
        DigitView(Context context, float scale) {
            super(context);
            setBackground(new BitmapDrawable(getResources(), digitBitmap));
            width = (int) (digitBitmap.getWidth() * scale);
            height = (int) (digitBitmap.getHeight() * scale);
            setScaleType(ScaleType.MATRIX);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            layoutParams.gravity = Gravity.LEFT;
            setLayoutParams(layoutParams);
        }

    }

    /**
     * Starts from currentTime capped at 120 and decodes the bitmap for resId at inTargetDensity,
     * so that density sets the bitmap's pixel size and with it every digit's size. Nothing is
     * drawn until showDigits is called.
     */
    public RecordingTimerOverlay(Context context, int currentTime, int offsetX, int offsetY, float scale, int inTargetDensity, int resId, Size videoSize, Size previewSize) {
        this.context = context;
        digitLayer = null;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.videoSize = videoSize;
        this.previewSize = previewSize;

        // Main-thread handler, so consumeTime can be called from any thread and still change views
        // on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        // context must be an Activity for this cast to succeed.
        contentLayer = (FrameLayout) ((Activity)context).findViewById(android.R.id.content);
        remainingTime = currentTime;
        if (currentTime > 120) {
            remainingTime = 120;
        }
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = scale;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTargetDensity = inTargetDensity;

        digitBitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /**
     * Amounts below 1 are ignored. The row is torn down and rebuilt because showDigits returns
     * early while a row exists. The rebuilt row is unrotated even if the old one was rotated, and
     * the new total is written to preferences.
     */
    public void addTime(int secondsToAdd) {
        if (secondsToAdd < 1) {
            return;
        }
        remainingTime += secondsToAdd;
        if (remainingTime > 120) {
            remainingTime = 120;
        }

        if (digitLayer != null) {
            contentLayer.removeView(digitLayer);
            digitLayer = null;
        }

        showDigits(false);

        saveRemainingTime();
    }

    /**
     * Does nothing when no time is left or when a row is already shown. Example: 35 seconds gives
     * mod10 5, deltaTo10 5 and a total of 40, so 4 images with the last at half width. 30 gives
     * mod10 10 and deltaTo10 0, so 3 full images. 7 gives 1 image at 70% width.
     */
    public void showDigits(boolean isOrientationPortrait) {
        if (remainingTime < 1) {
            return;
        }

        if (digitLayer != null) {
            return;
        }

        // tenths of the last digit that are filled (a full digit counts as 10)
        int mod10 = remainingTime % 10;
        if (mod10 == 0 && remainingTime >= 10) {
            mod10 = 10;
        }
        int deltaTo10 = (10 - mod10) % 10;

        int totalSec = remainingTime + deltaTo10;
        int numDigits = totalSec / 10;

        digitLayer = new FrameLayout(context);

        int maxWidth = 0;
        int maxHeight = 0;

        for (int i = 0; i < numDigits; i++) {
            DigitView digitView = new DigitView(context, scale);
            digitView.setAlpha(0.65f);

            int oneWidth = digitView.width;

            if (i == numDigits - 1) {
                // The row size is set on the last pass. Each slot is one image width plus a 16%
                // gap, so width 50 gives slots of 58 and 4 images give 232. The last container is
                // narrowed to mod10 tenths of the width, which crops its image on the right.
                maxWidth = ((int)(digitView.width * 0.16f) + digitView.width) * numDigits;
                maxHeight = digitView.height;
                oneWidth = (int)(oneWidth * (mod10 / 10.0f));
            }

            FrameLayout container = new FrameLayout(context);
            container.addView(digitView);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(oneWidth, digitView.height);
            layoutParams.leftMargin = ((int)(digitView.width * 0.16f) + digitView.width) * i;
            layoutParams.topMargin = 0;

            digitLayer.addView(container, layoutParams);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(maxWidth, maxHeight);
        layoutParams.leftMargin = offsetX;
        layoutParams.topMargin = offsetY;
        // Pivot at the top-left, so the rotation and scaling in applyRotation turn the row about
        // its anchor point at the margins.
        digitLayer.setPivotX(0.0f);
        digitLayer.setPivotY(0.0f);
        contentLayer.addView(digitLayer, layoutParams);

        if (isOrientationPortrait) {
            applyRotation(true);
        }
    }

    public boolean canAddTime() {
        return remainingTime < 120;
    }

    public int getRemainingTime() {
        return remainingTime;
    }

    public void hideOverlay() {
        contentLayer.removeView(digitLayer);
        digitLayer = null;
    }

    /**
     * With rotate true, turns the row -90 degrees about its top-left corner so it runs upward from
     * the anchor, places that anchor near the lower left of a 16:9 band centred vertically in the
     * preview, and shrinks it. False restores the constructor offsets, no rotation and full scale.
     * Worked example for a 1080x1920 preview: trueHeight is 607.5, heightDelta is 656 + 47 = 703,
     * topMargin is 1217 and the scale is about 0.256.
     */
    public void applyRotation(boolean rotate) {
        if (digitLayer == null) {
            return;
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) digitLayer.getLayoutParams();

        if (rotate) {

            // center the rotated digits horizontally over the preview
            int widthDelta = (videoSize.getWidth() - previewSize.getWidth()) / 2;
            digitLayer.setRotation(-90);
            layoutParams.leftMargin = widthDelta + (int)(previewSize.getWidth() * 0.025f);

            // height of a 16:9 area as wide as the preview
            float trueHeight = previewSize.getWidth() / 1.7778f;
            int heightDelta = (previewSize.getHeight() - (int)trueHeight) / 2 + (int)(0.078f * trueHeight);
            layoutParams.topMargin = previewSize.getHeight() - heightDelta;

            float scaleFactor = trueHeight / previewSize.getHeight() * 0.81f;
            digitLayer.setScaleX(scaleFactor);
            digitLayer.setScaleY(scaleFactor);
        } else {
            layoutParams.leftMargin = offsetX;
            layoutParams.topMargin = offsetY;
            digitLayer.setRotation(0);

            digitLayer.setScaleX(1.0f);
            digitLayer.setScaleY(1.0f);
        }

        digitLayer.setLayoutParams(layoutParams);
    }

    /**
     * Clamps at zero and returns the new value at once. The view update is posted, so it reads
     * remainingTime when it runs, not when it is posted. With no row shown, only the count
     * changes. The update removes trailing containers until numDigits remain, then resizes the
     * last one to mod10 tenths of an image width.
     */
    public int consumeTime(int secondsToConsume) {
        remainingTime -= secondsToConsume;
        if (remainingTime < 0) {
            remainingTime = 0;
        }
        if (digitLayer == null) {
            return remainingTime;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Once time runs out, the row is removed and digitLayer is reset.
                if (remainingTime == 0) {
                    hideOverlay();
                    return;
                }

                // For example, 41 shows five images. Consuming 2 gives 39 and numDigits 4, so the
                // last container is removed and the new last one set to 90% width. Consuming 20
                // instead gives 21 and numDigits 3, so two containers go.
                int mod10 = remainingTime % 10;
                int deltaTo10 = 10 - mod10;

                int totalSec = remainingTime + deltaTo10;
                int numDigits = totalSec / 10;

                FrameLayout container = (FrameLayout) digitLayer.getChildAt(digitLayer.getChildCount() - 1);
                while (numDigits < digitLayer.getChildCount()) {
                    digitLayer.removeView(container);
                    container = (FrameLayout) digitLayer.getChildAt(digitLayer.getChildCount() - 1);
                }

                int oneWidth = (int) ((digitBitmap.getWidth() * scale) * (mod10 / 10.0f));

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
                layoutParams.width = oneWidth;
                container.setLayoutParams(layoutParams);
            }
        });
        return remainingTime;
    }

    /**
     * commit writes to storage synchronously, on the calling thread.
     */
    public void saveRemainingTime() {
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("rec_time", getRemainingTime());
            edit.commit();
        }
    }

}
