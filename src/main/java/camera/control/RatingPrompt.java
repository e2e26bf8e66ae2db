/*
 * Forwards to VhsCam's upgrade dialog; the cast throws if the activity is not a VhsCam.
 */
package camera.control;

import android.app.Activity;

import com.evlenex.vhscommon.VhsCam;

/**
 * The upgrade prompt that VhsCam shows on every fifth start.
 */
public class RatingPrompt {
    public static void show(Activity activity) {
        ((VhsCam) activity).showUpgradeDialog();
    }
}
