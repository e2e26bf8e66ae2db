package app.video;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.evlenex.vhscommon.VhsCam;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class VideoRecordingThread implements Runnable {
    /**
     * Each recording's own encoder, so a stop still queued for the previous recording ends only
     * that one.
     */
    public VideoEncoder                             videoEncoder = null;
    private volatile RecordingHandler               handler;
    private Object                                  lock = new Object();
    private boolean                                 ready;         // under "lock"
    private boolean                                 running;       // under "lock"
    private static ByteBuffer                       sharedBuffer;  // read by encoder thread only
    private static MediaCodec.BufferInfo            sharedBufferInfo = new MediaCodec.BufferInfo(); // read by encoder thread only

    public VideoRecordingThread(
        int width,
        int height,
        int bitRate,
        int frameRate,
        int iFrameInterval,
        boolean audioSyncEnabled,
        File outputFile,
        MediaCodec audioEncoder
        ) throws IOException
    {
        try{
            videoEncoder = new VideoEncoder(width, height, bitRate, frameRate, iFrameInterval, audioSyncEnabled, outputFile, audioEncoder);
        }catch(RuntimeException e){
            videoEncoder = null;
            Toast.makeText(VhsCam.getAppContext(), "Video encoder error. Device may not support this type of video.", Toast.LENGTH_LONG).show();
            throw new IOException("Couldn't create MP4 file");
        }
        
        // Blocks until run() has created the handler, so request methods never see a null handler
        // once construction returns. Interrupts are swallowed and the wait repeats until ready is
        // true.
        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;
            new Thread(this, "TextureMovieEncoder").start();
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
    }

    public boolean isRunning(){
        synchronized (lock) {
            return running;
        }
    }

    //
    // run() executes on encoder thread:
    //
    private void drainEncoder() {
        videoEncoder.drainEncoder(false);
    }

    private void stopEncoder() {
        if (videoEncoder == null) {
            return;
        }
        videoEncoder.drainEncoder(true);
        videoEncoder.releaseEncoder();
    }

    /**
     * Drain requests made before the encoder thread is ready are dropped rather than queued.
     */
    public void requestDrain() {
        synchronized (lock) {
            if (!ready) {
                return;
            }
            // Sent under the lock, since run() clears handler under it once the stop is done.
            handler.sendMessage(handler.obtainMessage(RecordingHandler.MSG_DRAIN));
        }
    }

    /**
     * Hands one encoded audio sample to the encoder thread and waits until it has been written,
     * since the buffer belongs to the audio codec.
     */
    public void writeAudio(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        synchronized (lock) {
            if (!ready) {
                return;
            }
        }
        sharedBuffer = buffer;
        sharedBufferInfo = info;
        handler.sendMessage(handler.obtainMessage(RecordingHandler.MSG_WRITE_AUDIO));
        videoEncoder.drainSemaphore.acquireUninterruptibly();
    }

    /**
     * Stop drains to end of stream, releases the encoder, then quits the looper, which lets run()
     * reset running, ready and handler.
     */
    public void requestStop() {
        handler.sendMessage(handler.obtainMessage(RecordingHandler.MSG_STOP_RECORDING));
    }

    @Override // Runnable
    public void run() {
        // Establish a Looper for this thread, and define a Handler for it.
        Looper.prepare();
        synchronized (lock) {
            handler = new RecordingHandler(this);
            ready = true;
            lock.notify(); // signal the waiting constructor
        }

        Looper.loop();

        // Reached only after the looper quits, so running and ready fall back to false.
        synchronized (lock) {
            running = false;
            ready = false;
            handler = null;
        }
    }

    /**
     * Handles encoder state change requests.  The handler is created on the encoder thread.
     */
    private static class RecordingHandler extends Handler {
        public static final int MSG_STOP_RECORDING = 1;
        public static final int MSG_DRAIN = 2;
        public static final int MSG_WRITE_AUDIO = 3;

        private WeakReference<VideoRecordingThread> recorderRef;

        public RecordingHandler(VideoRecordingThread recorder) {
            recorderRef = new WeakReference<VideoRecordingThread>(recorder);
        }

        @Override  // runs on encoder thread
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;

            // The weak reference means messages for a recorder that has already been collected are
            // silently dropped.
            VideoRecordingThread encoder = recorderRef.get();
            if (encoder == null) {
                return;
            }

            switch (what) {
                case MSG_STOP_RECORDING: {
                    encoder.stopEncoder();
                    Looper.myLooper().quit();
                    break;
                }
                case MSG_DRAIN: {
                    encoder.drainEncoder();
                    break;
                }

                case MSG_WRITE_AUDIO:{
                    encoder.videoEncoder.writeAudioSample(sharedBuffer, sharedBufferInfo);
                    break;
                }

                // Any message code other than the three above is a programming error.
                default: {
                    throw new RuntimeException("Unhandled msg what=" + what);
                }
            }
        }
    }
}
