/*
 * Drives the camera screen's preview: it opens the camera when its surface appears, and each
 * camera frame, delivered on the main thread, is drawn by one FrameRenderer onto the view and,
 * while recording, onto the video encoder's input surface. A recording pairs a
 * VideoRecordingThread with a separate thread that feeds mic audio through an AAC encoder into it,
 * while a one-second tick spends tape time from VhsCam's timer and stops the take when none is
 * left. Detaching from the window stops recording and closes the camera.
 */
package com.evlenex.vhscommon;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.video.VideoRecordingThread;

import camera.control.CameraController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The camera preview. It opens the camera on its surface, records MP4 files with mic audio into
 * the storage dir, saves stills, zooms, focuses and shows the titler.
 */
public class Sview extends SurfaceView implements SurfaceHolder.Callback,
        SurfaceTexture.OnFrameAvailableListener {
    /**
     * The index matches renderer.titlePos, and the name at that index is what toggleTitler stores
     * in titler_pos.
     */
    private static final String[] TITLE_POSITIONS = {"bottom", "center", "top"};
    /**
     * The mic and the AAC encoder both use this rate in mono; they must agree or the recorded
     * audio plays at the wrong speed.
     */
    private static final int AUDIO_RATE = 44100;

    public GestureDetector gestureDetector;
    private final VhsCam activity;
    private final Uri uri;                  /**< Uri handed in by VhsCam; kept, not played */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    private final FrameRenderer renderer = new FrameRenderer();
    private SurfaceTexture cameraTexture = null;
    private CameraController camera = null;
    /**
     * Stays null until a camera opens; frames, recording and stills all do nothing while it is
     * null.
     */
    private Size captureSize = null;

    private VideoRecordingThread recorder = null;
    private MediaCodec audioEncoder = null;
    private AudioRecord audioRecord = null;
    private Thread audioThread = null;
    private volatile boolean paused = false;
    private int zoomDirection = 0;

    public Sview(Context context, AttributeSet attrs, Uri uri) {
        super(context, attrs);
        activity = (VhsCam) context;
        this.uri = uri;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        getHolder().addCallback(this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the rest of the gesture coming, without which taps
                // and long presses are never detected.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (camera != null) camera.triggerAutoFocus(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                setCameraFocus(true);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    // Camera

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // surfaceCreated can run again while the camera is still held, so the camera is opened
        // only when none is held; only onDetachedFromWindow clears it.
        if (camera != null) return;
        cameraTexture = new SurfaceTexture(false);
        cameraTexture.setOnFrameAvailableListener(this, mainHandler);
        camera = new CameraController(activity, cameraTexture, true, false);
        // The choice is stored as a string, so it is parsed here; -1 is passed when it was never
        // set.
        int fpsIndex = Integer.parseInt(prefs.getString("fps_selection", "-1"));
        // On failure the splash, the progress and the disabled buttons stay, and captureSize stays
        // null, which keeps the whole screen inert.
        if (!camera.openCamera(0, fpsIndex)) {
            Log.e("Sview", "No camera could be opened");
            return;
        }
        captureSize = camera.getCaptureSize(-1);
        activity.removeSplash();
        activity.dismissProgress();
        activity.setButtonsEnabled(true);
        activity.setZoomLongClickable(camera.hasFlash() || camera.supportsGain());
        activity.timerOverlay.showDigits(isPortrait());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /** The view leaves the screen when VhsCam pauses: recording stops and the camera closes. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping all main-thread callbacks first stops the zoom repeat and the tape tick, and
        // recording is stopped before the camera closes.
        mainHandler.removeCallbacksAndMessages(null);
        if (isRecording()) toggleRecording();
        if (camera != null) camera.closeCamera();
        camera = null;
        if (cameraTexture != null) cameraTexture.release();
        cameraTexture = null;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        activity.timerOverlay.applyRotation(isPortrait());
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** A camera frame arrived: it is drawn on the preview and, while recording, encoded. */
    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        if (captureSize == null) return;
        // The preview is drawn at the view's size and the encoder copy at the capture size, so the
        // two can differ in aspect.
        renderer.draw(getHolder().getSurface(), getWidth(), getHeight());
        if (recorder != null && !paused) {
            renderer.draw(recorder.videoEncoder.getInputSurface(),
                    captureSize.getWidth(), captureSize.getHeight());
            recorder.requestDrain();
        }
    }

    public void toggleCamera(boolean selfie) {
        if (camera == null) return;
        camera.toggleCamera(selfie);
        // Re-read because the newly chosen camera can have another capture size, which recording
        // and stills both use.
        captureSize = camera.getCaptureSize(-1);
    }

    public void flipSelfie() {
        toggleCamera(true);
    }

    /** A tap focuses; a long press switches the flash, or the gain where there is no flash. */
    public void setCameraFocus(boolean longPress) {
        if (camera == null) return;
        if (!longPress) camera.triggerAutoFocus(getWidth() / 2.0f, getHeight() / 2.0f);
        else if (camera.hasFlash()) camera.toggleFlash();
        else if (camera.supportsGain()) camera.toggleGain();
    }

    // Zoom

    private final Runnable zoomStep = new Runnable() {
        @Override
        public void run() {
            // Each step scales by 5% every 50 ms, so going from 1x to the 4x limit takes about 29
            // steps, roughly 1.4 seconds.
            zoomBy(zoomDirection == 1 ? 1.05f : 1 / 1.05f);
            mainHandler.postDelayed(this, 50);
        }
    };

    /**
     * Zooms in (direction 1) or out (2) while pressed is 1; pressed 0 stops.
     */
    public void zoomAt(int direction, int pressed) {
        mainHandler.removeCallbacks(zoomStep);
        zoomDirection = pressed == 1 ? direction : 0;
        // Running it directly applies the first step at once and schedules the rest; any other
        // direction or a release only stops.
        if (zoomDirection == 1 || zoomDirection == 2) zoomStep.run();
    }

    /** Joystick: pushing up (negative y) zooms in, down zooms out. */
    public void dragTouch(float x, float y) {
        // A y of -1 gives a factor of 1.05 and a y of 1 gives 0.95; a y of 0 leaves the zoom
        // unchanged.
        zoomBy(1.0f - y * 0.05f);
    }

    private void zoomBy(float factor) {
        renderer.zoom = Math.max(1.0f, Math.min(4.0f, renderer.zoom * factor));
    }

    // Titler

    public boolean hasCustomTitle() {
        return prefs.getString("custom_title", "").length() > 0;
    }

    /**
     * Mode 0 shows or hides the custom title; mode 2 moves it to its next position.
     */
    public void toggleTitler(int mode) {
        if (!hasCustomTitle()) return;
        if (mode == 0) {
            // The title text is read from prefs each time it is shown, so settings edits appear on
            // the next show; the colour is re-read whether showing or hiding.
            renderer.title = renderer.title == null ? prefs.getString("custom_title", "") : null;
            renderer.titleColor = Color.parseColor(prefs.getString("titler_color", "white"));
        } else if (mode == 2) {
            // Cycles bottom, center, top and back to bottom, stores the new name and resets
            // titler_scale to 1.0.
            renderer.titlePos = (renderer.titlePos + 1) % TITLE_POSITIONS.length;
            prefs.edit().putString("titler_pos", TITLE_POSITIONS[renderer.titlePos])
                    .putFloat("titler_scale", 1.0f).apply();
        }
    }

    // Recording

    public boolean isRecording() {
        return recorder != null;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    private final Runnable tapeTick = new Runnable() {
        @Override
        public void run() {
            // While paused the tick keeps rescheduling without spending time; once consumeTime
            // returns 0, VhsCam's stopCapture is called and the tick ends.
            if (!paused && activity.timerOverlay.consumeTime(1) == 0) {
                activity.stopCapture();
                return;
            }
            mainHandler.postDelayed(this, 1000);
        }
    };

    public void toggleRecording() {
        if (recorder != null) {
            stopRecording();
            return;
        }
        // Needs an open camera, a known size and at least one unit of tape time, otherwise the
        // call does nothing.
        if (camera == null || captureSize == null || activity.timerOverlay.getRemainingTime() < 1) {
            return;
        }
        Range<Integer> fpsRange = camera.getSelectedFpsRange();
        // The top of the selected range is used, or 30 when none is selected; a reported 30000 is
        // divided down to 3000, 300 and then 30.
        int fps = fpsRange == null ? 30 : fpsRange.getUpper();
        while (fps > 240) fps /= 10;   // some cameras report fps scaled by 10, 100 or 1000
        File file = new File(activity.getVideoDirPath(), "VHS_" + timeStamp() + ".mp4");
        try {
            // The audio encoder is created and started first because the recording thread takes it
            // in its constructor.
            audioEncoder = createAudioEncoder();
            recorder = new VideoRecordingThread(captureSize.getWidth(), captureSize.getHeight(),
                    captureSize.getWidth() * captureSize.getHeight() * 4, fps, 1, true, file,
                    audioEncoder);
        } catch (IOException e) {
            Log.e("Sview", "Couldn't start recording: " + e);
            // releaseAudio frees an encoder created before the failure, and recorder is reset so
            // isRecording stays false.
            releaseAudio();
            recorder = null;
            return;
        }
        paused = false;
        // Must come after recorder is set, because the audio thread captures recorder as the
        // target for its samples.
        startAudio();
        activity.setButtonGroupEnabled(new int[]{0, 1}, false);
        mainHandler.postDelayed(tapeTick, 1000);
    }

    private void stopRecording() {
        // The tick is cancelled and the audio thread joined and released before the recorder is
        // told to stop, so no audio is written after the stop request.
        mainHandler.removeCallbacks(tapeTick);
        releaseAudio();
        recorder.requestStop();
        recorder = null;
        paused = false;
        activity.timerOverlay.saveRemainingTime();
        activity.setButtonGroupEnabled(new int[]{0, 1}, true);
    }

    private MediaCodec createAudioEncoder() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, AUDIO_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        return codec;
    }

    /** Mic samples go through the AAC encoder to the recording thread until recording stops. */
    private void startAudio() {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(AUDIO_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 4096);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        final AudioRecord mic = audioRecord;
        final MediaCodec codec = audioEncoder;
        final VideoRecordingThread target = recorder;
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mic.startRecording();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                byte[] samples = new byte[4096];
                // The loop ends only through the interrupt from releaseAudio; the 10 ms dequeue
                // timeouts keep each pass short so that interrupt is seen quickly.
                while (!Thread.currentThread().isInterrupted()) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        ByteBuffer input = codec.getInputBuffer(in);
                        input.clear();
                        // Reads no more than the input buffer can hold; a negative error result
                        // becomes 0, so an empty buffer is queued rather than the loop failing.
                        int read = Math.max(mic.read(samples, 0, Math.min(samples.length, input.remaining())), 0);
                        input.put(samples, 0, read);
                        codec.queueInputBuffer(in, 0, read, System.nanoTime() / 1000, 0);
                    }
                    int out = codec.dequeueOutputBuffer(info, 10000);
                    if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The output format, which arrives before the first encoded buffer, is
                        // handed to the video encoder so it knows the audio track's format.
                        target.videoEncoder.setAudioFormat(codec.getOutputFormat());
                    } else if (out >= 0) {
                        boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                        // While paused the mic keeps running and its encoded audio is thrown away.
                        if (!config && info.size > 0 && !paused) {
                            target.writeAudio(codec.getOutputBuffer(out), info);
                        }
                        codec.releaseOutputBuffer(out, false);
                    }
                }
                mic.stop();
            }
        }, "AudioEncoder");
        audioThread.start();
    }

    private void releaseAudio() {
        if (audioThread != null) {
            audioThread.interrupt();
            try {
                // Joining makes sure the thread no longer touches the codec or the mic before they
                // are stopped and released.
                audioThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            audioThread = null;
        }
        if (audioRecord != null) audioRecord.release();
        audioRecord = null;
        if (audioEncoder != null) {
            audioEncoder.stop();
            audioEncoder.release();
        }
        audioEncoder = null;
    }

    // Stills

    /** Saves the current frame as a JPG in the storage dir. */
    public void requestStill() {
        if (captureSize == null) return;
        Bitmap frame = renderer.capture(captureSize.getWidth(), captureSize.getHeight());
        File file = new File(activity.getVideoDirPath(), "VHS_" + timeStamp() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("Sview", "Couldn't save still: " + e);
        }
        frame.recycle();
    }

    private static String timeStamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }
}
