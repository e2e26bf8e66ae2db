/*
 * Exercises the camera preview view inside a started VhsCam, using the cameras, encoders and
 * microphone that Device sets up. Each test resets the device in setUp and starts the activity
 * with start(). It then presses numbered buttons or the preview itself and reads back state: the
 * private renderer and camera fields through reflection, the capture requests DeviceCaptureSession
 * logged, DeviceCodec's frame count, and the files written to the video folder. Timed behaviour is
 * driven by idling the main looper for set spans. Checks on written files also use real sleeps,
 * since looper idling alone does not let them finish.
 */
package com.evlenex.vhscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureRequest;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import camera.control.CameraController;

import host.Device;
import host.DeviceCaptureSession;
import host.DeviceCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SviewTest {
    private VhsCam cam;
    private Sview preview;

    @Before
    public void setUp() {
        // true grants every runtime permission, so the camera opens without any dialog.
        Device.setUp(true);
    }

    private void start() {
        // startCamera also hands the preview its surface, so the camera is running when the test
        // begins.
        cam = Device.startCamera().get();
        preview = Device.preview(cam);
    }

    /**
     * Reads the renderer's zoom by reflection; it is static and not private so VhsCamTest uses it
     * too.
     */
    static float zoom(Sview preview) {
        return ReflectionHelpers.<FrameRenderer>getField(preview, "renderer").zoom;
    }

    private CameraController camera() {
        return ReflectionHelpers.getField(preview, "camera");
    }

    private File[] files(String extension) {
        // Lists only names ending in the extension; listFiles gives null if the folder does not
        // exist.
        return new File(cam.getVideoDirPath()).listFiles((dir, name) -> name.endsWith(extension));
    }

    private static CaptureRequest lastRequest() {
        // Gives the most recent request the session logged; it throws if none has been logged
        // since the last clear.
        return DeviceCaptureSession.requests.get(DeviceCaptureSession.requests.size() - 1);
    }

    @Test
    public void recordButtonSwitchesCameraAndLongPressGoesToSelfie() {
        start();
        // Index 0 is the back camera and 1 the selfie camera, in the order Device registers them.
        assertEquals(0, camera().getActiveIndex());
        Device.tap(cam.getButton(0));
        assertEquals(1, camera().getActiveIndex());
        Device.tap(cam.getButton(0));
        assertEquals(0, camera().getActiveIndex());
        // A long press always lands on the selfie camera rather than toggling, so a second one
        // leaves the index at 1.
        Device.longPress(cam.getButton(0));
        assertEquals(1, camera().getActiveIndex());
        Device.longPress(cam.getButton(0));
        assertEquals(1, camera().getActiveIndex());
    }

    @Test
    public void cameraClosesWhenVhsCamPauses() {
        org.robolectric.android.controller.ActivityController<VhsCam> controller = Device.startCamera();
        preview = Device.preview(controller.get());
        // The camera is fetched before pausing, because after the pause the preview is gone and
        // its field could not be read.
        CameraController camera = camera();
        MediaPlayer click = ReflectionHelpers.getField(controller.get(), "clickSound");
        controller.pause();
        assertEquals(-1, camera.getActiveIndex());
        assertNull(Device.preview(controller.get()));
        // The click sound player is released as well, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, org.robolectric.Shadows.shadowOf(click).getState());
    }

    @Test
    public void captureTapRecordsMp4AndConsumesTape() throws Exception {
        start();
        // Button 7 is capture: a tap starts recording.
        Device.tap(cam.getButton(7));
        assertTrue(preview.isRecording());
        assertFalse(cam.getButton(1).isEnabled());   // no settings while recording
        // Frames are fed by calling the frame callback directly; each reaches the codec, as the
        // count of 5 checked below shows.
        for (int i = 0; i < 5; i++) preview.onFrameAvailable(null);
        Thread.sleep(500);   // mic audio flows meanwhile
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // Two idle seconds of the main looper take the tape from its 60-second start to 58.
        assertEquals(58, cam.timerOverlay.getRemainingTime());

        Device.tap(cam.getButton(7));
        assertFalse(preview.isRecording());
        assertEquals(5, DeviceCodec.framesEncoded);
        // Stopping writes the remaining time back to rec_time, so the next recording starts from
        // 58.
        assertEquals(58, PreferenceManager.getDefaultSharedPreferences(cam).getInt("rec_time", 0));
        File[] movies = waitForFiles(".mp4");
        assertEquals(1, movies.length);
        assertTrue(movies[0].getName().matches("VHS_\\d{8}_\\d{6}_\\d{3}\\.mp4"));
        assertTrue(movies[0].length() > 5 * 16 + 4096);   // the frames and some mic audio
    }

    private File[] waitForFiles(String extension) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, about five seconds, until the first file exists and
        // is non-empty. If it never does, the loop just ends and the caller's assertions fail.
        for (int i = 0; i < 100 && (files(extension).length == 0 || files(extension)[0].length() == 0); i++) {
            Thread.sleep(50);
        }
        // A last 100 ms lets writing go on after the first bytes appear, before lengths are read.
        Thread.sleep(100);
        return files(extension);
    }

    @Test
    public void recordingStopsWhenTapeRunsOut() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("rec_time", 2).commit();
        start();
        Device.tap(cam.getButton(7));
        // With 2 seconds of tape, 3 idle seconds run past the end, so recording stops by itself
        // and rec_time reaches 0.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(preview.isRecording());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(cam).getInt("rec_time", -1));
        // an empty tape does not record
        Device.tap(cam.getButton(7));
        assertFalse(preview.isRecording());
    }

    @Test
    public void browsePressWhileRecordingPausesWithoutTimeOrFrames() {
        start();
        Device.tap(cam.getButton(7));
        // Pressing and releasing button 8 while recording pauses instead of opening a browser, as
        // the null next activity shows.
        Device.touch(cam.getButton(8), MotionEvent.ACTION_DOWN);
        Device.touch(cam.getButton(8), MotionEvent.ACTION_UP);
        assertTrue(preview.isPaused());
        preview.onFrameAvailable(null);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // While paused, the tape stays at 60 after 3 idle seconds, and the frame fed above is not
        // encoded.
        assertEquals(60, cam.timerOverlay.getRemainingTime());
        assertEquals(0, DeviceCodec.framesEncoded);
        assertNull(org.robolectric.Shadows.shadowOf(cam).getNextStartedActivity());

        // A fresh press resumes; the next frame is then encoded, making the count 1.
        Device.touch(cam.getButton(8), MotionEvent.ACTION_DOWN);
        assertFalse(preview.isPaused());
        preview.onFrameAvailable(null);
        assertEquals(1, DeviceCodec.framesEncoded);
        Device.tap(cam.getButton(7));
    }

    @Test
    public void captureLongPressSavesStill() throws Exception {
        start();
        // A long press on capture saves a still and does not start recording.
        Device.longPress(cam.getButton(7));
        // A 5 ms gap separates the two presses; each still must end up as its own non-empty file.
        Thread.sleep(5);
        Device.longPress(cam.getButton(7));
        assertFalse(preview.isRecording());
        File[] stills = files(".jpg");
        assertEquals(2, stills.length);
        assertTrue(stills[0].length() > 0 && stills[1].length() > 0);
    }

    @Test
    public void zoomButtonsZoomWhileHeld() {
        start();
        Device.touch(cam.getButton(2), MotionEvent.ACTION_DOWN);
        // Holding zoom-in for 500 ms of looper time keeps zooming until past 1.5.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        float zoomedIn = zoom(preview);
        assertTrue(zoomedIn > 1.5f);
        Device.touch(cam.getButton(2), MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        // After release no more zoom is applied, so the value is exactly unchanged.
        assertEquals(zoomedIn, zoom(preview), 0.0f);

        Device.touch(cam.getButton(3), MotionEvent.ACTION_DOWN);
        // Holding zoom-out for 5 seconds runs past the bottom and stops at exactly 1.0.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        Device.touch(cam.getButton(3), MotionEvent.ACTION_UP);
        assertEquals(1.0f, zoom(preview), 0.0f);
    }

    @Test
    public void focusTapsTriggerAutofocusAndLongPressTogglesFlashOrGain() {
        start();
        // Cleared so that request 0 below is the one the tap sends.
        DeviceCaptureSession.requests.clear();
        Device.tap(preview);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START,
                (int) DeviceCaptureSession.requests.get(0).get(CaptureRequest.CONTROL_AF_TRIGGER));
        // the focus button is hidden and left disabled; a long press on the preview does its part
        assertFalse(cam.getButton(4).isEnabled());
        // Each one-second hold on the back camera flips the torch, on then off.
        holdPreview();
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) lastRequest().get(CaptureRequest.FLASH_MODE));
        holdPreview();
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) lastRequest().get(CaptureRequest.FLASH_MODE));

        // the selfie camera has no flash: the long press raises the gain instead
        preview.flipSelfie();
        // On the selfie camera the same call raises exposure compensation to 9, and a second call
        // puts it back to 0, inside the -12 to 12 range Device gives each camera.
        preview.setCameraFocus(true);
        assertEquals(9, (int) lastRequest().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        preview.setCameraFocus(true);
        assertEquals(0, (int) lastRequest().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    /**
     * Holds the finger for one second of looper time so the long press fires on its own timer,
     * unlike Device.longPress, which fires it directly.
     */
    private void holdPreview() {
        Device.touch(preview, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Device.touch(preview, MotionEvent.ACTION_UP);
    }

    @Test
    public void modeButtonShowsCustomTitleAndLongPressMovesIt() {
        // A two-line custom title in yellow is what makes the mode button enabled.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("custom_title", "HAPPY\nBIRTHDAY").putString("titler_color", "yellow").commit();
        start();
        assertTrue(cam.getButton(6).isEnabled());
        FrameRenderer renderer = ReflectionHelpers.getField(preview, "renderer");

        Device.tap(cam.getButton(6));
        // A tap hands the stored title, newline kept, and its colour to the renderer.
        assertEquals("HAPPY\nBIRTHDAY", renderer.title);
        assertEquals(android.graphics.Color.YELLOW, renderer.titleColor);
        Device.longPress(cam.getButton(6));
        // A long press saves the title position under titler_pos, here "center".
        assertEquals("center", PreferenceManager.getDefaultSharedPreferences(cam).getString("titler_pos", ""));
        Device.tap(cam.getButton(6));
        // A second tap takes the title off again.
        assertNull(renderer.title);
    }
}
