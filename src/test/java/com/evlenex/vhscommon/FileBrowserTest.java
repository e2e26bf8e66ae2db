/*
 * Robolectric tests for the shared FileBrowser, run against a folder with an MP4, a JPEG and a
 * text file that have set modification times. Setup opens the browser on that folder and waits for
 * the status text to read "2 items", so only media files are counted. Tests cover listing order
 * and labels, the one-time tutorial hint, and the capture tile returning to VhsCam. They also
 * cover fullscreen video and image viewing, sharing through the content provider, and deleting a
 * file together with its cached thumbnail and media-store row, including a delete that fails
 * because the file is already gone.
 */
package com.evlenex.vhscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import app.video.ViewIds;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    private File dir;
    private File movie;
    private File still;
    private FileBrowser browser;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        Device.setUp(true);
        dir = new File(Device.STORAGE, "DCIM/VHSCam");
        dir.mkdirs();
        movie = file("VHS_1.mp4", 1000);
        still = file("VHS_2.jpg", 2000);
        // The text file is the newest, yet it must not appear in the list.
        file("notes.txt", 3000);
        // Only the JPEG gets real image content; the MP4 stays empty, which is why its label is
        // marked as a bad file.
        android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(still));
        browser = Robolectric.buildActivity(FileBrowser.class,
                new Intent().putExtra(Intent.EXTRA_TEXT, dir.getPath())).setup().get();
        Device.waitForText(browser.findViewById(ViewIds.statusText), "2 items");
        grid = browser.findViewById(ViewIds.gridView);
    }

    private File file(String name, long modified) throws Exception {
        File file = new File(dir, name);
        new FileOutputStream(file).close();
        // setLastModified takes milliseconds, so the value passed in is scaled by 1000.
        file.setLastModified(modified * 1000);
        return file;
    }

    private String label(int position) {
        ViewGroup cell = (ViewGroup) grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.getChildAt(1)).getText().toString();
    }

    private void open(int position) {
        // Item clicks pass an id of position + 100, and the looper is idled so the view the click
        // opens is in place.
        grid.performItemClick(null, position, position + 100);
        Device.idle();
    }

    private View toolbarButton(int index) {
        View content = browser.findViewById(android.R.id.content);
        // The fullscreen view is the newest child of the content frame. Clicking it adds the
        // toolbar as a newer child, and each toolbar slot wraps its button as its first child.
        ViewGroup fullscreen = (ViewGroup) ((ViewGroup) content).getChildAt(((ViewGroup) content).getChildCount() - 1);
        fullscreen.performClick();   // a tap shows the toolbar
        ViewGroup toolbar = (ViewGroup) ((ViewGroup) content).getChildAt(((ViewGroup) content).getChildCount() - 1);
        return ((ViewGroup) toolbar.getChildAt(index)).getChildAt(0);
    }

    @Test
    public void listsMediaNewestFirstAfterTheCaptureTile() {
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(browser.getString(app.video.ResString.captureTile), label(0));
        assertTrue(label(1).startsWith("[JPG]"));
        assertTrue(label(2).startsWith("[MP4]"));
        // The empty MP4 has a [BAD FILE] mark at the end of its label.
        assertTrue(label(2).endsWith("[BAD FILE]"));
        assertEquals("2 items", ((TextView) browser.findViewById(ViewIds.statusText)).getText().toString());

        // opened without a folder, it lists nothing and leaves no loading dialog up
        assertFalse(Device.loadingLeftUpWithoutFolder(FileBrowser.class));
    }

    @Test
    public void tutorialHintShowsOnceUntilDismissed() {
        String hint = browser.getString(app.video.ResString.tutorialHint);
        View content = browser.findViewById(android.R.id.content);
        // On first launch the hint bar is the newest child, with the hint text first and the
        // dismiss control second.
        ViewGroup bar = (ViewGroup) ((ViewGroup) content).getChildAt(((ViewGroup) content).getChildCount() - 1);
        assertEquals(hint, ((TextView) bar.getChildAt(0)).getText().toString());
        bar.getChildAt(1).performClick();
        // Dismissing the hint stores false under filebrowser_tutorial and removes the bar, so it
        // is not shown again.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(browser).getBoolean("filebrowser_tutorial", true));
        assertEquals(-1, ((ViewGroup) content).indexOfChild(bar));
    }

    @Test
    public void captureTileGoesBackToTheCamera() {
        open(0);
        // The capture tile starts VhsCam and finishes the browser.
        assertEquals(VhsCam.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void videoPlaysFullscreenAndImageShows() {
        open(2);
        VideoView video = Device.find(browser.findViewById(android.R.id.content), VideoView.class);
        // The video plays from the provider URI, not from a file path.
        assertEquals("content://com.evlenex.vhscamlite.provider/dcim/VHSCam/VHS_1.mp4",
                shadowOf(video).getVideoURIString());
        // A BACK key-up closes the player, so no VideoView is left in the content.
        browser.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP,
                android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(null, Device.find(browser.findViewById(android.R.id.content), VideoView.class));

        open(1);
        ImageView image = Device.find(browser.findViewById(android.R.id.content), ImageView.class);
        assertNotNull(image);
    }

    @Test
    public void shareSendsTheFileThroughTheProvider() {
        open(1);
        toolbarButton(0).performClick();
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        // Sharing wraps the send intent in a chooser. The send intent carries the provider URI as
        // EXTRA_STREAM and an image type for the JPEG.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.evlenex.vhscamlite.provider/dcim/VHSCam/VHS_2.jpg"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", send.getType());
    }

    @Test
    public void infoDeletesFileThumbnailAndMediaStoreRowThenReloads() throws Exception {
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("_data", still.getPath());
        // The row is stored under the video content URI with the JPEG's path, and the delete must
        // leave Device.mediaStore with no paths.
        Device.mediaStore.insert(android.provider.MediaStore.Video.Media.getContentUri("external"), row);
        // The cached thumbnail uses the file name with an upper-case extension and sits in the
        // external cache directory.
        File thumbnail = new File(browser.getExternalCacheDir(), "VHS_2.JPG");
        new FileOutputStream(thumbnail).close();
        open(1);
        // The info button is the second toolbar slot, and in its dialog the negative button
        // deletes.
        toolbarButton(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertFalse(still.exists());
        assertFalse(thumbnail.exists());
        assertTrue(Device.mediaStore.paths.isEmpty());
        Device.waitForText(browser.findViewById(ViewIds.statusText), "1 items");
        // After the reload, the grid holds only the capture tile and the MP4.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("1 items", ((TextView) browser.findViewById(ViewIds.statusText)).getText().toString());
    }

    @Test
    public void failedDeleteSaysSo() {
        // A long press on the MP4 at position 2 opens the delete dialog straight from the grid.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(2, null, grid), 2, 102);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        movie.delete();   // gone before the user confirms
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        // The failure toast names the file that could not be removed.
        assertEquals(browser.getString(app.video.ResString.deleteFailed, "VHS_1.mp4"), ShadowToast.getTextOfLatestToast());
    }
}
