/*
 * Robolectric shadow of the camera device. It takes each capture request builder from the base
 * shadow, sets exposure compensation to 0 and flash mode to off, and returns it. Every template
 * type gets the same two values.
 */
package host;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraDeviceImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

/** The device's camera: its record template holds the defaults that a real camera fills in. */
@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class DeviceCamera extends ShadowCameraDeviceImpl {
    @Implementation
    @Override
    protected CaptureRequest.Builder createCaptureRequest(int templateType) {
        CaptureRequest.Builder builder = super.createCaptureRequest(templateType);
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        return builder;
    }
}
