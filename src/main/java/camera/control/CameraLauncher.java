/*
 * Starts the VhsCam camera screen from the given activity and then finishes that activity.
 */
package camera.control;

import android.app.Activity;
import android.content.Intent;

import com.evlenex.vhscommon.VhsCam;

/**
 * Takes the user from a screen back to the camera.
 */
public class CameraLauncher {
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, VhsCam.class);
        // These flags reuse a VhsCam already running lower in the task instead of stacking a new
        // one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }
}
