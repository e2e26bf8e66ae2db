/*
 * Robolectric shadow of the capture session. It records every repeating and single capture request
 * in one static list shared by all sessions. On a session's first repeating request it calls that
 * session's own state callback onActive, once per session. Both request methods return sequence id
 * 1 and never call the capture callback they are given. Aborting captures does nothing.
 */
package host;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's capture session: it goes active on its first repeating request, as a camera that
 * starts streaming does, and records the requests it gets.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class DeviceCaptureSession extends ShadowCameraCaptureSessionImpl {
    /**
     * Static and never cleared in this class, so requests pile up across sessions and tests unless
     * a caller clears the list.
     */
    public static final List<CaptureRequest> requests = new ArrayList<>();
    @RealObject private CameraCaptureSessionImpl session;
    private boolean active = false;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request,
            CameraCaptureSession.CaptureCallback callback, Handler handler) {
        requests.add(request);
        // The per-shadow flag keeps later repeating requests, such as a changed preview request,
        // from calling onActive again.
        if (!active) {
            active = true;
            CameraCaptureSession.StateCallback state =
                    ReflectionHelpers.getField(session, "mStateCallback");
            state.onActive(session);
        }
        return 1;
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        requests.add(request);
        return 1;
    }

    @Implementation
    protected void abortCaptures() {
    }
}
