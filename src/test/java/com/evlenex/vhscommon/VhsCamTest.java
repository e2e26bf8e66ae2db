/*
 * Checks the main camera activity from launch: how it builds the preview and counts launches. It
 * also covers the order of runtime permission requests, the dialogs on denial or rationale,
 * gamepad keys and joystick mapped to preview actions, and orientation changes. Tests build the
 * activity through Device.startCamera or, where permissions are withheld, through Robolectric
 * directly. They read results from shared preferences, the shadow activity's permission requests
 * and started intents, and the latest alert dialog. setUp grants every permission, so tests about
 * denial take permissions away again before the activity is built.
 */
package com.evlenex.vhscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.video.ViewIds;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VhsCamTest {
    @Before
    public void setUp() {
        Device.setUp(true);
    }

    @Test
    public void startBuildsPreviewOverPlaceholderAndCountsLaunches() {
        VhsCam cam = Device.startCamera().get();

        View placeholder = cam.findViewById(ViewIds.previewContainerId);
        // The preview is placed in the same parent as the placeholder view from the layout.
        assertSame(placeholder.getParent(), Device.preview(cam).getParent());
        // The video folder is created under DCIM on Device's storage.
        File dir = new File(Device.STORAGE, "DCIM/VHSCam");
        assertTrue(dir.isDirectory());
        assertEquals(dir.getPath(), cam.getVideoDirPath());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cam);
        // Both counters go from 0 to 1 on the first launch.
        assertEquals(1, prefs.getInt("launch_count", 0));
        assertEquals(1, prefs.getInt("upgrade_count", 0));
        // A new tape holds 60 seconds.
        assertEquals(60, cam.timerOverlay.getRemainingTime());
        // the numbered ids that the code holds name resources of the right kind
        assertEquals("raw", cam.getResources().getResourceTypeName(app.video.DrawableIds.clickSoundId));
        assertEquals("style", cam.getResources().getResourceTypeName(app.video.StringIds.progressSpinnerThemeId));
        assertEquals("layout", cam.getResources().getResourceTypeName(app.video.LayoutIds.mainLayoutId));
        // the camera runs: buttons enabled, the mode button only with a custom title
        assertTrue(cam.getButton(7).isEnabled());
        assertTrue(!cam.getButton(6).isEnabled());
    }

    @Test
    public void countersStopAtMinusOne() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("launch_count", -1).putInt("upgrade_count", -1).commit();
        VhsCam cam = Device.startCamera().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cam);
        // -1 is a stop value: launching neither changes it nor shows any dialog.
        assertEquals(-1, prefs.getInt("launch_count", 0));
        assertEquals(-1, prefs.getInt("upgrade_count", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void permissionsAreAskedInOrderAndDenialShowsSettingsDialog() {
        // Storage, camera and audio are all withheld, so the first check fails at storage.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_IMAGES);
        ActivityController<VhsCam> controller = Robolectric.buildActivity(VhsCam.class).setup();
        ShadowActivity activity = shadowOf(controller.get());
        // Storage is asked first, under request code 17, for the two media permissions.
        assertEquals(17, activity.getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES),
                Arrays.asList(activity.getLastRequestedPermission().requestedPermissions));
        // No preview is built while a permission is missing.
        assertNull(Device.preview(controller.get()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
        // Pausing and resuming runs the checks again; with storage granted, the camera is asked
        // next, under 18.
        controller.pause().resume();
        assertEquals(18, activity.getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        // With the camera granted too, audio is asked under 20.
        assertEquals(20, activity.getLastRequestedPermission().requestCode);

        // The denial result is delivered by hand, as a user refusing would deliver it.
        controller.get().onRequestPermissionsResult(20, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Can't Record Audio",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // the dialog holds the checks until its OK sends the user to the settings
        controller.pause().resume();
        assertEquals(20, activity.getLastRequestedPermission().requestCode);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        // The button opens this app's details page in the system settings.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                activity.getNextStartedActivity().getAction());

        // below API 33 the storage request asks for the older permission
        controller.get().onRequestPermissionsResult(17, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Request code 17 leads to the storage dialog title.
        assertEquals("Can't Access Storage",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void rationaleExplainsThenAsksAgain() {
        // Only the camera is denied; storage stays granted from setUp, so the camera is the first
        // missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ActivityController<VhsCam> controller = Robolectric.buildActivity(VhsCam.class).setup();
        ShadowActivity activity = shadowOf(controller.get());
        // With the rationale flag set, no request is sent at first; a dialog explains instead.
        assertNull(activity.getLastRequestedPermission());
        assertEquals("Can't Access Camera",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        // After the button, the camera is asked for under 18, the same code as in the ordered
        // checks.
        assertEquals(18, activity.getLastRequestedPermission().requestCode);
    }

    @Test
    public void gamepadKeysAndJoystickReachThePreview() {
        InputDevice pad = Device.connectGamepad();
        VhsCam cam = Device.startCamera().get();
        Sview preview = Device.preview(cam);

        // D-pad up, pressed and released, zooms in past 1.0.
        cam.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        cam.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        float zoom = SviewTest.zoom(preview);
        assertTrue(zoom > 1.0f);

        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // Joystick Y at -0.8 lies inside the pad's -1 to 1 range; pushing the stick up zooms
        // further.
        coords[0].setAxisValue(MotionEvent.AXIS_Y, -0.8f);
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords,
                0, 0, 1, 1, pad.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0);
        // The shadow ties the event to the pad, so the event reports the pad as its device.
        shadowOf(stick).setDevice(pad);
        // true shows the activity took the event.
        assertTrue(cam.onGenericMotionEvent(stick));
        assertTrue(SviewTest.zoom(preview) > zoom);

        // Button A on key up toggles recording, like a tap on capture.
        cam.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(preview.isRecording());
        cam.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(!preview.isRecording());

        // Button Y toggles the title, like the mode button.
        cam.onKeyUp(KeyEvent.KEYCODE_BUTTON_Y, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_Y));
        assertEquals(null, ReflectionHelpers.<FrameRenderer>getField(preview, "renderer").title);  // no custom title

        // D-pad left opens the settings screen.
        cam.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(PrefScreen.class.getName(),
                shadowOf(cam).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void portraitHidesTheContentFrame() {
        ActivityController<VhsCam> controller = Device.startCamera();
        Configuration portrait = new Configuration(controller.get().getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        android.view.ViewGroup content = controller.get().findViewById(android.R.id.content);
        // In portrait the whole content frame is hidden.
        assertEquals(View.INVISIBLE, content.getVisibility());
        // The last child of the content frame is the tape counter view.
        View digits = content.getChildAt(content.getChildCount() - 1);
        assertEquals(-90f, digits.getRotation(), 0f);   // the tape digits follow

        Configuration landscape = new Configuration(portrait);
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // Back in landscape, the frame shows again.
        assertEquals(View.VISIBLE, controller.get().findViewById(android.R.id.content).getVisibility());
    }
}
