/*
 * Robolectric shadow of MediaCodec that turns drawing on an encoder's input surface into encoder
 * input. createInputSurface records in a static map which codec owns each new surface. When
 * DeviceSurface posts a frame, framePosted finds that codec and queues a 16-byte buffer.
 * signalEndOfInputStream queues an empty buffer flagged end of stream.
 */
package host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's encoders, for their input surface: each frame drawn on it becomes one encoded
 * sample, and the end of the input stream one end-of-stream buffer.
 */
@Implements(MediaCodec.class)
public class DeviceCodec extends ShadowMediaCodec {
    /**
     * Keyed by surface and shared by all codecs; entries are never removed in this class.
     */
    private static final Map<Surface, MediaCodec> inputSurfaces = new ConcurrentHashMap<>();
    /** Frames that reached an encoder through its input surface. */
    public static volatile int framesEncoded = 0;
    @RealObject private MediaCodec codec;
    private long lastTimeUs = 0;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(false));
        inputSurfaces.put(surface, codec);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** Called when a frame has been posted to a surface. */
    static void framePosted(Surface surface) {
        MediaCodec target = inputSurfaces.get(surface);
        // Frames posted on surfaces that no encoder created here are ignored and are not counted.
        if (target == null) return;
        framesEncoded++;
        ((DeviceCodec) org.robolectric.shadow.api.Shadow.extract(target)).queue(16, 0);
    }

    private void queue(int size, int flags) {
        // Waits up to one second (the timeout is in microseconds) for a free input buffer.
        int index = codec.dequeueInputBuffer(1000000);
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        for (int i = 0; i < size; i++) input.put((byte) i);
        // Timestamps always rise by at least 33333 us. With lastTimeUs 1000000 and a clock reading
        // of 1010000 us, the next one is 1033333. A clock reading past that wins.
        lastTimeUs = Math.max(lastTimeUs + 33333, System.nanoTime() / 1000);
        codec.queueInputBuffer(index, 0, size, lastTimeUs, flags);
    }
}
