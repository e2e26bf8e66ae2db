/*
 * Robolectric tests for CameraController. Each test registers one back camera with the shadow
 * CameraManager, builds a controller on a fresh Activity and SurfaceTexture, and checks which fps
 * range and capture size it picks. They also check that opening starts autofocus, that a closed
 * camera opens again, and that failed or refused opens return false instead of blocking.
 * openWithin5s runs openCamera on a worker thread with a five-second limit, so a blocked open ends
 * the test with a timeout instead of hanging it. Some tests swap the controller's private device
 * or session callbacks by reflection to inject failures, then put the originals back.
 */
package camera.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Range;
import android.util.Size;

import host.Device;
import host.DeviceCaptureSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    /**
     * Builds a back-facing camera whose only auto-exposure mode is ON, with the given fps ranges
     * and output sizes, and wraps it through the overload below.
     */
    private CameraController controllerFor(Range<?>[] fps, Size... sizes) {
        return controllerFor(Device.camera(CameraCharacteristics.LENS_FACING_BACK,
                new int[]{CameraCharacteristics.CONTROL_AE_MODE_ON}, fps, sizes));
    }

    private CameraController controllerFor(CameraCharacteristics camera) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraManager cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // Only one camera is registered, so index 0 in the tests always refers to it.
        shadowOf(cameras).addCamera("0", camera);
        return new CameraController(activity, new SurfaceTexture(false), true, false);
    }

    private CameraController backCamera() {
        return controllerFor(new Range<?>[]{new Range<>(30, 30)}, new Size(1280, 720));
    }

    /** Opens off the main thread, as a hung open would otherwise hang the test. */
    private static boolean openWithin5s(CameraController controller) throws Exception {
        // get throws TimeoutException after five seconds, so a blocked open fails the test rather
        // than hanging it. Otherwise openCamera's boolean result is passed straight through.
        return Executors.newSingleThreadExecutor().submit(() -> controller.openCamera(0, -1))
                .get(5, TimeUnit.SECONDS);
    }

    @Test
    public void lastFixed30Or60RangeWinsAndOnlyFixedRangesAreOffered() {
        // 15-15, 30-30 and 24-24 are fixed ranges (lower equals upper) and 7-30 is not, so three
        // are offered. Only 30-30 is a fixed range at 30 or 60, so open selects it.
        CameraController controller = controllerFor(new Range<?>[]{new Range<>(15, 15), new Range<>(7, 30),
                new Range<>(30, 30), new Range<>(24, 24)}, new Size(1280, 720));
        Range<Integer>[] offered = controller.getFpsRanges(0);
        assertEquals(3, offered.length);
        controller.openCamera(0, -1);
        assertEquals(new Range<>(30, 30), controller.getSelectedFpsRange());
    }

    @Test
    public void withoutFixedRangesTheHighestLowerLimitNear30Wins() {
        // None of these ranges is fixed. Two end at 30000, and the higher lower limit, 15000 over
        // 7500, puts 15000-30000 first; 20000-60000 is passed over.
        CameraController controller = controllerFor(new Range<?>[]{new Range<>(7500, 30000),
                new Range<>(15000, 30000), new Range<>(20000, 60000)}, new Size(1280, 720));
        assertEquals(new Range<>(15000, 30000), controller.getFpsRanges(0)[0]);
        // Clears the registered cameras so the next controller sees only the new one.
        ShadowCameraManager.reset();   // plain units: the same rule
        controller = controllerFor(new Range<?>[]{new Range<>(15, 30), new Range<>(24, 30),
                new Range<>(7, 15)}, new Size(1280, 720));
        // 15-30 and 24-30 both end at 30, and 24 is the higher lower limit, so 24-30 comes first;
        // 7-15 is passed over.
        assertEquals(new Range<>(24, 30), controller.getFpsRanges(0)[0]);
    }

    @Test
    public void tallestWideSizeUpTo1088LinesIsChosen() {
        // 2560x1440 is taller than 1088 lines and 1080x1080 is not wider than tall, so both are
        // excluded. Of the two remaining 1080-line sizes, the test expects 1440x1080, the one
        // listed first.
        CameraController controller = controllerFor(new Range<?>[]{new Range<>(30, 30)},
                new Size(1280, 720), new Size(1080, 1080), new Size(2560, 1440), new Size(1440, 1080),
                new Size(1920, 1080));
        assertEquals(new Size(1440, 1080), controller.getCaptureSize(0));
        // The ratio is width over height of the chosen size: 1440 / 1080 ≈ 1.333.
        assertEquals(1440f / 1080f, controller.getAspectRatio(0), 0.0001f);
    }

    @Test
    public void firstOpenStartsAutofocusAndAClosedCameraOpensAgain() throws Exception {
        // requests is static and shared across tests, so it is cleared so that only this open's
        // requests are seen.
        DeviceCaptureSession.requests.clear();
        CameraController controller = backCamera();
        assertTrue(controller.openCamera(0, -1));
        assertTrue(DeviceCaptureSession.requests.stream().anyMatch(request ->
                request.get(CaptureRequest.CONTROL_AF_TRIGGER) == CaptureRequest.CONTROL_AF_TRIGGER_START));
        controller.closeCamera();
        // Reopening after closeCamera must finish within the limit and leave camera 0 active
        // again.
        assertTrue(openWithin5s(controller));
        assertEquals(0, controller.getActiveIndex());
    }

    @Test
    public void anOpenThatFailsReturnsFalseInsteadOfWaiting() throws Exception {
        CameraController controller = backCamera();
        // the device reports an error instead of opening
        CameraDevice.StateCallback device = ReflectionHelpers.getField(controller, "deviceStateCallback");
        // The wrapper turns every successful open into ERROR_CAMERA_DEVICE and forwards the other
        // events to the original. The controller must therefore report failure, and an active
        // index of -1 shows no camera was kept.
        ReflectionHelpers.setField(controller, "deviceStateCallback", new CameraDevice.StateCallback() {
            public void onOpened(CameraDevice camera) { device.onError(camera, ERROR_CAMERA_DEVICE); }
            public void onClosed(CameraDevice camera) { device.onClosed(camera); }
            public void onDisconnected(CameraDevice camera) { device.onDisconnected(camera); }
            public void onError(CameraDevice camera, int error) { device.onError(camera, error); }
        });
        assertFalse(openWithin5s(controller));
        assertEquals(-1, controller.getActiveIndex());
        // The real device callback is restored so the next case fails only at session
        // configuration.
        ReflectionHelpers.setField(controller, "deviceStateCallback", device);

        // the capture session cannot be configured
        CameraCaptureSession.StateCallback session = ReflectionHelpers.getField(controller, "sessionStateCallback");
        // Both outcomes are routed to the original onConfigureFailed, so every session
        // configuration reports failure.
        CameraCaptureSession.StateCallback failing = new CameraCaptureSession.StateCallback() {
            public void onConfigured(CameraCaptureSession configured) { session.onConfigureFailed(configured); }
            public void onConfigureFailed(CameraCaptureSession failed) { session.onConfigureFailed(failed); }
        };
        ReflectionHelpers.setField(controller, "sessionStateCallback", failing);
        assertFalse(openWithin5s(controller));

        // a switch whose new session fails leaves a camera that still closes
        ReflectionHelpers.setField(controller, "sessionStateCallback", session);
        // With the real session callback back, the open succeeds and gives a live camera for the
        // switch below.
        assertTrue(openWithin5s(controller));
        ReflectionHelpers.setField(controller, "sessionStateCallback", failing);
        // The switch builds its new session under the failing callback. closeCamera then runs on a
        // worker with a five-second limit, to show that the failed switch does not leave close
        // blocked.
        controller.toggleCamera(false);
        Executors.newSingleThreadExecutor().submit(controller::closeCamera).get(5, TimeUnit.SECONDS);
    }

    /** A camera service that refuses every open, as when a policy disables the camera. */
    @Implements(CameraManager.class)
    public static class RefusingCameras extends ShadowCameraManager {
        @Implementation
        protected void openCamera(String id, CameraDevice.StateCallback callback, Handler handler)
                throws CameraAccessException {
            // Throwing CAMERA_DISABLED means no state callback ever runs, so the controller must
            // treat the exception itself as a failed open.
            throw new CameraAccessException(CameraAccessException.CAMERA_DISABLED);
        }
    }

    @Test
    @Config(shadows = RefusingCameras.class)
    public void aRefusedOpenReturnsFalseInsteadOfWaiting() throws Exception {
        // The @Config shadow replaces this test's CameraManager, so the open is refused at once.
        assertFalse(openWithin5s(backCamera()));
    }

    @Test
    public void aLegacyCameraClosedBeforeItsFocusIsSetIsLeftAlone() {
        CameraCharacteristics legacy = Device.camera(CameraCharacteristics.LENS_FACING_BACK,
                new int[]{CameraCharacteristics.CONTROL_AE_MODE_ON}, new Range<?>[]{new Range<>(30, 30)},
                new Size(1280, 720));
        ShadowCameraCharacteristics shadow = Shadow.extract(legacy);
        // With the hardware level set to LEGACY, the controller delays setting focus after open.
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        CameraController controller = controllerFor(legacy);
        assertTrue(controller.openCamera(0, -1));
        // Closing right after open leaves that delayed focus setting pending. Idling the main
        // looper runs it against the closed camera, and the test passes as long as nothing throws.
        controller.closeCamera();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);   // past the delayed focus setting
    }
}
