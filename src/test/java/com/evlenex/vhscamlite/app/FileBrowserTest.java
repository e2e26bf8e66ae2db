/*
 * Robolectric tests for the lite app's FileBrowser, run against a folder holding one empty MP4 and
 * one small JPEG with different modification times. Setup opens the browser on that folder through
 * EXTRA_TEXT and waits until the item count reads "2 items". Tests check the grid order and the
 * locked import tile, share a previewed file through the content provider, and delete a file from
 * the preview bar.
 */
package com.evlenex.vhscamlite.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlenex.vhscamlite.R;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    private File still;
    private FileBrowser browser;
    private GridView grid;
    private TextView count;

    @Before
    public void setUp() throws Exception {
        Device.setUp(true);
        File dir = new File(Device.STORAGE, "DCIM/VHSCam");
        dir.mkdirs();
        // The MP4 is left empty; only its name and modification time matter here.
        new FileOutputStream(new File(dir, "VHS_1.mp4")).close();
        still = new File(dir, "VHS_2.jpg");
        android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(still));
        // The JPEG gets the later time, so it is listed first after the import tile.
        new File(dir, "VHS_1.mp4").setLastModified(1000000);
        still.setLastModified(2000000);
        browser = Robolectric.buildActivity(FileBrowser.class,
                new Intent().putExtra(Intent.EXTRA_TEXT, dir.getPath())).setup().get();
        grid = browser.findViewById(R.id.grid);
        count = browser.findViewById(R.id.numItems);
        // Waits for the count text so that the grid is filled before any test reads it.
        Device.waitForText(count, "2 items");
    }

    private String label(int position) {
        // Each cell is built directly from the adapter, and its second child is the text label.
        ViewGroup cell = (ViewGroup) grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.getChildAt(1)).getText().toString();
    }

    private ViewGroup previewBar(int position) {
        // Clicking an item opens a preview on top of the content. Touching the preview brings up
        // the bar, which then becomes the newest child.
        grid.performItemClick(null, position, position + 100);
        ViewGroup content = browser.findViewById(android.R.id.content);
        Device.touch(content.getChildAt(content.getChildCount() - 1), MotionEvent.ACTION_DOWN);
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void gridListsMediaAfterTheLockedImportTile() {
        assertEquals("2 items", count.getText().toString());
        // Two files plus the import tile make three grid entries, while the count shows files
        // only.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(browser.getString(R.string.fbrowser_import), label(0));
        assertTrue(label(1).startsWith("[JPG]"));
        assertTrue(label(2).startsWith("[MP4]"));

        // The import tile is locked, so tapping it shows the upgrade dialog instead of importing.
        grid.performItemClick(null, 0, 100);
        assertEquals(browser.getString(R.string.upgrade_importVidTitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // opened without a folder, it lists nothing and leaves no loading dialog up
        assertFalse(Device.loadingLeftUpWithoutFolder(FileBrowser.class));
    }

    @Test
    public void previewSharesThroughTheProvider() {
        ViewGroup bar = previewBar(1);
        ViewGroup content = browser.findViewById(android.R.id.content);
        // The preview's image view sits under the bar, as the second-to-last child.
        assertTrue(Device.find(content.getChildAt(content.getChildCount() - 2), ImageView.class) != null);
        ((ViewGroup) bar.getChildAt(0)).getChildAt(0).performClick();
        // The share button starts a chooser whose EXTRA_INTENT carries the send intent. Its stream
        // must be the provider URI, not a file path.
        Intent send = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.evlenex.vhscamlite.provider/dcim/VHSCam/VHS_2.jpg"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void trashDeletesAndReloads() throws Exception {
        ViewGroup bar = previewBar(1);
        ((ViewGroup) bar.getChildAt(1)).getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // In this dialog, the negative button is the one that deletes.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertFalse(still.exists());
        // After the delete the listing reloads, so the count falls to one.
        Device.waitForText(count, "1 items");
        assertEquals("1 items", count.getText().toString());
    }
}
