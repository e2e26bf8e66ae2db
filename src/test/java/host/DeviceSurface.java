/*
 * Robolectric shadow of Surface. After the base shadow posts, it hands the real surface to
 * DeviceCodec.framePosted, which counts and encodes the frame only when an encoder created that
 * surface.
 */
package host;

import android.graphics.Canvas;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurface;

/** The device's surfaces: a posted frame reaches the encoder that owns the surface. */
@Implements(Surface.class)
public class DeviceSurface extends ShadowSurface {
    @RealObject private Surface surface;

    @Implementation
    @Override
    protected void unlockCanvasAndPost(Canvas canvas) {
        super.unlockCanvasAndPost(canvas);
        DeviceCodec.framePosted(surface);
    }
}
