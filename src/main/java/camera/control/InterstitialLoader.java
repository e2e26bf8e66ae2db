/*
 * Plays a timed run of full-screen images over an activity and then runs a callback. show adds a
 * black ImageView over the content, and step walks the drawables array, rescheduling itself on the
 * main looper every STEP_MS until the last image has shown, then removes the view and runs the
 * callback. busy and overlay are set in show and cleared only at the end of that run.
 */
package camera.control;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Full-screen overlay that shows its drawables in turn before an interstitial ad, warning that
 * the ad is coming. busy is true exactly while the overlay shows.
 */
public class InterstitialLoader {
    /**
     * Each image stays up this long, so three drawables delay the callback by 1800 ms.
     */
    private static final long STEP_MS = 600;

    public boolean busy = false;
    private final Activity activity;
    private final int[] drawables;
    private final boolean displayWarnings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView overlay = null;

    public InterstitialLoader(Activity activity, int[] drawables, boolean displayWarnings) {
        this.activity = activity;
        this.drawables = drawables;
        this.displayWarnings = displayWarnings;
    }

    /**
     * Shows each drawable for a moment, then hides the overlay and runs then. Without warnings,
     * then runs at once.
     */
    public void show(Runnable then) {
        if (!displayWarnings) {
            then.run();
            return;
        }
        busy = true;
        overlay = new ImageView(activity);
        overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        overlay.setBackgroundColor(0xff000000);
        activity.addContentView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        step(0, then);
    }

    private void step(final int index, final Runnable then) {
        // With an empty drawables array this is reached at once from show, so the overlay is
        // removed again and the callback runs synchronously.
        if (index == drawables.length) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            overlay = null;
            busy = false;
            then.run();
            return;
        }
        overlay.setImageResource(drawables[index]);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                step(index + 1, then);
            }
        }, STEP_MS);
    }
}
