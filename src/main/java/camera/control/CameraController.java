/*
 * Finds the back and front cameras, chooses a preview size and frame-rate ranges for each, and
 * runs a repeating preview into one SurfaceTexture. Cameras at LEGACY hardware level use the old
 * Camera API, and all others use Camera2. The constructor starts a handler thread and probes the
 * cameras into two slots: slot 0 is the back camera and slot 1 the front one. On the Camera2 path,
 * openCamera, toggleCamera and closeCamera block on a SignalGate until a session or device
 * callback on that thread signals it. Those callbacks share openDevice, captureSession,
 * requestBuilder, previewActive and activeIndex with the public methods. Gain, flash and autofocus
 * either edit the shared requestBuilder and resend it as the repeating request, or set
 * Camera.Parameters on the legacy camera.
 */
package camera.control;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Controls the back and selfie cameras through the Camera2 API, falling back to the
 * legacy Camera API on devices with LEGACY hardware level.
 */
public class CameraController {

    /**
     * Per-camera data that detectCameras fills once; the other methods reach it through
     * activeIndex or a slot index.
     */
    private class CameraSlot {
        String cameraId = null;
        CameraCharacteristics characteristics = null;
        StreamConfigurationMap streamConfigMap = null;
        /**
         * Preview size from chooseResolution. createCaptureSession sizes the SurfaceTexture
         * buffers to it, and the legacy path passes it to setPreviewSize.
         */
        Size captureSize = null;
        int sensorOrientation = -1;
        float aspectRatio = 1.0f;
        int hardwareLevel = -1;
        /**
         * Holds either only the fixed ranges or one chosen variable range, as built by
         * chooseFpsRanges; bestFpsIndex and selectedFpsIndex are positions in this array.
         */
        Range<Integer>[] fpsRanges;
        int bestFpsIndex = -1;
        /**
         * Stays -1 until a Camera2 open chooses a range. If it is still negative,
         * createCaptureSession stores bestFpsIndex here.
         */
        int selectedFpsIndex = -1;
        /**
         * Exposure compensation bounds. toggleGain steps by two thirds of the upper bound, and an
         * upper bound of 0 counts as no gain control.
         */
        Range<Integer> exposureRange;
        boolean noiseReductionSupported = false;
        boolean stabilizationSupported = false;
        boolean flashSupported = false;
        boolean gainSupported = false;
        boolean reservedQ = false;
        boolean reservedR = false;
        /**
         * Its focus and flash lists are filled only for LEGACY cameras, and only the legacy focus
         * code reads them.
         */
        CameraModes modes = new CameraModes();
    }
    private class CameraModes {
        boolean flag = false;
        List<String> focusModes;
        List<String> flashModes;
    }

    /**
     * Result of chooseResolution: the chosen size and its width divided by its height.
     */
    private class ResolutionChoice {
        Size size;
        float aspectRatio;
    }

    private volatile Handler mainHandler = null;
    /**
     * Exposure compensation read in onActive when the Camera2 preview starts. toggleGain returns
     * to it once the gain has been raised above it.
     */
    private int initialGain = 0;

    private SurfaceTexture surfaceTexture;
    /**
     * Indexed by the INFO_SUPPORTED_HARDWARE_LEVEL value, so it covers levels 0 to 4 for logging.
     */
    private static final String[] HARDWARE_LEVEL_NAMES = {
        "INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED", /* codevalue 0 */
        "INFO_SUPPORTED_HARDWARE_LEVEL_FULL", /* codevalue 1 */
        "INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY", /* codevalue 2 */
        "INFO_SUPPORTED_HARDWARE_LEVEL_3", /* codevalue 3 */
        "INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL" /* codevalue 4 */
    };


    private Context context;
    /**
     * True while a preview runs. closeCamera clears it before closing the session, so that the
     * session's onClosed also closes the device.
     */
    private boolean previewActive;

    /**
     * Set by onOpened and by closeCamera, and cleared by the device's onClosed. After its wait,
     * openCamera treats null here as a failed open.
     */
    private CameraDevice openDevice;
    private CameraManager cameraManager;
    /**
     * Set in onConfigured. While it is null, the gain, flash, focus and Camera2 toggle methods
     * return without acting.
     */
    private CameraCaptureSession captureSession;
    /**
     * A new builder is made on each Camera2 open. Gain, flash and focus changes are made on it and
     * then resent, so each change keeps the others in place.
     */
    private CaptureRequest.Builder requestBuilder;

    /**
     * Counts every ID the camera manager reports, including IDs that get no slot. The accessors
     * clamp their index to cameraCount - 1.
     */
    private int cameraCount;
    /**
     * The slot in use, or -1 when none is. openCamera sets it before opening, and the Camera2
     * close and the error callbacks reset it.
     */
    private int activeIndex;
    private int pendingIndex;
    private boolean mirrorPreview;
    private boolean recordingHint;
    private boolean frontCameraFound;
    private boolean flagM;
    private long frameTimestamp;
    private long lastChangeTime;
    /**
     * Written by the availability callback on callbackThread.
     */
    private boolean cameraAvailable;

    /**
     * Device, session and availability callbacks all run on its looper. closeCamera quits it, and
     * openCamera starts a new one when the Camera2 path needs it.
     */
    private HandlerThread callbackThread;
    /** Null once closeCamera has quit callbackThread. */
    private Handler callbackHandler;
    private CameraManager.AvailabilityCallback availabilityCallback;

    // Camera API 1 implementation
    private Camera legacyCamera;
    /**
     * Pairs each await in openCamera, toggleCamera and closeCamera with a signal from the
     * session's onActive or the device's onClosed.
     */
    private SignalGate signalGate = null;

    /**
     * Two slots; detectCameras sets slot 1 to null when only one camera exists.
     */
    private CameraSlot[] cameraSlots;



    /**
     * The callback thread is started before detectCameras, which registers the availability
     * callback on its handler. With a null surface, detection is skipped and cameraManager stays
     * null, so openCamera later returns false.
     */
    public CameraController(Activity activity, SurfaceTexture surfaceTexture, boolean recordingHint, boolean mirrorPreview) {
        context = activity;
        previewActive = false;
        signalGate = new SignalGate();
        mainHandler = new Handler(Looper.getMainLooper());
        cameraSlots = new CameraSlot[2];
        cameraSlots[0] = new CameraSlot();
        cameraSlots[1] = new CameraSlot();

        callbackThread = new HandlerThread("stateCallbacksThread");
        callbackThread.start();
        callbackHandler = new Handler(callbackThread.getLooper());
        cameraManager = null;
        requestBuilder = null;
        captureSession = null;
        cameraCount = 0;
        activeIndex = -1;
        frameTimestamp = -1;
        pendingIndex = -1;
        lastChangeTime = -1;
        frontCameraFound = false;
        flagM = false;
        this.recordingHint = recordingHint;
        this.mirrorPreview = mirrorPreview;
        cameraAvailable = false;
        openDevice = null;
        legacyCamera = null;

        if (surfaceTexture == null) {
            Log.e("Cam2Controller", "Couldn't look for a camera. No rendering surface.");
            return;
        }

        this.surfaceTexture = surfaceTexture;
        detectCameras();
    }


    /**
     * Returns the preview size for a slot and its aspect ratio. The slot's camera ID is parsed as
     * an int for the legacy API and CamcorderProfile, so a non-numeric ID throws
     * NumberFormatException. configMap is read only on the Camera2 branch.
     */
    private ResolutionChoice chooseResolution(StreamConfigurationMap configMap, CameraSlot slot) {
        ResolutionChoice choice = new ResolutionChoice();
        Size optimalSize = new Size(-1, -1);
        float optimalAspectRatio = 1.0f;

        int camId = Integer.parseInt(slot.cameraId);

        if (slot.hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            // Pick the largest preview size up to 1088 lines with an aspect ratio of at least
            // 1.3, otherwise keep the camera's default preview size.
            Camera.Size defaultCameraSize;
            // The legacy camera is opened only to read its sizes and is released straight after.
            // Camera.open throws a RuntimeException if the camera is busy.
            Camera cam = Camera.open(camId);
            Camera.Parameters params = cam.getParameters();
            List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();
            defaultCameraSize = params.getPreviewSize();

            cam.release();
            Log.v("Cam2Controller", "    [Camera1] default preview size: " +
                    defaultCameraSize.width + "x" + defaultCameraSize.height);

            if (supportedSizes != null) {
                for (Camera.Size size : supportedSizes) {
                    if (size.height <= 1088 && (float)size.width / (float)size.height >= 1.3) {
                        // The taller size wins, and on equal heights the wider one wins. For
                        // example, from 1920x1080, 1440x1080 and 1280x720, the pick is 1920x1080
                        // with ratio 1.78, because 1440x1080 qualifies at ratio 1.33 but is
                        // narrower.
                        if (size.height > optimalSize.getHeight() ||
                                (size.height == optimalSize.getHeight() && size.width > optimalSize.getWidth())) {
                            optimalSize = new Size(size.width, size.height);
                            defaultCameraSize = size;
                        }
                    }
                }
            }

            // defaultCameraSize holds either the winner or the camera's own default preview size
            // when nothing qualifies, so this path never returns the (-1, -1) start value.
            optimalSize = new Size(defaultCameraSize.width, defaultCameraSize.height);
            optimalAspectRatio = (float)optimalSize.getWidth() / optimalSize.getHeight();
            choice.size = optimalSize;
            choice.aspectRatio = optimalAspectRatio;
            Log.v("Cam2Controller", "Selected SurfaceTexture resolution (legacy mode): " +
                    optimalSize + "  aspect ratio: " + optimalAspectRatio);
        }
        else {
            // The sensor array sizes of both slots are only logged here.
            if (cameraSlots[0].characteristics != null) {
                Rect sensorRect = cameraSlots[0].characteristics.get(
                        CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                Log.v("Cam2Controller", "BACK CAM: Sensor active array size: " +
                        sensorRect.right + "x" + sensorRect.bottom + "  Aspect ratio: " + (float)sensorRect.right / (float)sensorRect.bottom);
            }
            if (cameraSlots[1].characteristics != null) {
                Rect sensorRect = cameraSlots[1].characteristics.get(
                        CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                Log.v("Cam2Controller", "SELFIE CAM: Sensor active array size: " +
                        sensorRect.right + "x" + sensorRect.bottom + "  Aspect ratio: " + (float)sensorRect.right / (float)sensorRect.bottom);
            }

            Size[] previewSizes = configMap.getOutputSizes(SurfaceTexture.class);
            for (Size s : previewSizes)
                Log.v("Cam2Controller", "    Size: " + s.getWidth() + "x" + s.getHeight());

            // Log which camcorder profiles the camera supports, from 1080p down.
            int[] qualityList = new int[] { CamcorderProfile.QUALITY_1080P,
                    CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P,
                    CamcorderProfile.QUALITY_LOW };
            Size[] profileClosestSizes = new Size[qualityList.length];

            // Profile sizes are only logged; a null entry means the camera has no profile at that
            // quality.
            for (int i = 0; i < qualityList.length; i++) {
                if (CamcorderProfile.hasProfile(camId, qualityList[i])) {
                    profileClosestSizes[i] = new Size(
                        CamcorderProfile.get(camId, qualityList[i]).videoFrameWidth,
                        CamcorderProfile.get(camId, qualityList[i]).videoFrameHeight);
                }
                else profileClosestSizes[i] = null;
            }

            for (int i = 0; i < qualityList.length; i++) {
                Size s = profileClosestSizes[i];
                Log.v("Cam2Controller", "    Camera " + camId + " supports profile: " + s);
            }

            // Look for any SurfaceTexture sizes that aren't larger than 1920x1080p and with the
            // proper aspect ratio.
            for (Size s : previewSizes) {
                // Strictly greater height is required, so among equal heights the first in
                // getOutputSizes order is kept. For example, 1920x1080 listed before 1440x1080
                // gives 1920x1080, and the reverse order gives 1440x1080. If nothing qualifies,
                // the size stays (-1, -1) with ratio 1.0.
                if ((s.getHeight() > optimalSize.getHeight()) && s.getHeight() <= 1088
                        && (float)s.getWidth() / (float)s.getHeight() >= 1.3) {
                    optimalSize = s;
                    optimalAspectRatio = (float)s.getWidth() / (float)s.getHeight();
                }
            }

            choice.size = optimalSize;
            choice.aspectRatio = optimalAspectRatio;
            Log.v("Cam2Controller", "Selected SurfaceTexture resolution: " +
                    optimalSize + "  aspect ratio: " + optimalAspectRatio);

        }

        return choice;
    }

    /**
     * Writes the camera count and the hardware levels under "debug_info". For example, two cameras
     * at levels 1 and 0 give "Cams: 2\nCam 0 hwl: 1\nCam 1 hwl: 0\n". commit writes synchronously.
     */
    private void saveDebugInfo() {
        // Store camera configuration info in the shared preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        String debugInfo = "Not available";
        if (cameraCount > 0) {
            debugInfo = "Cams: " + cameraCount + "\n";
            debugInfo += "Cam 0 hwl: " + cameraSlots[0].hardwareLevel + "\n";
            if (cameraCount > 1)
                debugInfo += "Cam 1 hwl: " + cameraSlots[1].hardwareLevel + "\n";
        }
        editor.putString("debug_info", debugInfo);
        editor.commit();
    }


    /**
     * Runs on callbackThread. A successful open leads straight into session creation, and each
     * failure path ends in a device close. onClosed is therefore where a waiting caller learns the
     * outcome.
     */
    private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onClosed(CameraDevice cameraDevice) {
            openDevice = null;
            // Its session is gone with it, so closeCamera does not wait on it after a failed open.
            captureSession = null;
            // Releases the waits in closeCamera and toggleCamera, which block until the device has
            // fully closed, and openCamera's wait when the open failed.
            signalGate.signal();
            Log.v("Cam2Controller", "Camera closed OK. Device ID: " + cameraDevice.getId());
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Log.v("Cam2Controller", "Camera " + cameraDevice.getId() + " disconnected");
            cameraDevice.close();
            // The close call above leads to onClosed, which clears the session and signals any
            // waiting caller.
            activeIndex = -1;
            openDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.e("Cam2Controller", "Error opening camera " + cameraDevice.getId());
            // Closing the device here triggers onClosed and its signal. openCamera then finds
            // openDevice null and returns false.
            activeIndex = -1;
            cameraDevice.close();
        }

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            openDevice = cameraDevice;
            Log.v("Cam2Controller", "Camera " + cameraDevice.getId() + " was opened!");
            // The session is created on this callback thread while openCamera keeps waiting.
            createCaptureSession(cameraDevice);
        }
    };

    /**
     * Builds a record-template request, applies the slot's frame-rate range, sizes the texture and
     * creates a session with one output surface. The session callbacks take over from there.
     */
    private void createCaptureSession(CameraDevice currentCam) {
        if (surfaceTexture == null) {
            Log.e("Cam2Controller",
                    "createCameraCaptureSession: Can't use camera! camSurfaceTexture is null.");
            return;
        }
        if (currentCam == null) {
            Log.e("Cam2Controller",
                    "createCameraCaptureSession: currentCam is null");
            return;
        }
        // activeIndex is -1 after onDisconnected, onError or a Camera2 close.
        if (activeIndex < 0) return;

        try {
            requestBuilder = currentCam.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        }
        catch (CameraAccessException e) {
            Log.e("Cam2Controller", "createCameraCaptureSession: Camera access exception: " + e);
            // Closing the device releases openCamera's wait, as for every failed open below.
            currentCam.close();
            return;
        }

        requestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
                CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD);

        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_AUTO);
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

        Log.v("Cam2Controller", "Setting frame rate for camera " + activeIndex +
                "   frame rate index: " + cameraSlots[activeIndex].bestFpsIndex);
        Log.v("Cam2Controller", "[cam " + activeIndex + "] mCurrentFpsSelection is " +
                cameraSlots[activeIndex].selectedFpsIndex + "  bestFpsSelection: " + cameraSlots[activeIndex].bestFpsIndex + "  Selected range: " + cameraSlots[activeIndex].fpsRanges[cameraSlots[activeIndex].bestFpsIndex]);
        // openCamera stores the caller's in-range index here. A negative value falls back to the
        // best range, and that index is stored so that a reopen through toggleCamera reuses it.
        // For example, openCamera(0, -1) stores -1, so the best range is applied and then
        // recorded.
        if (cameraSlots[activeIndex].selectedFpsIndex >= 0) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    cameraSlots[activeIndex].fpsRanges[cameraSlots[activeIndex].selectedFpsIndex]);
        }
        else {
            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    cameraSlots[activeIndex].fpsRanges[cameraSlots[activeIndex].bestFpsIndex]);
            cameraSlots[activeIndex].selectedFpsIndex = cameraSlots[activeIndex].bestFpsIndex;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as a string. After the branch above, the Camera2 path always stores an index of 0
        // or more here.
        @SuppressWarnings("ConstantConditions") int selection = cameraSlots[activeIndex].selectedFpsIndex;
        editor.putString("fps_selection", String.valueOf(selection));
        editor.commit();

        // Must happen before the Surface is made and the session configured, because Camera2 picks
        // the output size of a SurfaceTexture from its default buffer size. The legacy path uses
        // setPreviewSize instead.
        surfaceTexture.setDefaultBufferSize(cameraSlots[activeIndex].captureSize.getWidth(),
                cameraSlots[activeIndex].captureSize.getHeight());

        Log.v("Cam2Controller", "Camera output texture size (OpenGL camera source texture will be this size): " +
                cameraSlots[activeIndex].captureSize.getWidth() +
                "x" + cameraSlots[activeIndex].captureSize.getHeight());
        // The same Surface is both the request target and the only session output; a target
        // missing from the session outputs would make the capture request fail.
        Surface previewSurface = new Surface(surfaceTexture);
        requestBuilder.addTarget(previewSurface);

        try {
            // Session callbacks run on callbackHandler, the thread that device callbacks use.
            currentCam.createCaptureSession(Arrays.asList(previewSurface), sessionStateCallback,
                    callbackHandler);
        }
        catch (IllegalArgumentException | CameraAccessException e) {
            Log.v("Cam2Controller", "createCameraCaptureSession failed: " + e);
            currentCam.close();
        }
    }

    private final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            captureSession = cameraCaptureSession;
            try {
                // With a null handler, capture callbacks arrive on the calling thread's looper,
                // which here is callbackThread. Starting this repeating request is what moves the
                // session to active and onActive.
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, null);
            }
            catch (CameraAccessException e) {
                Log.e("Cam2Controller", "createCameraCaptureSession: setRepeatingRequest failed");
                // Closing the device leads to its onClosed, which clears openDevice and signals,
                // so openCamera returns false.
                captureSession.getDevice().close();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // No preview without a session: closing the device releases openCamera's wait.
            session.getDevice().close();
        }

        @Override
        public void onReady(CameraCaptureSession session) {
        }

        @Override
        public void onActive(CameraCaptureSession session) {
            // Set before the first autofocus trigger, which needs a running preview, and before
            // the signal, so openCamera returns only after the preview is marked as running.
            previewActive = true;
            // triggerAutoFocus does nothing unless previewActive is already true.
            triggerAutoFocus(-1.0f, -1.0f);

            if (cameraSlots[activeIndex].hardwareLevel ==
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                Camera.Parameters params  = legacyCamera.getParameters();
                if (params != null)
                    initialGain = params.getExposureCompensation();
            }
            else {
                // Reads the compensation value that the record template set. toggleGain later uses
                // it as the level to return to.
                initialGain = requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
            }

            Log.v("Cam2Controller", "Initial gain: " + initialGain);
            signalGate.signal();
        }

        @Override
        public void onCaptureQueueEmpty(CameraCaptureSession session) {
        }

        @Override
        public void onClosed(CameraCaptureSession session) {
            Log.v("Cam2Controller", "CameraCaptureSession.StateCallback onClosed called on tid " +
                    Process.myTid());

            // closeCamera clears previewActive before closing the session, so this closes the
            // device and the device's onClosed releases closeCamera's wait. toggleCamera closes
            // the device itself while previewActive is still true, so this branch is skipped then.
            if (!previewActive) {
                Log.v("Cam2Controller", "About to call cam.close() on thread id " + Process.myTid() +
                        ", waiting for callback to complete");
                openDevice.close();
            }
        }

        @Override
        public void onSurfacePrepared(CameraCaptureSession session, Surface surface) {
        }
    };

    /**
     * Attached to every repeating request and to the autofocus trigger capture; its methods run on
     * callbackThread.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);

            if (previewActive) {
                int camera = activeIndex;
            }
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }
    };

    /**
     * Returns false when there is no camera manager or no camera IDs, or when a legacy camera
     * cannot be opened; slots filled before a failure keep their data. Only the first back camera
     * and the first front camera get a slot.
     */
    private boolean detectCameras() {
        cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null)
            return false;

        // Registered on callbackHandler, so its callbacks stop when closeCamera quits that thread.
        cameraManager.registerAvailabilityCallback(availabilityCallback = new CameraManager.AvailabilityCallback() {
            @Override
            public void onCameraAvailable(String cameraId) {
                super.onCameraAvailable(cameraId);
                cameraAvailable = true;
            }

            @Override
            public void onCameraUnavailable(String cameraId) {
                super.onCameraUnavailable(cameraId);
                cameraAvailable = false;
            }
        }, callbackHandler);

        // List detected cameras and read their characteristics
        CameraCharacteristics characteristics;
        String[] cameraIDs = null;

        try {
            cameraIDs = cameraManager.getCameraIdList();
            // The count includes external or extra cameras that get no slot below.
            cameraCount = cameraIDs.length;
        }
        catch (CameraAccessException e) {
            Log.e("Cam2Controller", "detectCameras: Camera access exception: " + e);
        }

        if (cameraIDs == null || cameraCount < 1) return false;

        Log.v("Cam2Controller", "Detected " + cameraCount + " camera(s)");

        for (int i = 0; i<  cameraCount; i++) {
            if (cameraIDs[i] == null) continue;
            Log.v("Cam2Controller", "Reading camera characteristics for cam " + cameraIDs[i]);

            try {
                characteristics = cameraManager.getCameraCharacteristics(cameraIDs[i]);
            } catch (CameraAccessException e) {
                Log.e("Cam2Controller", "Camera access exception: " + e);
                continue;
            }

            int index = -1;
            // Back cameras go to slot 0 and front cameras to slot 1.
            if (characteristics.get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_BACK) {
                index = 0;
                Log.v("Cam2Controller", "Found back-facing camera (id " + cameraIDs[i] + ")");
            }
            else if (characteristics.get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_FRONT) {
                index = 1;
                frontCameraFound = true;
                Log.v("Cam2Controller", "Found selfie camera (id " + cameraIDs[i] + ")");
            }
            else continue;  // Probably a LENS_FACING_EXTERNAL

            // Keeps the first camera of each facing in ID order. For example, with back cameras
            // "0" and "2", only "0" is stored.
            if (cameraSlots[index].characteristics != null) {
                Log.v("Cam2Controller", "We already detected this camera, skipping camera " + i);
                continue;
            }
            if (cameraSlots[index].cameraId != null) continue;

            cameraSlots[index].characteristics = characteristics;
            cameraSlots[index].cameraId = cameraIDs[i];
            cameraSlots[index].hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            Log.v("Cam2Controller", "[CAMERA " + cameraIDs[i] + "] Supported hardware level: " +
                    HARDWARE_LEVEL_NAMES[cameraSlots[index].hardwareLevel]);

            // Camera2-capable cameras take flash and gain support from their characteristics.
            if (cameraSlots[index].hardwareLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                // Flash is supported if any AE mode can fire it.
                int[] controlModes = cameraSlots[index].characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                for (int mode : controlModes) {
                    if (mode == CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH ||
                        mode == CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH) {
                        cameraSlots[index].flashSupported = true;
                        break;
                    }
                }

                cameraSlots[index].exposureRange = cameraSlots[index].characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                // An upper bound of 0 matches the [0, 0] range that devices report when exposure
                // compensation is unsupported, and it is treated as no gain control.
                if (cameraSlots[index].exposureRange.getUpper() != 0)
                        cameraSlots[index].gainSupported = true;

                Log.v("Cam2Controller", "[CAMERA " + cameraIDs[i] + "] AE range: " + cameraSlots[index].exposureRange);
            }
            else {
                Camera legacy;
                try {
                    // LEGACY cameras are opened by numeric ID to read their parameters and
                    // released at the end. A failure here returns at once, so later cameras are
                    // not probed and saveDebugInfo is not called.
                    legacy = Camera.open(Integer.parseInt(cameraSlots[index].cameraId));
                }
                catch (RuntimeException e) {
                    Log.e("Cam2Controller", "Camera error: " + e);
                    return false;
                }

                if (legacy == null) return false;

                Camera.Parameters params = legacy.getParameters();
                cameraSlots[index].modes.focusModes  = params.getSupportedFocusModes();
                cameraSlots[index].modes.flashModes = params.getSupportedFlashModes();
                if (cameraSlots[index].modes.flashModes != null) {
                    // For legacy cameras, torch support counts as flash support, because
                    // toggleFlash uses torch mode.
                    if (cameraSlots[index].modes.flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        cameraSlots[index].flashSupported = true;
                    }

                    if (cameraSlots[index].modes.flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                }

                cameraSlots[index].exposureRange = new Range<>(params.getMinExposureCompensation(),
                        params.getMaxExposureCompensation());
                if (cameraSlots[index].exposureRange.getUpper() != 0)
                    cameraSlots[index].gainSupported = true;

                Log.v("Cam2Controller", "[CAMERA " + cameraIDs[i] + "] AE range: " + cameraSlots[index].exposureRange);
                legacy.release();
            }

            // Both paths then read the config map, size, orientation and frame rates from the same
            // Camera2 characteristics.
            cameraSlots[index].streamConfigMap = cameraSlots[index].characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            ResolutionChoice choice = chooseResolution(cameraSlots[index].streamConfigMap, cameraSlots[index]);
            cameraSlots[index].captureSize = choice.size;
            cameraSlots[index].aspectRatio = choice.aspectRatio;
            Log.v("Cam2Controller", "[CAMERA " + cameraIDs[i] + "] Largest capture size: " +
                    cameraSlots[index].captureSize.getWidth() + "x" + cameraSlots[index].captureSize.getHeight() +
                    "  aspect ratio: " + cameraSlots[index].aspectRatio);

            cameraSlots[index].sensorOrientation = cameraSlots[index].characteristics.get(
                    CameraCharacteristics.SENSOR_ORIENTATION);
            Log.v("Cam2Controller", "[CAMERA " + cameraIDs[i] + "] Sensor orientation: " +
                    cameraSlots[index].sensorOrientation);

            // Also sets the slot's bestFpsIndex.
            cameraSlots[index].fpsRanges = chooseFpsRanges(cameraSlots[index].characteristics, index);

            int[] nrModes = cameraSlots[index].characteristics.get(
                    CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
            // Support is judged by whether the list exists, not by what it contains.
            if (nrModes != null) {
                cameraSlots[index].noiseReductionSupported = true;
                Log.v("Cam2Controller", "[CAMERA " + cameraIDs[i] + "] Supported noise reduction modes:");

                for (int mode : nrModes)
                    Log.v("Cam2Controller", "    Noise reduction mode " + mode);
            }
            else Log.w("Cam2Controller", "Couldn't query NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES");

            int[] stabModes = cameraSlots[index].characteristics.get(
                    CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
            if (stabModes != null) cameraSlots[index].stabilizationSupported = true;
            else Log.v("Cam2Controller", "[CAMERA " + cameraIDs[i] + "] Video stabilization not supported");
        }

        // With a single camera, a front camera is moved to slot 0 so that index 0 is filled, and
        // slot 1 becomes null. The accessors then clamp every index to 0.
        if (cameraCount == 1) {
            // With a single camera, move a selfie camera into the first slot.
            if (cameraSlots[1].cameraId != null) {
                cameraSlots[0] = cameraSlots[1];
                cameraSlots[1] = null;
            }
        }

        saveDebugInfo();
        return true;
    }

    /**
     * Builds the array stored as the slot's fpsRanges and sets bestFpsIndex into it. Fixed ranges,
     * whose lower and upper limits are equal, are preferred over variable ones.
     */
    private Range<Integer>[] chooseFpsRanges(CameraCharacteristics characteristics, int index) {
        int fixedCount = 0;

        Range<Integer> fpsRanges[] = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

        // get largest available fixed framerate
        cameraSlots[index].bestFpsIndex = 0;

        // First pass: counts the fixed ranges to size the output array.
        for (Range<Integer> r : fpsRanges) {
            Log.v("Cam2Controller", "    FPS range found: " + r.getLower() + "-" + r.getUpper());
            if (r.getLower().intValue() == r.getUpper().intValue()) fixedCount++;
        }

        if (fixedCount > 0) {
            Range<Integer> fpsOutput[] = new Range[fixedCount];

            Log.v("Cam2Controller", "[CAMERA " + index + "] Adding FPS ranges:");

            // fixedCount is reset to 0 and reused as the write cursor into fpsOutput. bestFpsIndex
            // is therefore a position in fpsOutput, not in fpsRanges.
            for (int i = fixedCount = 0; i < fpsRanges.length; i++) {
                if (fpsRanges[i].getLower().intValue() != fpsRanges[i].getUpper().intValue())
                    continue;

                // Both case groups store the current cursor, so the best index is the last fixed
                // range whose rate is 30 or 60 at any scale. If no such range exists, the index
                // stays 0. For example, [15,15], [30,30], [60,60], [24,24] give four entries with
                // best index 2, which is [60,60].
                switch(fpsRanges[i].getUpper().intValue()) {
                    case 30:
                    case 300:
                    case 3000:
                    case 30000:
                        cameraSlots[index].bestFpsIndex = fixedCount;
                        break;

                    case 60:
                    case 600:
                    case 6000:
                    case 60000:
                        cameraSlots[index].bestFpsIndex = fixedCount;
                        break;
                }

                Log.v("Cam2Controller", "    Index " + fixedCount + ": [" + fpsRanges[i].getLower() +
                        ", " + fpsRanges[i].getUpper() + "]");
                fpsOutput[fixedCount++] = fpsRanges[i];
            }

            Range<Integer> best = fpsOutput[cameraSlots[index].bestFpsIndex];
            Log.v("Cam2Controller", "[CAMERA " + index + "] Best FPS selection is index " +
                    cameraSlots[index].bestFpsIndex + ": " + best.getLower() + "-" + best.getUpper());
            return fpsOutput;
        }
        else {
            // Any qualifying range has a lower limit above -1 and so replaces this start value. If
            // none qualifies, the single returned entry is (-1, -1).
            Range<Integer> best = new Range<>(-1, -1);

            // Without fixed ranges, choose among the variable ones by their upper limit,
            // in whichever unit scale the device reports it.
            for (Range<Integer> r : fpsRanges) {
                int upper = r.getUpper().intValue();
                boolean better;
                // The magnitude of the upper limit picks the unit band. In each of the four bands
                // (plain fps and fps scaled by 10, 100 or 1000) a range qualifies only if its upper
                // limit lies strictly between 28 and 32 fps in that unit. Among qualifiers the
                // higher lower limit wins, and on equal lower limits the earlier range stays; for
                // example [15000, 30000] beats [7500, 30000].
                if (upper > 10000)
                    better = upper > 28000 && upper < 32000 &&
                            r.getLower().intValue() > best.getLower().intValue();
                else if (upper > 1000)
                    better = upper > 2800 && upper < 3200 &&
                            r.getLower().intValue() > best.getLower().intValue();
                else if (upper > 100)
                    better = upper > 280 && upper < 320 &&
                            r.getLower().intValue() > best.getLower().intValue();
                else
                    better = upper > 28 && upper < 32 &&
                            r.getLower().intValue() > best.getLower().intValue();

                if (better)
                    best = r;
            }

            // A one-element array, so the bestFpsIndex of 0 set above points at it.
            Range<Integer> fpsOutput[] = new Range[1];
            fpsOutput[0] = best;
            Log.v("Cam2Controller", "Best FPS selection is index 0: " + best);
            return fpsOutput;
        }
    }

    /**
     * Completes a legacy autofocus that triggerAutoFocus started. After a successful focus it
     * switches to continuous-video focus, or to auto focus if that is all the camera lists; after
     * a failed focus it only cancels. triggerAutoFocus checks that focusModes is non-null before
     * starting.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            String focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            if (camera == null) return;
            if (activeIndex < 0) return;

            camera.cancelAutoFocus();
            if (success) {
                try {
                    Camera.Parameters params = camera.getParameters();
                    if (params == null) return;

                    if (!cameraSlots[activeIndex].modes.focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        if (cameraSlots[activeIndex].modes.focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                        else
                            focusMode = null;
                    }

                    if (focusMode != null) {
                        params.setFocusMode(focusMode);
                        camera.setParameters(params);
                    }
                } catch (RuntimeException e) { }
            }
        }
    };

    public int getCameraCount() {
        return cameraCount;
    }

    /**
     * An index of -1 means the active slot, or slot 0 when none is active; an index that is too
     * large is clamped. For example, with cameraCount 1, asking for camera 1 reads slot 0.
     */
    public Size getCaptureSize(int camera) {
        if (camera >= cameraCount) camera = cameraCount - 1;

        CameraSlot slot;
        if (camera != -1) slot = cameraSlots[camera];
        else if (activeIndex < 0) slot = cameraSlots[0];
        else slot = cameraSlots[activeIndex];

        return slot.captureSize;
    }

    /**
     * Uses the same index rules as getCaptureSize.
     */
    public int getSensorRotation(int camera) {
        if (camera >= cameraCount) camera = cameraCount - 1;
        int rotation;

        if (camera != -1) {
            rotation = cameraSlots[camera].sensorOrientation;
            Log.v("Cam2Controller", "Camera " + camera + " rotation is " + rotation);
        }
        else {
            if (activeIndex < 0) {
                rotation = cameraSlots[0].sensorOrientation;
                Log.v("Cam2Controller", "Camera 0 rotation is " + rotation);
            }
            else {
                rotation = cameraSlots[activeIndex].sensorOrientation;
                Log.v("Cam2Controller", "Camera " + activeIndex + " rotation is " + rotation);
            }
        }

        return rotation;
    }

    /**
     * Reports whether any front camera was found during detection, not whether the active camera
     * faces front.
     */
    public boolean isFrontFacing() {
        return frontCameraFound;
    }

    /**
     * Before any camera is opened, this reports slot 0.
     */
    public boolean supportsGain() {
        int index = activeIndex == -1 ? 0 : activeIndex;
        return cameraSlots[index].gainSupported;
    }

    public boolean hasFlash() {
        int index = activeIndex == -1 ? 0 : activeIndex;
        return cameraSlots[index].flashSupported;
    }

    /**
     * Any positive camera argument selects slot 1, and zero or a negative one selects slot 0. The
     * legacy path returns once the preview has started. The Camera2 path blocks the caller until
     * the session is active or the device has closed. Its callbacks release that wait on
     * callbackThread, so it must not be called on that thread.
     */
    public boolean openCamera(final int camera, int fpsIndex) {
        if (cameraManager == null) return false;

        if (camera > 0) activeIndex = 1;
        else activeIndex = 0;

        CameraSlot slot = cameraSlots[activeIndex];
        if (slot == null) return false;

        // The legacy path configures and starts the preview directly, with no session callbacks.
        if (slot.hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            int cameraID = Integer.parseInt(slot.cameraId);
            try { legacyCamera = Camera.open(cameraID); }
            catch (RuntimeException e) { return false; }

            Size captureSize = cameraSlots[activeIndex].captureSize;

            final Camera.Parameters params = legacyCamera.getParameters();
            params.setRecordingHint(recordingHint);
            params.setPreviewSize(captureSize.getWidth(), captureSize.getHeight());

            List<int[]> fpsList = params.getSupportedPreviewFpsRange();
            int fpsRange[] = {0, 0};

            if (fpsList != null) {
                // Use whichever of the first and last ranges has the higher upper limit
                if (fpsList.get(fpsList.size() - 1)[1] > fpsList.get(0)[1]) {
                    // For example, with ranges [15000,15000] and [15000,30000], the last range is
                    // used because 30000 is greater than 15000.
                    fpsRange[0] = fpsList.get(fpsList.size() - 1)[0];
                    fpsRange[1] = fpsList.get(fpsList.size() - 1)[1];
                }
                else {
                    fpsRange[0] = fpsList.get(0)[0];
                    fpsRange[1] = fpsList.get(0)[1];
                }

                Log.v("Cam2Controller", "Setting fps to " + fpsRange[0] + "," + fpsRange[1]);
                params.setPreviewFpsRange(fpsRange[0 ], fpsRange[1]);
            }

            try {
                legacyCamera.setParameters(params);
            }
            catch (RuntimeException e) {
                return false;
            }

            // An IOException is ignored, and the preview is started regardless.
            try {
                legacyCamera.setPreviewTexture(surfaceTexture);
            }
            catch (IOException e) { /*Ignore*/ }

            legacyCamera.startPreview();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // -1 marks that no Camera2 range index applies. apply writes asynchronously, unlike
            // the commit on the Camera2 path.
            editor.putString("fps_selection", String.valueOf(-1));
            editor.apply();

            // Set at once, because this path has no onActive callback to set it.
            previewActive = true;

            // Handler() binds to the calling thread's Looper, so this path needs a thread with a
            // Looper. The focus mode is applied 500 ms after the preview has started, unless this
            // camera has been closed or switched by then.
            final Camera openedCamera = legacyCamera;
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed task does nothing if the camera was closed or replaced within
                    // the 500 ms.
                    if (legacyCamera != openedCamera) return;
                    String focusMode;
                    if (cameraSlots[activeIndex].modes.focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                        focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                    else if (cameraSlots[activeIndex].modes.focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                        focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                    else
                        focusMode = null;

                    if (focusMode != null) {
                        params.setFocusMode(focusMode);
                        try { legacyCamera.setParameters(params); }
                        catch (RuntimeException e) {
                            Log.v("Cam2Controller", "Focus error: " + e);
                        }
                        legacyCamera.cancelAutoFocus();
                    }
                }
            }, 500);
        }
        else {
            // An in-range index is stored as selectedFpsIndex for createCaptureSession. An
            // out-of-range index leaves the previous choice in place, or the best range if there
            // was none. A negative index is stored and leads to the best range.
            if (fpsIndex >= slot.fpsRanges.length)
                fpsIndex = slot.bestFpsIndex;
            else slot.selectedFpsIndex = fpsIndex;

            // callbackHandler is null after closeCamera, so a new thread is started and the
            // availability callback is registered again.
            if (callbackHandler == null) {
                callbackThread = new HandlerThread("stateCallbacksThread");
                callbackThread.start();
                callbackHandler = new Handler(callbackThread.getLooper());
                cameraManager.registerAvailabilityCallback(availabilityCallback, callbackHandler);
            }

            try {
                Log.v("Cam2Controller", "[cam " + activeIndex + "] Opening camera with ID " +
                        cameraSlots[activeIndex].cameraId + " on tid " + Process.myTid());
                cameraManager.openCamera(cameraSlots[activeIndex].cameraId, deviceStateCallback, callbackHandler);
            }
            catch (CameraAccessException e) {
                Log.e("Cam2Controller", "detectCameras: Camera access exception:\n" + e);
                return false;
            }
            catch (SecurityException e) {
                Log.e("Cam2Controller", "detectCameras: Don't have permission to use camera: " + e);
                return false;
            }

            // Wait for a CameraCaptureSession to be created, or for the failed device to close
            signalGate.await();
            // Only the device's onClosed clears openDevice, while onActive leaves it set, so null
            // here means the open failed.
            if (openDevice == null) return false;
        }

        return true;
    }

    /**
     * Switches between the two slots. The legacy path closes the camera and opens the other one.
     * The Camera2 path closes the device, waits for it to close, and reopens.
     */
    public void toggleCamera(boolean selfie) {
        if (activeIndex < 0) return;

        if (cameraSlots[activeIndex].hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            if (legacyCamera == null) return;

            // On the legacy path, closeCamera keeps activeIndex, so the next line flips from the
            // current slot. closeCamera also quits callbackThread here.
            closeCamera();
            if (cameraCount == 1) activeIndex = 0;
            else activeIndex = activeIndex == 1 ? 0 : 1;
            // openCamera maps a positive argument to slot 1 and zero to slot 0. For example, ID
            // "1" selects slot 1 and ID "0" selects slot 0.
            openCamera(Integer.parseInt(cameraSlots[activeIndex].cameraId), 0);

            // Starts the preview again when the open succeeded; when the legacy open failed, the
            // preview is marked stopped.
            if (legacyCamera != null) legacyCamera.startPreview();
            else previewActive = false;
        }
        else {
            if (captureSession == null || !previewActive) return;

            CameraDevice dev = captureSession.getDevice();
            if (dev != null) {
                // Pending captures are aborted before the device closes. previewActive is still
                // true, so the session's onClosed does not close the device a second time, and the
                // device's onClosed releases the await.
                try { captureSession.abortCaptures(); }
                catch (IllegalArgumentException | CameraAccessException e) {
                    Log.v("Cam2Controller", "toggle cameras failed: " + e);
                }

                dev.close();
                signalGate.await();
            }

            // A single camera always uses slot 0. Otherwise selfie forces slot 1, and a false
            // value flips to the other slot.
            if (cameraCount == 1) activeIndex = 0;
            else if (selfie) activeIndex = 1;
            else {
                activeIndex = activeIndex == 1 ? 0 : 1;
                Log.v("Cam2Controller", "activeCamera: " + activeIndex);
            }

            // Reuses the slot's stored frame-rate choice; -1 leads to the best range.
            openCamera(activeIndex, cameraSlots[activeIndex].selectedFpsIndex);
        }
    }

    /**
     * Alternates the exposure compensation between a raised value and initialGain. For example,
     * with range [-12, 12] and initialGain 0, the step is ceil(12 * 0.6667) = ceil(8.0004) = 9.
     * The first call moves 0 to 9, and the second finds 9 above 0 and returns to 0.
     */
    public void toggleGain() {
        if (activeIndex < 0) return;
        CameraSlot slot = cameraSlots[activeIndex];

        if (slot.hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            if (legacyCamera == null) return;
            Camera.Parameters mParameters;
            int desiredGain;
            try {
                mParameters = legacyCamera.getParameters();
                if (mParameters == null) return;

                int min = cameraSlots[activeIndex].exposureRange.getLower();
                int max = cameraSlots[activeIndex].exposureRange.getUpper();
                if (max == 0)
                    return;

                int currentGain = mParameters.getExposureCompensation();
                Log.v("Cam2Controller", "Toggling gain (current gain is " + currentGain + ")" +
                        "  AE range:" + cameraSlots[activeIndex].exposureRange);

                // The raised value is capped at the top of the range; a computed result of 0
                // returns without a change, for example a current gain of -9 with a step of 9.
                desiredGain = currentGain + (int) Math.ceil((float) max * 0.6667f);

                if (desiredGain > max) desiredGain = max;
                if (desiredGain == 0) return;
            } catch (RuntimeException e) {
                Log.v("Cam2Controller", "Gain error: " + e);
                return;
            }

            try {
                // Go back to the initial gain once it has been raised
                if (initialGain < mParameters.getExposureCompensation())
                    desiredGain = initialGain;

                // Either the raised value or initialGain, as chosen above.
                mParameters.setExposureCompensation(desiredGain);
                legacyCamera.setParameters(mParameters);
                Log.v("Cam2Controller", "Setting gain: " + desiredGain);
            } catch (RuntimeException e) { }
        }
        else {
            if (requestBuilder == null
                    || captureSession == null || slot.characteristics == null)
                return;

            int minGain = cameraSlots[activeIndex].exposureRange.getLower();
            int maxGain = cameraSlots[activeIndex].exposureRange.getUpper();
            if (maxGain == 0)
                return;

            // The Camera2 path reads the current value back from the shared builder rather than
            // from a capture result.
            int currentGain = requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
            Log.v("Cam2Controller", "Toggling gain (current gain is " + currentGain + ")" +
                    "  AE range:" + cameraSlots[activeIndex].exposureRange);

            int desiredGain = currentGain + (int) Math.ceil((float) maxGain * 0.6667f);

            if (desiredGain > maxGain) desiredGain = maxGain;
            if (desiredGain == 0) return;

            try {
                // Go back to the initial gain once it has been raised
                if (initialGain < requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))
                    desiredGain = initialGain;

                requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, desiredGain);
                // The changed builder must be resent as the repeating request to take effect.
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, null);
                Log.v("Cam2Controller", "Setting gain: " + desiredGain);
            }
                catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches the torch on or off through the legacy parameters or the Camera2 FLASH_MODE.
     */
    public void toggleFlash() {
        if (activeIndex < 0) return;
        CameraSlot slot = cameraSlots[activeIndex];

        if (slot.hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            if (legacyCamera == null || !slot.flashSupported) return;

            Camera.Parameters mParameters = legacyCamera.getParameters();
            if (!mParameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH))
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            else mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

            try { legacyCamera.setParameters(mParameters); }
            catch (RuntimeException e) { }
        }
        else {
            if (requestBuilder == null || captureSession == null
                    || !slot.flashSupported) return;

            try {
                // 0 is FLASH_MODE_OFF, so only an off flash is turned to torch, and any other mode
                // is switched off.
                if (requestBuilder.get(CaptureRequest.FLASH_MODE) == 0) {
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, null);
                }
                else {
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, null);
                }
            }
            catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public void closeCamera() {
        // Must be cleared before the session closes, so that the session's onClosed also closes
        // the device.
        previewActive = false;

        // With no active camera, this returns before the availability callback is unregistered and
        // the thread is quit.
        if (activeIndex < 0) return;

        if (cameraSlots[activeIndex].hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            if (legacyCamera == null) return;
            legacyCamera.stopPreview();
            legacyCamera.release();
            legacyCamera = null;
        }
        else {
            // With no session, this also returns before the thread is quit.
            if (captureSession == null) return;

            // Saved so that the session's onClosed can close this device.
            openDevice = captureSession.getDevice();
            Log.v("Cam2Controller", "About to call mCaptureSession.close() on tid " +
                    Process.myTid() + ", waiting for callback to complete");
            captureSession.close();
            // Waits for the device's onClosed, which follows the session close.
            signalGate.await();

            // Cleared only on the Camera2 path; the legacy path keeps activeIndex for
            // toggleCamera.
            activeIndex = -1;
            captureSession = null;
        }

        // Quitting the looper stops delivery of every callback bound to callbackHandler,
        // including device state callbacks; the availability callback is dropped with it, and a
        // reopen starts both again.
        cameraManager.unregisterAvailabilityCallback(availabilityCallback);
        callbackThread.quit();
        callbackHandler = null;
    }

    /**
     * Starts a one-shot autofocus on the active camera. Legacy cameras use autoFocus with
     * autoFocusCallback; Camera2 sends a single trigger capture. It does nothing when no camera is
     * active.
     */
    public void triggerAutoFocus(float x, float y) {
        if (activeIndex < 0) return;
        final CameraSlot slot = cameraSlots[activeIndex];

        if (slot.hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            if (legacyCamera == null || slot.modes.focusModes == null) return;

            // Stops any running focus cycle before starting a new one.
            legacyCamera.cancelAutoFocus();

            try {
                Camera.Parameters mParameters = legacyCamera.getParameters();
                if (mParameters == null) return;

                String focusMode;
                // Forces auto mode for the one-shot focus; autoFocusCallback switches back to
                // continuous mode afterwards.
                if (cameraSlots[activeIndex].modes.focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                    focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                else focusMode = null;

                if (focusMode != null) {
                    mParameters.setFocusMode(focusMode);
                    legacyCamera.setParameters(mParameters);
                    legacyCamera.autoFocus(autoFocusCallback);
                }
            } catch (RuntimeException e) {
                Log.v("Cam2Controller", "Focus error: " + e);
            }
        }
        else {
            if (requestBuilder == null || captureSession == null) return;
            // No trigger is sent until onActive has marked the preview as running.
            if (!previewActive) return;

            try {
                // Send a single AF start trigger, then return the repeating request to idle
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                captureSession.capture(requestBuilder.build(), captureCallback, null);
                // The builder is shared, so leaving START in it would re-trigger focus on every
                // repeating frame and on every later gain or flash resend.
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, null);
            }
            catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public int getActiveIndex() { return activeIndex; }
    /**
     * Uses the same index rules as getCaptureSize and returns the slot's own array, which is null
     * for a slot that was never probed.
     */
    public Range<Integer>[] getFpsRanges(int index) {
        if (index >= cameraCount)
            index = cameraCount - 1;

        CameraSlot slot;
        if (index != -1) slot = cameraSlots[index];
        else if (activeIndex < 0) slot = cameraSlots[0];
        else slot = cameraSlots[activeIndex];

        return slot.fpsRanges;
    }

    public float getAspectRatio(int index) {
        if (index >= cameraCount)
            index = cameraCount - 1;

        CameraSlot slot;
        if (index != -1) slot = cameraSlots[index];
        else if (activeIndex < 0) slot = cameraSlots[0];
        else slot = cameraSlots[activeIndex];

        return slot.aspectRatio;
    }

    /**
     * Returns null when no camera is active or no index was chosen. Legacy opens never set
     * selectedFpsIndex, so a legacy slot leaves it at -1.
     */
    public Range<Integer> getSelectedFpsRange() {
        if (activeIndex == -1) return null;
        CameraSlot slot = cameraSlots[activeIndex];
        if (slot.selectedFpsIndex < 0) return null;

        return slot.fpsRanges[slot.selectedFpsIndex];
    }
}
