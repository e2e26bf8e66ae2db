package camera.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraManager;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    private CameraController controllerFor(Range<?>[] fps, Size... sizes) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraManager cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", Device.camera(CameraCharacteristics.LENS_FACING_BACK,
                new int[]{CameraCharacteristics.CONTROL_AE_MODE_ON}, fps, sizes));
        return new CameraController(activity, new SurfaceTexture(false), true, false);
    }

    @Test
    public void lastFixed30Or60RangeWinsAndOnlyFixedRangesAreOffered() {
        CameraController controller = controllerFor(new Range<?>[]{new Range<>(15, 15), new Range<>(7, 30),
                new Range<>(30, 30), new Range<>(24, 24)}, new Size(1280, 720));
        Range<Integer>[] offered = controller.getFpsRanges(0);
        assertEquals(3, offered.length);
        controller.openCamera(0, -1);
        assertEquals(new Range<>(30, 30), controller.getSelectedFpsRange());
    }

    @Test
    public void withoutFixedRangesTheHighestLowerLimitNear30Wins() {
        CameraController controller = controllerFor(new Range<?>[]{new Range<>(7500, 30000),
                new Range<>(15000, 30000), new Range<>(20000, 60000)}, new Size(1280, 720));
        assertEquals(new Range<>(15000, 30000), controller.getFpsRanges(0)[0]);
        ShadowCameraManager.reset();   // plain units: the same rule
        controller = controllerFor(new Range<?>[]{new Range<>(15, 30), new Range<>(24, 30),
                new Range<>(7, 15)}, new Size(1280, 720));
        assertEquals(new Range<>(24, 30), controller.getFpsRanges(0)[0]);
    }

    @Test
    public void tallestWideSizeUpTo1088LinesIsChosen() {
        CameraController controller = controllerFor(new Range<?>[]{new Range<>(30, 30)},
                new Size(1280, 720), new Size(1080, 1080), new Size(2560, 1440), new Size(1440, 1080),
                new Size(1920, 1080));
        assertEquals(new Size(1440, 1080), controller.getCaptureSize(0));
        assertEquals(1440f / 1080f, controller.getAspectRatio(0), 0.0001f);
    }
}
