/*
 * Walks an activity through the storage, camera and microphone runtime permissions, one group at a
 * time. checkPermissions tests them in that order and, at the first one missing, either shows a
 * rationale dialog or requests it, and returns false, so it has to be called again after each
 * result. Denials reported to onRequestPermissionsResult open a dialog whose OK button sends the
 * user to this app's system settings page. The dialogShown flag ties these together: while a
 * settings dialog is up, checks return false and results are ignored.
 */
package camera.control;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

public class PermissionHelper {

    /**
     * Activity used to build every dialog and to make every permission check and request.
     */
    private Activity activity;
    /**
     * Bit flags set as each permission group is found granted; they are only ever added to, never
     * cleared.
     */
    private int permissionState;
    /**
     * True from the moment a settings dialog is shown until its OK button is pressed; while true,
     * checkPermissions returns false and permission results are dropped.
     */
    private boolean dialogShown;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
        this.permissionState = 0;
        this.dialogShown = false;
    }


    /**
     * Shows a dialog that cannot be cancelled, whose only button dismisses it and opens this app's
     * details page in system settings, where the user can grant permissions by hand.
     */
    private void showSettingsDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Create an intent to launch the app's Settings screen
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Create a URI using Uri.fromParts() that targets the current app's package
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
                // Cleared only here, after launching settings, so a back press or an outside tap
                // can never leave it stuck or clear it early.
                dialogShown = false;
            }
        });
        // Set before show() so that a result arriving while the dialog opens is already ignored.
        dialogShown = true;
        builder.create().show();
    }

    /**
     * Explains why a permission is needed, then on OK issues the request that btnCode names: 17
     * for storage, 18 for camera, 20 for microphone. The request code equals btnCode, so the
     * result reaches the matching case in onRequestPermissionsResult. Unlike the settings dialog
     * it does not set dialogShown. The dialog is built on the field, while the request goes
     * through the activity parameter.
     */
    private void showRationaleDialog(String title, String message, int btnCode, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                String[] permissions = null;
                // Any code other than 17, 18 or 20 only dismisses the dialog.
                switch (btnCode) {
                    case 17:
                        // External Storage
                        requestStoragePermission(activity);
                        break;
                    case 18:
                        // Camera
                        permissions = new String[] { Manifest.permission.CAMERA };
                        ActivityCompat.requestPermissions(activity, permissions, 18);
                        break;
                    case 20:
                        // Mic
                        permissions = new String[] { Manifest.permission.RECORD_AUDIO };
                        ActivityCompat.requestPermissions(activity, permissions, 20);
                        break;
                }
            }
        });
        builder.create().show();
    }


    /**
     * Sends the storage request with code 17. From API 33 it asks for both media permissions,
     * video and images. From API 30 to 32 both variables hold READ_EXTERNAL_STORAGE, and below 30
     * both hold WRITE_EXTERNAL_STORAGE.
     */
    private void requestStoragePermission(Activity activity) {
        // Pick the storage permissions that apply to the running API level.
        String storagePermVideo = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String storagePermImages = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            storagePermVideo = Manifest.permission.READ_MEDIA_VIDEO;
            storagePermImages = Manifest.permission.READ_MEDIA_IMAGES;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            storagePermVideo = Manifest.permission.READ_EXTERNAL_STORAGE;
            storagePermImages = Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        String[] permissions = new String[] { storagePermVideo, storagePermImages };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 the two entries are equal, so a one-element array is sent. On API 31
            // useVersion is 0 and the array is { READ_EXTERNAL_STORAGE }; on API 28 it is 1 and
            // the array is { WRITE_EXTERNAL_STORAGE }.
            int useVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 0 : 1;
            permissions = new String[] { useVersion == 0 ? storagePermVideo : storagePermImages };
        }
        ActivityCompat.requestPermissions(activity, permissions, 17);
    }


    /**
     * Handles results for request codes 17, 18 and 20 and ignores any other code. For a denied
     * entry it opens the settings dialog. grantResults must be at least as long as permissions,
     * index by index. Nothing is requested again here, so a grant only counts on the next
     * checkPermissions call.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Drops results while a settings dialog is open, so a second one is not stacked on top of
        // it.
        if (dialogShown)
            return;

        // Check each element in permissions and handle accordingly
        switch (requestCode) {
            case 17:
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    // Stops after the first denial in a storage result, because showSettingsDialog
                    // sets the flag, so at most one dialog opens even when both media permissions
                    // are denied.
                    if (dialogShown)
                        break;
                    // Below API 33 the storage request asks for READ or WRITE_EXTERNAL_STORAGE.
                    if (permission.equals(Manifest.permission.READ_MEDIA_VIDEO)
                            || permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                            || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResult == PackageManager.PERMISSION_DENIED)
                            showSettingsDialog("Can't Access Storage", "Storage permission is denied. You'll need to enable it in your device settings.");
                    } else if (permission.equals(Manifest.permission.READ_MEDIA_IMAGES)) {
                        if (grantResult == PackageManager.PERMISSION_DENIED)
                            showSettingsDialog("Can't Access Storage", "Storage permission is denied. You'll need to enable it in your device settings.");
                    } else if (permission.equals(Manifest.permission.CAMERA)) {
                        // Camera and microphone entries are matched here as well, although the
                        // shown code requests those two only under codes 18 and 20.
                        if (grantResult == PackageManager.PERMISSION_DENIED)
                            showSettingsDialog("Permissions Denied", "Permission to use the camera is denied. You'll need to enable it in your device settings.");
                    } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                        if (grantResult == PackageManager.PERMISSION_DENIED)
                            showSettingsDialog("Permissions Denied", "Permission to record audio is denied. You'll need to enable it in your device settings.");
                    }
                }
                break;
            // Camera denial from a request with code 18, sent either by checkPermissions or by the
            // rationale dialog.
            case 18:
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    if (permission.equals(Manifest.permission.CAMERA)) {
                        if (grantResult == PackageManager.PERMISSION_DENIED )
                            showSettingsDialog("Can't Access Camera", "Permission to use the camera is denied. You'll need to enable it in your device settings.");
                    }
                }
                break;
            // Microphone denial from a request with code 20.
            case 20:
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                        if (grantResult == PackageManager.PERMISSION_DENIED)
                            showSettingsDialog("Can't Record Audio", "Permission to record audio is denied. You'll need to enable it in your device settings.");
                    }
                }
                break;
        }

    }


    /**
     * Returns true when storage, camera and microphone are all granted; below API 23 it returns
     * true without checking anything. Otherwise it starts handling the first missing group, in the
     * order storage, camera, microphone, and returns false, so getting through all three takes
     * repeated calls.
     */
    public boolean checkPermissions() {
        // A settings dialog is open, so it reports not ready and starts no other request.
        if (dialogShown)
            return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Check for permission first
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33, storage counts as granted only when both media permissions are
                // held, and a rationale is shown if either one calls for it.
                if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED || androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_VIDEO)
                        || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_IMAGES)) {
                        // Additional rationale should be displayed
                        showRationaleDialog("Can't Access Storage", "I don't have permission to access the device's storage. You'll need to grant permission before using the app.", 17, activity);
                    } else {
                        // Permission has not been granted yet. Request it directly.
                        requestStoragePermission(activity);
                    }
                    return false;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30 to 32 checks read access only.
                if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showRationaleDialog("Can't Access Storage", "I don't have permission to access the device's storage. You'll need to grant permission before using the app.", 17, activity);
                    } else {
                        requestStoragePermission(activity);
                    }
                    return false;
                }
            } else {
                // API 23 to 29 checks write access.
                if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showRationaleDialog("Can't Access Storage", "I don't have permission to access the device's storage. You'll need to grant permission before using the app.", 17, activity);
                    } else {
                        requestStoragePermission(activity);
                    }
                    return false;
                }
            }
            // the state flags reuse the request codes 17, 18 and 20
            permissionState |= 0x11;

            // Camera is checked only once storage passes; a missing camera permission returns
            // before the microphone is looked at.
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                permissionState |= 0x12;
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                    showRationaleDialog("Can't Access Camera", "I don't have permission to access the camera. You'll need to grant permission before using the app.", 18, activity);
                } else {
                    ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.CAMERA}, 18);
                }
                return false;
            }

            if (androidx.core.content.ContextCompat.checkSelfPermission(this.activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                permissionState |= 0x14;
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                    showRationaleDialog("Can't Record Sound", "I don't have permission to record sound. You'll need to grant permission before using the app.", 20, activity);
                } else {
                    ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.RECORD_AUDIO}, 20);
                }
                return false;
            }
            // Reaching this test means all three flags were set earlier in this same call, so it
            // yields true. A permission revoked later is caught by the checks above, since the
            // flags are never cleared.
            if ((permissionState & 0x11) == 0x11 && (permissionState & 0x14) == 0x14 && (permissionState & 0x12) == 0x12) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

}
