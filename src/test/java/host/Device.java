/*
 * Sets up a test phone for each test and gives tests short ways to act on it. setUp must run
 * first. It empties the storage folder and points the external and DCIM directories at it, grants
 * permissions if asked, and registers a back and a front camera built by camera(). It also
 * installs pass-through video and audio encoders and a microphone that paces reads to real time.
 * Finally it resets the static logs of DeviceCaptureSession and DeviceCodec. The other helpers
 * start activities, hand the preview its surface, drain the main looper, send touches, clicks and
 * gamepad input, search the view tree and print it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlenex.vhscommon.Sview;
import com.evlenex.vhscommon.VhsCam;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.nio.file.Paths;

/**
 * Plays the host's part under Robolectric: the phone's storage, cameras, encoders and mic, the
 * user's permission grants, and the surface that the system gives the preview.
 */
public final class Device {
    /**
     * An absolute path under target, so every run writes its files to the same host folder.
     */
    public static final File STORAGE = Paths.get("target", "device-storage").toAbsolutePath().toFile();

    /**
     * Set anew by each setUp; holds the content provider registered for the media authority.
     */
    public static DeviceMediaStore mediaStore;

    private Device() {
    }

    /** A phone with a back camera (with flash) and a selfie camera (without). */
    public static void setUp(boolean grantPermissions) {
        // Emptied first, so files from an earlier test never count in this one.
        deleteTree(STORAGE);
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
        // Makes DCIM under the storage folder, where VhsCam's video folder goes.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        if (grantPermissions) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
        }
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        Range<?>[] fps = {new Range<>(15, 30), new Range<>(30, 30), new Range<>(60, 60)};
        Size[] sizes = {new Size(640, 480), new Size(1280, 720), new Size(1920, 1080)};
        // The auto-flash AE mode gives camera "0" its flash; camera "1" lists plain AE only.
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK,
                new int[]{CameraCharacteristics.CONTROL_AE_MODE_ON,
                        CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH}, fps, sizes));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT,
                new int[]{CameraCharacteristics.CONTROL_AE_MODE_ON}, fps, sizes));
        // Both encoders copy each input buffer straight to the output; 64 and 4096 are the input
        // and output buffer sizes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // For example, a 4096-byte read sleeps 4096000 / 88200 = 46 ms, so audio
                    // arrives at about the pace a real mic would give.
                    Thread.sleep(size * 1000L / 88200);   // 44.1 kHz, 16 bit mono
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so the reading thread can still see it.
                    Thread.currentThread().interrupt();
                }
                // Reports the whole buffer as read while leaving its bytes as they were.
                return size;
            }
        });
        // Every media file reports 200 ms with no preparation delay, so the click sound prepares
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // These static fields keep their values between tests in one JVM, so they are reset here.
        DeviceCaptureSession.requests.clear();
        DeviceCodec.framesEncoded = 0;
        // Registers DeviceMediaStore under the "media" authority and keeps it for tests to read.
        mediaStore = Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
    }

    @SuppressWarnings("unchecked")
    /** A camera's characteristics: its facing, AE modes, fps ranges and preview sizes. */
    public static CameraCharacteristics camera(int facing, int[] aeModes, Range<?>[] fps, Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadow.extract(characteristics);
        c.set(CameraCharacteristics.LENS_FACING, facing);
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, aeModes);
        // The -12 to 12 compensation range bounds the exposure values a test can see.
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // Every size is offered in the PRIVATE format, the format used for output to surfaces.
        for (Size size : sizes) map.addOutputSize(ImageFormat.PRIVATE, size);
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // The array is cast to the Range<Integer>[] the key needs; the unchecked warning is
        // suppressed above.
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, (Range<Integer>[]) fps);
        return characteristics;
    }

    /** Starts VhsCam as the launcher does and gives its preview a surface. */
    public static ActivityController<VhsCam> startCamera() {
        // setup runs create, start, post-create, resume and the visible step, leaving the activity
        // resumed.
        ActivityController<VhsCam> controller = Robolectric.buildActivity(VhsCam.class).setup();
        // The surface callback follows once the preview exists.
        showSurface(controller.get());
        return controller;
    }

    /** The system hands the preview its surface. */
    public static void showSurface(Activity activity) {
        Sview preview = preview(activity);
        // Without a preview, as when permissions are missing, only the looper is drained.
        if (preview != null) preview.surfaceCreated(preview.getHolder());
        // Drains queued main-thread work, so whatever the surface callback queued has run on
        // return.
        idle();
    }

    /** Opens a file browser with no folder in its intent: is a loading dialog left up? */
    public static boolean loadingLeftUpWithoutFolder(Class<? extends Activity> browser) {
        Robolectric.buildActivity(browser).setup();
        idle();
        android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // True only when the newest dialog is a ProgressDialog still showing after the looper is
        // drained.
        return latest instanceof android.app.ProgressDialog && latest.isShowing();
    }

    /** Lets background work (a file listing) finish until the text view shows what is expected. */
    public static void waitForText(TextView view, String expected) throws InterruptedException {
        // Up to 200 tries, 10 ms apart, about two seconds; it returns either way, so the caller
        // must still check the text.
        for (int i = 0; i < 200 && !view.getText().toString().equals(expected); i++) {
            Thread.sleep(10);
            // Idling on each pass lets results queued from the background reach the view.
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Sview preview(Activity activity) {
        // Searches the whole window tree and gives null when no Sview has been added.
        return find(activity.getWindow().getDecorView(), Sview.class);
    }

    /** Opens a settings screen and returns its preference fragment. */
    public static android.preference.PreferenceFragment openSettings(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        // The fragment is looked up in the content frame, where the settings screen places it.
        return (android.preference.PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    /** A tap on a preference. */
    public static void click(android.preference.Preference preference) {
        // Calls the listener directly instead of clicking a view; a preference with no listener
        // would throw here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    public static android.content.SharedPreferences prefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A finger tap on a view. */
    public static void tap(View view) {
        touch(view, android.view.MotionEvent.ACTION_DOWN);
        touch(view, android.view.MotionEvent.ACTION_UP);
        // Down and up follow at once, then the looper is drained so work queued by the touch runs.
        idle();
    }

    /** A finger held on a view until its long press fires, then lifted. */
    public static void longPress(View view) {
        touch(view, android.view.MotionEvent.ACTION_DOWN);
        // The long press is fired straight away instead of waiting out the timeout, before the
        // finger lifts.
        view.performLongClick();
        touch(view, android.view.MotionEvent.ACTION_UP);
        idle();
    }

    public static void touch(View view, int action) {
        // Both times are 0 at point (1, 1) with no meta state; the event is recycled after
        // dispatch because obtain takes it from a pool.
        android.view.MotionEvent event = android.view.MotionEvent.obtain(0, 0, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Plugs in a game controller with a joystick. */
    public static android.view.InputDevice connectGamepad() {
        android.view.InputDevice.getDeviceIds();
        // Id 77, gamepad and joystick sources, and a Y axis from -1 to 1 with a 0.1 flat zone.
        android.view.InputDevice pad = new android.view.InputDevice.Builder().setId(77).setName("Gamepad")
                .setSources(android.view.InputDevice.SOURCE_GAMEPAD | android.view.InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(android.view.MotionEvent.AXIS_Y, android.view.InputDevice.SOURCE_JOYSTICK,
                        -1, 1, 0.1f, 0, 0).build();
        // The pad is put straight into the input manager's device list, so lookups by id 77 find
        // it.
        android.util.SparseArray<android.view.InputDevice> devices = org.robolectric.util.ReflectionHelpers.getField(
                android.hardware.input.InputManagerGlobal.getInstance(), "mInputDevices");
        devices.put(77, pad);
        return pad;
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first in child order, checking the view itself first; the first match wins.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the screen holds: the views shown and any open dialog. */
    public static String describe(Activity activity) {
        // Starts with the activity's class name, then one indented line per visible view.
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName() + "\n");
        describe(activity.getWindow().getDecorView(), "  ", out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still showing is listed, with its title and message.
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = Shadow.extract(dialog);
            out.append("Dialog: ").append(shadow.getTitle()).append(" - ").append(shadow.getMessage()).append('\n');
        }
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        // Invisible and gone views are left out, along with everything under them.
        if (view.getVisibility() != View.VISIBLE) return;
        out.append(indent).append(view.getClass().getSimpleName());
        // Views without an id, whose getId is -1, get no id on their line.
        if (view.getId() > 0) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) out.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) out.append(" (image)");
        if (!view.isEnabled()) out.append(" [disabled]");
        // For example, a disabled button 120 wide and 48 high ends its line with "[disabled]
        // 120x48".
        out.append(' ').append(view.getWidth()).append('x').append(view.getHeight()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), indent + "  ", out);
        }
    }

    /**
     * Removes children first so folders are empty when deleted; listFiles gives null for a plain
     * file or a missing path, which ends the recursion.
     */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
