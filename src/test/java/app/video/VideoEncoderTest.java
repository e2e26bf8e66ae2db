package app.video;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;


import host.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static MediaCodec audioCodec() throws Exception {
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }

    private static void writeAudio(VideoEncoder encoder, long timeUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 8, timeUs, 0);
        encoder.writeAudioSample(ByteBuffer.allocate(8), info);
    }

    private static void drawFrame(VideoEncoder encoder) {
        Surface surface = encoder.getInputSurface();
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
    }

    private static double audioClock(VideoEncoder encoder) {
        return ReflectionHelpers.<Double>getField(encoder, "presentationTimeOffset");
    }

    @Test
    public void audioBeforeTheFirstFrameIsQueuedAndOnlyTheNotOlderPartKept() throws Exception {
        Device.setUp(true);
        VideoEncoder encoder = new VideoEncoder(640, 480, 1000000, 30, 1, true,
                new File(folder.getRoot(), "a.mp4"), audioCodec());
        double frame = 1024 / 44100.0 * 1000000.0;

        writeAudio(encoder, 0);                   // older than the first frame: dropped
        writeAudio(encoder, Long.MAX_VALUE / 2);  // kept
        writeAudio(encoder, Long.MAX_VALUE / 2);  // kept
        assertEquals(0.0, audioClock(encoder), 0.0);

        drawFrame(encoder);
        encoder.drainEncoder(false);
        assertEquals(2 * frame, audioClock(encoder), 0.001);

        writeAudio(encoder, 5);   // after the first frame audio is written as it comes
        assertEquals(3 * frame, audioClock(encoder), 0.001);
        encoder.releaseEncoder();
    }

    @Test
    public void withoutSyncAudioBeforeTheFirstFrameIsDropped() throws Exception {
        Device.setUp(true);
        VideoEncoder encoder = new VideoEncoder(640, 480, 1000000, 30, 1, false,
                new File(folder.getRoot(), "b.mp4"), audioCodec());
        writeAudio(encoder, Long.MAX_VALUE / 2);
        drawFrame(encoder);
        encoder.drainEncoder(false);
        assertEquals(0.0, audioClock(encoder), 0.0);
    }
}
