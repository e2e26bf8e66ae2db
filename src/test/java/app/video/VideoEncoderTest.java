/*
 * Checks, under Robolectric, how VideoEncoder handles audio that arrives before the first video
 * frame, and how a VideoRecordingThread stop still queued affects the next take. The audio clock
 * is read by reflection from presentationTimeOffset, and each written sample is expected to
 * advance it by one AAC frame of 1024 samples. Helpers draw an empty frame on the encoder's input
 * surface and write 8-byte dummy audio samples.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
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
import java.util.concurrent.CountDownLatch;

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
        // One frame of 1024 samples at 44.1 kHz, about 23219.95 microseconds.
        double frame = 1024 / 44100.0 * 1000000.0;

        writeAudio(encoder, 0);                   // older than the first frame: dropped
        writeAudio(encoder, Long.MAX_VALUE / 2);  // kept
        writeAudio(encoder, Long.MAX_VALUE / 2);  // kept
        // Before any frame has been drained nothing is written, so the clock has not moved.
        assertEquals(0.0, audioClock(encoder), 0.0);

        drawFrame(encoder);
        encoder.drainEncoder(false);
        // Draining the first frame flushes the two kept samples, moving the clock by two frames.
        assertEquals(2 * frame, audioClock(encoder), 0.001);

        writeAudio(encoder, 5);   // after the first frame audio is written as it comes
        // The clock moves by one frame per sample regardless of the sample's own timestamp.
        assertEquals(3 * frame, audioClock(encoder), 0.001);
        encoder.releaseEncoder();
    }

    @Test
    public void withoutSyncAudioBeforeTheFirstFrameIsDropped() throws Exception {
        Device.setUp(true);
        // Same setup as above but with the sixth argument false; the sample written before the
        // first frame never reaches the clock.
        VideoEncoder encoder = new VideoEncoder(640, 480, 1000000, 30, 1, false,
                new File(folder.getRoot(), "b.mp4"), audioCodec());
        writeAudio(encoder, Long.MAX_VALUE / 2);
        drawFrame(encoder);
        encoder.drainEncoder(false);
        assertEquals(0.0, audioClock(encoder), 0.0);
    }

    private static void awaitEnd(VideoRecordingThread recording) throws InterruptedException {
        // Polls for up to two seconds, 200 times 10 ms, and returns even if the thread is still
        // running.
        for (int i = 0; i < 200 && recording.isRunning(); i++) Thread.sleep(10);
    }

    @Test
    public void aStopStillQueuedForTheLastTakeEndsOnlyThatTake() throws Exception {
        Device.setUp(true);
        File first = new File(folder.getRoot(), "first.mp4");
        File second = new File(folder.getRoot(), "second.mp4");
        VideoRecordingThread firstTake = new VideoRecordingThread(640, 480, 1000000, 30, 1, true, first, null);
        drawFrame(firstTake.videoEncoder);
        firstTake.requestDrain();
        // the first take's thread is busy, so its stop waits until the next take has started
        CountDownLatch busy = new CountDownLatch(1);
        // A task that blocks on the latch keeps the first take's handler busy, so the stop below
        // queues behind it.
        ReflectionHelpers.<Handler>getField(firstTake, "handler").post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        firstTake.requestStop();
        // The second take is created while the first take's stop is still pending.
        VideoRecordingThread secondTake = new VideoRecordingThread(640, 480, 1000000, 30, 1, true, second, null);
        busy.countDown();
        awaitEnd(firstTake);

        drawFrame(secondTake.videoEncoder);
        secondTake.requestDrain();
        secondTake.requestStop();
        awaitEnd(secondTake);
        // Both files holding data shows the pending stop ended only the first take, leaving the
        // second to finish on its own stop.
        assertTrue(first.length() > 0);
        assertTrue(second.length() > 0);
    }
}
