/*
 * Shows a full-screen grid of MP4 videos and JPG photos from a directory passed in the launching
 * intent, newest first, with a capture tile at the head of the grid. When resumed, the activity
 * lists the directory on a worker thread and hands the result to the main thread, where
 * EntryAdapter draws each cell from a shared set of size parameters. Tapping a file opens a
 * FullscreenView that plays the video or shows the image, with a toggling toolbar for sharing,
 * selecting or deleting. Delete removes the file, its cached thumbnail and its MediaStore row,
 * then lists the directory again. Gamepad and back keys are routed both here and in
 * FullscreenController so the full-screen view can be driven without touch.
 */
package com.evlenex.vhscommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import camera.control.CameraLauncher;

import app.video.DrawableIds;
import app.video.LayoutIds;
import app.video.ResString;
import app.video.StringIds;
import app.video.ViewIds;

/**
 * Activity that owns every shared field below; the inner classes read and write them directly
 * instead of receiving them as arguments.
 */
public class FileBrowser extends Activity {
    /**
     * Prefix of the FileProvider authority: shareFile and FullscreenView.showFile append
     * ".provider" to it. onCreate overwrites it before any file is opened.
     */
    private static String authorityPrefix = "com.evlenex.vhscamcorder";
    /**
     * When true, tapping the capture tile calls CameraLauncher.launch; otherwise it calls
     * VhsCam.startVideoPicker. onCreate sets it to true.
     */
    private static boolean isLite = false;
    /**
     * Read only by showActionBar: the select button's container is added only for MP4 files while
     * this is false. onCreate sets it to true.
     */
    private static boolean allowSharing = false;

    /**
     * String resource ids, resolved with getString when used; itemCountFormat takes the file count
     * and the delete formats take the file name.
     */
    private final static int itemCountFormat = ResString.itemCount;
    private final static int emptyMessage = ResString.noItems;
    private final static int captureTileText = ResString.captureTile;
    private final static int tutorialHint = ResString.tutorialHint;
    private final static int tutorialDismiss = ResString.tutorialDismiss;
    private final static int shareChooserTitle = ResString.shareTitle;
    private final static int deleteDialogTitle = ResString.deleteTitle;
    private final static int deleteConfirmFormat = ResString.deleteConfirm;
    private final static int deleteFailedText = ResString.deleteFailed;

    /**
     * Extensions matched case-insensitively by listMediaFiles; an MP4 match marks the entry as a
     * video and picks the video branch in getView.
     */
    private final static String mediaExtensions[] = {"mp4", "jpg"};

    /**
     * View id generated in onCreate for the full-screen toolbar; showActionBar looks it up to
     * decide whether the bar is showing.
     */
    private int overlayId;
    /**
     * Root view size after updateLayoutSizes, swapped if needed so width is the long side in
     * landscape and the short side in portrait.
     */
    private int screenWidth, screenHeight;
    private View rootView;
    /**
     * Handler on the main looper; reloadEntries uses it to reach the UI thread from its worker
     * thread.
     */
    private Handler mainHandler = null;
    private SharedPreferences prefs = null;
    /**
     * Set when the tutorial hint is dismissed so this activity instance does not show it again;
     * the stored preference keeps it hidden across launches.
     */
    private boolean tutorialShown = false;

    /**
     * Directory from the intent; stays null when none was passed, and reloadEntries then does
     * nothing.
     */
    private String directoryPath = null;
    private ProgressDialog loadingDialog = null;
    /**
     * Grid data, replaced as a whole on the main thread by reloadEntries; element 0 is always null
     * for the capture tile once loaded.
     */
    private ArrayList<BrowserItem> entries = null;
    private GridView gridView = null;
    private TextView statusText = null;

    /**
     * Thumbnail padding in View.setPadding order: left, top, right, bottom; updateLayoutSizes sets
     * only the top value.
     */
    private int thumbPadding[] = {0, 0, 0, 0};
    /**
     * Height in pixels of the tutorial hint and the full-screen toolbar, computed in
     * updateLayoutSizes as a share of the screen's short side.
     */
    private int barHeight = 0;
    /**
     * Label size passed to TextView.setTextSize, so in scaled pixels; 11 in landscape and 7.26 in
     * portrait.
     */
    private float labelTextSize = 11;

    /**
     * Shared LayoutParams objects that updateLayoutSizes mutates in place; getView applies them to
     * every new or reused cell.
     */
    private AbsListView.LayoutParams itemLayoutParams = null;
    private LinearLayout.LayoutParams thumbLayoutParams = null;
    private LinearLayout.LayoutParams labelLayoutParams = null;

    /**
     * Built in onCreate with the pattern "MMM d" and the default locale; used for the date in each
     * cell label.
     */
    private SimpleDateFormat dateFormat = null;
    /**
     * Created in onResume and released in onPause; getDurationText returns null while this is
     * null.
     */
    private MediaMetadataRetriever metadataRetriever = null;
    /**
     * The full-screen view now attached to the root view, or null; every closer calls close() and
     * then clears this field.
     */
    private FullscreenView fullscreenView = null;
    private FullscreenController mediaController = null;
    private VideoView videoView = null;
    private ImageView imageView = null;
    /**
     * Field initialiser runs during construction, so it refers to this activity and is never null.
     */
    private Context context = this;

    /**
     * One grid entry: the absolute path and the formatted modification date used in the label.
     */
    private class BrowserItem {
        public String path, dateText, label;
        /**
         * listMediaFiles sets this to -1 for MP4 files and 0 for others; label is passed as null.
         */
        public long videoFlag;
        public BrowserItem(String path, long videoFlag, String dateText, String label) {
            this.path = path;
            this.videoFlag = videoFlag;
            this.dateText = dateText;
            this.label = label;
        }
    }

    /**
     * Pairs a file with its modification time, read once in the constructor so the value cannot
     * change partway through a sort.
     */
    private class FileSortKey implements Comparable {
        public File file;
        /**
         * Milliseconds since the epoch as returned by File.lastModified; 0 when the time cannot be
         * read.
         */
        public long lastModified;
        public FileSortKey(File f) {
            file = f;
            lastModified = file.lastModified();
        }
        /**
         * Orders newest first: a key modified at 2000 compares before one at 1000 (returns -1),
         * equal times return 0 and older keys return 1.
         */
        public int compareTo(Object object) {
            long lm = ((FileSortKey)object).lastModified;
            if(lastModified > lm) return -1;
            if(lastModified == lm) return 0;
            return 1;
        }
    }

    /**
     * Builds the confirm-delete dialog for one file. The thumbnail, when given, is shown beside
     * the message; deleting cleans up the cache, MediaStore and the open full-screen view, then
     * relists.
     */
    private void showFileOptionsDialog(final String fullPath, Bitmap thumb) {
        final File file = new File(fullPath);
        // Takes the text after the last slash; for "/sd/clip.mp4" this is "clip.mp4", which is
        // shown in the message and used to name the cached thumbnail.
        final String fileName = fullPath.substring(fullPath.lastIndexOf('/') + 1);
        // Returns with no dialog if the file has already gone, for example after a delete from
        // another dialog.
        if(context == null || !file.exists()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The negative button below carries the delete action and the positive button cancels; the
        // button roles are swapped from their usual meaning.
        builder.setTitle(getString(deleteDialogTitle));

        // With a thumbnail, a custom row of image and text replaces the plain message so the user
        // can see which file will be removed.
        if(thumb != null) {
            LinearLayout ll = new LinearLayout(context);
            TextView label = new TextView(context);
            ImageView img = new ImageView(context);

            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Left padding is 24 density-independent pixels converted to pixels; the 16 top and
            // bottom values are raw pixels.
            ll.setPadding((int)(24 * getResources().getDisplayMetrics().density), 16, 0, 16);
            label.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            label.setText(getString(deleteConfirmFormat, fileName));
            label.setTextSize(14);
            label.setGravity(Gravity.CENTER);

            // 72 dp square; at density 2.0 this is 144 pixels, and CENTER_INSIDE scales the bitmap
            // down to fit without cropping.
            int side = (int)(72 * getResources().getDisplayMetrics().density);
            img.setLayoutParams(new LinearLayout.LayoutParams(side, side));
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            img.setImageBitmap(thumb);

            ll.addView(img);
            ll.addView(label);
            builder.setView(ll);
        }
        else builder.setMessage(getString(deleteConfirmFormat, fileName));

        // On a failed delete only a toast appears; on success the steps below run in order before
        // the grid is relisted.
        builder.setNegativeButton(ResString.deleteButton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The toast shows the name part of the path so a long directory does not
                        // fill it.
                        if(!file.delete())
                            Toast.makeText(FileBrowser.this, getString(deleteFailedText, file.getPath().substring(file.getPath().lastIndexOf('/') + 1)), Toast.LENGTH_SHORT).show();
                        else {
                            // Delete the thumbnail image associated with this video.
                            String thumbname = fileName.substring(0, fileName.length() - 4) + ".JPG";
                            // The cache name drops the last four characters, assuming a dot and
                            // three-letter extension: "clip.mp4" becomes "clip.JPG", the same name
                            // getView uses when it caches the thumbnail. A missing thumbnail is
                            // only logged.
                            if(!new File(getExternalCacheDir(), thumbname).delete())
                                Log.d(getClass().getSimpleName(), "Couldn't delete thumbnail at " + getExternalCacheDir() + "/" + thumbname);

                            // Removes the MediaStore video row whose _data column matches the
                            // path; the path is passed as a bound argument of the LIKE pattern.
                            Uri video = MediaStore.Video.Media.getContentUri("external");
                            context.getContentResolver().delete(video, "_data LIKE ?", new String[]{file.getPath()});

                            // Tell the media scanner that the file has changed.
                            Uri vidUri = Uri.fromFile(file);
                            // The scanner broadcast uses a file Uri built from the deleted path.
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, vidUri));

                            // Close the fullscreen window, if open.
                            if(fullscreenView != null) {
                                fullscreenView.close();
                                fullscreenView = null;
                            }
                        }

                        // Runs after either outcome, so the grid and count reflect the directory
                        // as it now stands.
                        reloadEntries();
                    }
                });

        // Cancel does nothing; the dialog closes itself.
        builder.setPositiveButton(ResString.cancelButton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });

        builder.create().show();
    }

    /**
     * Makes a MINI_KIND frame from the video and writes it as JPEG quality 90 to the given file.
     * Returns the bitmap even when the write fails, or null when no frame could be made.
     */
    private Bitmap createThumbnail(File filename, String videoPath) {
        Bitmap thumbImg = null;

        // Any exception from frame extraction is swallowed so a bad video yields null and the
        // caller shows the missing-thumbnail image.
        try {thumbImg = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);}
        catch (Exception e) {}
        if(thumbImg != null) {
            try {
                FileOutputStream out = new FileOutputStream(filename);
                thumbImg.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            }
            catch (FileNotFoundException e) {Log.d("FileBrowser", "File not found: " + e.getMessage());}
            catch (IOException e) {Log.d("FileBrowser", "Error accessing file: " + e.getMessage());}
        }
        return thumbImg;
    }

    /**
     * Recomputes all cell, label and toolbar sizes from the root view, which must already be laid
     * out. Callers must refresh the grid afterwards, because the LayoutParams objects change in
     * place.
     */
    private void updateLayoutSizes(int orientation) {
        screenWidth = rootView.getWidth();
        screenHeight = rootView.getHeight();
        // The root view may not have rotated yet when the new orientation arrives, so sides are
        // swapped to match it; ORIENTATION_UNDEFINED keeps the measured sizes.
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(screenWidth > screenHeight) {
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
        }
        else if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(screenHeight > screenWidth) {
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
        }

        // Four cells per row. For a 1920x1080 landscape root: itemWidth 480, itemHeight
        // floor(480/1.3333) = 360 and textHeight 72, so each cell is 480x432.
        int nItems = 4;
        int itemWidth  = (int)Math.floor((float)screenWidth / (float)nItems);
        int itemHeight = (int)Math.floor((float)itemWidth / 1.3333);
        int textHeight = itemHeight / 5;

        itemLayoutParams.width  = itemWidth;
        itemLayoutParams.height = itemHeight + textHeight;

        // The thumbnail is 7/8 of the cell width and 4:3 high: for itemWidth 480 it is 420x360,
        // and the top padding becomes (480-420)/2 = 30.
        thumbLayoutParams.width  = itemWidth - (int)((float)itemWidth * 0.125f);
        thumbLayoutParams.height = (int)((float)itemWidth / 1.3333f);
        thumbPadding[0] = 0;
        thumbPadding[1] = (itemWidth - thumbLayoutParams.width) / 2;
        thumbPadding[2] = 0;
        thumbPadding[3] = 0;

        labelLayoutParams.width  = thumbLayoutParams.width;
        labelLayoutParams.height = textHeight;

        // Landscape gets the larger label. barHeight is 11.8% of the short side: 1080 * 0.118 =
        // 127.44, truncated to 127.
        labelTextSize = screenWidth > screenHeight ? 11.0f : 7.26f;
        barHeight = (int)((float) (screenWidth > screenHeight ? screenHeight : screenWidth) * 0.118f);
    }

    /**
     * Returns an entry for each regular file in dirname whose extension matches a filter element,
     * newest first. Returns an empty list, never null, if the directory is missing, not a
     * directory or unreadable.
     */
    private ArrayList<BrowserItem> listMediaFiles(String dirname, String extFilter[]) {
        ArrayList<BrowserItem> entries = new ArrayList<BrowserItem>();
        File dir = new File(dirname);

        // These checks leave the list empty so callers still get the capture tile and the
        // empty-folder message.
        if(!dir.exists()) {
            Log.d("FileBrowser.listMediaFiles()", "Couldn't find directory " + dirname);
            return entries;
        }
        if(!dir.isDirectory() || !dir.canRead()) {
            Log.d("FileBrowser.listMediaFiles()", "Error reading directory " + dirname);
            return entries;
        }

        // Sort file list by modification time, newest to oldest.
        File[] system_files = dir.listFiles();
        // An empty directory returns early with no sort.
        if(system_files.length < 1) return entries;

        FileSortKey[] sort_files = new FileSortKey[system_files.length];
        for(int i = 0; i < system_files.length; ++i) sort_files[i] = new FileSortKey(system_files[i]);
        // Uses FileSortKey.compareTo, so the list is ordered newest modification time first.
        Arrays.sort(sort_files);

        for(int i = 0; i < system_files.length; ++i) {
            // Subdirectories are skipped, not descended into.
            if(sort_files[i].file.isDirectory()) continue;

            // Text after the last dot, upper-cased, so "A.Mp4" gives "MP4". A name with no dot
            // gives the whole path upper-cased, which matches no filter.
            String strExt = sort_files[i].file.toString().substring(sort_files[i].file.toString().lastIndexOf('.') + 1).toUpperCase();
            // A file gets one entry per matching filter element; with the distinct mediaExtensions
            // each file matches at most once.
            for(int j = 0; j < extFilter.length; ++j) {
                if(strExt.equals(extFilter[j].toUpperCase())) {
                    BrowserItem item = new BrowserItem(sort_files[i].file.toString(), 0, dateFormat.format(new Date(sort_files[i].file.lastModified())), null);
                    // Only MP4 files get the -1 marker.
                    if(strExt.equals("MP4")) item.videoFlag = -1;
                    entries.add(item);
                }
            }
        }
        return entries;
    }

    /**
     * Returns the video length as "mm:ss", or null if there is no retriever, no Uri, the source
     * cannot be opened or no duration is stored. getView shows "BAD FILE" for null.
     */
    private String getDurationText(Uri videoUri) {
        String text = null;

        // The retriever is null between onPause and onResume.
        if(metadataRetriever == null) return text;
        if(videoUri == null) return text;

        // The three catch clauses log and return null; the RuntimeException clause also catches
        // failures from whatever the retriever reports when it cannot open the source.
        try {metadataRetriever.setDataSource(context, videoUri);}
        catch (IllegalArgumentException e) {
            Log.d("FileBrowser", "setDataSource error: " + e.getMessage());
            return text;
        }
        catch (SecurityException e) {
            Log.d("FileBrowser", "setDataSource error: " + e.getMessage());
            return text;
        }
        catch (RuntimeException e) {
            Log.d("FileBrowser", "setDataSource error: " + e.getMessage());
            return text;
        }

        String duration = null;
        try {
            duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (IllegalStateException e) {
            Log.e("FileBrowser", "Error grabbing metadata: " + e);
            return text;
        }
        // Minutes are not reduced modulo 60: 125000 ms gives "02:05", and 3723000 ms gives
        // "62:03".
        if(duration != null && duration.length() > 0) {
            long millis = Long.parseLong(duration);
            long seconds  = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
            long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);

            text = String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }
        return text;
    }

    /**
     * Adapter over entries that builds each cell as a vertical LinearLayout with a thumbnail
     * ImageView at child 0 and a label TextView at child 1. The long-click handler relies on that
     * child order.
     */
    public class EntryAdapter extends BaseAdapter {
        public int getCount() {return entries != null ? entries.size() : 0;}
        public Object getItem(int position) {return null;}
        /**
         * getItem returns null, so handlers read entries by position instead; ids are the position
         * plus 100.
         */
        public long getItemId(int position) {return position + 100;}

        // Build or reuse a cell with a thumbnail and a label for each entry.
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout layout;
            ImageView imageView;
            TextView text;
            String extension = "";

            // New cells get their padding and fixed styling once; both branches apply the current
            // shared sizes.
            if (convertView == null) {
                layout = new LinearLayout(context);
                layout.setLayoutParams(itemLayoutParams);
                layout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundColor(0);
                layout.setPadding(0, 0, 0, 0);

                imageView = new ImageView(context);
                imageView.setLayoutParams(thumbLayoutParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setPadding(thumbPadding[0], thumbPadding[1], thumbPadding[2], thumbPadding[3]);

                text = new TextView(context);
                text.setGravity(Gravity.CENTER);
                text.setPadding(0, 0, 0, 0);
                text.setBackgroundColor(0xff000000);
                text.setTextColor(0xffe5e5e5);
                text.setTypeface(null, Typeface.BOLD);
                text.setMaxLines(1);
                text.setLayoutParams(labelLayoutParams);
                text.setTextSize(labelTextSize);

                layout.addView(imageView);
                layout.addView(text);
            }
            else {
                // Reused cells take their views by child index, then reset sizes and the bitmap so
                // a recycled cell never shows the previous file's thumbnail.
                layout = (LinearLayout)convertView;
                imageView = (ImageView)layout.getChildAt(0);
                text = (TextView)layout.getChildAt(1);
                layout.setLayoutParams(itemLayoutParams);
                imageView.setLayoutParams(thumbLayoutParams);
                text.setLayoutParams(labelLayoutParams);
                text.setTextSize(labelTextSize);
                layout.setBackgroundColor(0);
                // Clearing here makes a cell with no thumbnail fall through to the placeholder
                // drawable set at the end of the method.
                imageView.setImageBitmap(null);
            }

            Bitmap thumbImg = null;
            String fullPath = null;
            // Element 0 is null; its extension stays "", so neither media branch runs and the
            // capture drawable is shown for position 0.
            if(entries.get(position) != null) {
                fullPath = entries.get(position).path;
                extension = fullPath.substring(fullPath.lastIndexOf('.') + 1).toUpperCase();
            }
            else text.setText(getString(captureTileText));

            // Grab the video thumbnail, creating it if necessary.
            if(extension.equals("MP4")) {
                // The cache name matches the one the delete dialog removes, so a deleted video
                // leaves no orphan thumbnail: "clip.mp4" maps to "clip.JPG" in the external cache
                // directory.
                String fileName = fullPath.substring(fullPath.lastIndexOf('/') + 1);
                String thumbname = fileName.substring(0, fileName.length() - 4) + ".JPG";
                File thumbFile = new File(getExternalCacheDir(), thumbname);

                // An existing cache file that does not decode is rebuilt from the video and
                // overwritten.
                if(thumbFile.exists()) {
                    thumbImg = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
                    if(thumbImg == null) {
                        Log.d(getClass().getSimpleName(), "thumbimg " + thumbFile.getAbsolutePath() + " was null");
                        thumbImg = createThumbnail(thumbFile, fullPath);
                    }
                }
                else thumbImg = createThumbnail(thumbFile, fullPath);

                // Duration is read only when a thumbnail was made, so an unreadable video is
                // labelled "BAD FILE" without opening the retriever.
                String durationText = null;
                // Uri.parse on a bare path gives a Uri with no scheme, which is what setDataSource
                // receives here.
                if(thumbImg != null) durationText = getDurationText(Uri.parse(entries.get(position).path));
                if(durationText == null) durationText = "BAD FILE";

                // Example label: "[MP4]  Mar 4  [02:05]".
                text.setText("[MP4]" + "  " + entries.get(position).dateText + "  [" + durationText + "]");
            }
            else if(extension.equals("JPG")) {
                // Photos are decoded at full size on each getView call; there is no cache for JPG
                // files.
                thumbImg = BitmapFactory.decodeFile(fullPath);
                text.setText("[JPG]" + "  " + entries.get(position).dateText);
            }

            // A null thumbnail at position 0 shows the capture drawable; at any other position it
            // shows the missing-thumbnail drawable.
            if(thumbImg != null) imageView.setImageBitmap(thumbImg);
            else imageView.setImageResource(position == 0 ? DrawableIds.captureThumb : DrawableIds.missingThumb);

            return layout;
        }
    }

    /**
     * Relists the directory on a worker thread and swaps the result into entries on the main
     * thread, with the spinner shown for the duration. Called from onResume and after each delete
     * attempt.
     */
    private void reloadEntries() {
        // Without a directory from the intent there is nothing to list.
        if(gridView == null || directoryPath == null) return;
        // Posted so show() runs on the main thread even if a caller is off it.
        mainHandler.post(new Runnable() { public void run() {loadingDialog.show();}});

        // File listing, stat calls and date formatting run here, off the UI thread; only the
        // finished list crosses back.
        new Thread(new Runnable() {
            public void run() {
                final ArrayList<BrowserItem> listed = listMediaFiles(directoryPath, mediaExtensions);
                // Index 0 is a null placeholder for the capture tile. getView shows captureTileText
                // for it, a click there launches the picker or camera, a long click on it is
                // ignored, and the status count subtracts one for it. Keep it first, or every
                // position-based handler shifts.
                listed.add(0, null);

                // The finished list is handed over on the main thread, where the grid reads it.
                mainHandler.post(new Runnable() {
                    public void run() {
                        entries = listed;
                        // invalidateViews makes the grid call getView again for visible cells
                        // using the new list.
                        gridView.invalidateViews();

                        // With the placeholder included, more than one element means at least one
                        // file; the count subtracts the placeholder, so three files show as 3.
                        if(entries == null) statusText.setText("Can't access storage media!");
                        else statusText.setText(entries.size() > 1 ?
                                    getString(itemCountFormat, entries.size() - 1) : getString(emptyMessage));
                        // Dismissed in the same posted task that installs the list, so the spinner
                        // covers the whole load.
                        loadingDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the system chooser to send one file through a FileProvider content Uri.
     */
    private void shareFile(String fullPath) {
        String extension = fullPath.substring(fullPath.lastIndexOf('.') + 1).toUpperCase();
        // FileProvider maps the file to a content Uri under the authority; getUriForFile throws if
        // the path is outside the provider's configured roots.
        Uri contentUri = FileProvider.getUriForFile(context, authorityPrefix +".provider", new File(fullPath));

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(ResString.shareSubject));
        intent.putExtra(Intent.EXTRA_TEXT, "");
        // Lets the receiving app read the content Uri without file permissions of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Any extension other than MP4 is sent as an image type.
        intent.setType(extension.equals("MP4") ? "video/*" : "image/*");
        startActivity(Intent.createChooser(intent, getString(shareChooserTitle)));
    }

    /**
     * Adds a bottom hint bar over the root view with a dismiss label. Needs barHeight, so it must
     * run after updateLayoutSizes.
     */
    private void showTutorial() {
        // Shown while the preference is absent or true and the hint has not been dismissed in this
        // instance.
        if(tutorialShown || !prefs.getBoolean("filebrowser_tutorial", true)) return;

        FrameLayout hintLayout = new FrameLayout(context);
        // Full width, barHeight tall, pinned to the bottom of the root FrameLayout by the gravity
        // set next.
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, barHeight);
        hintLayout.setBackgroundColor(0xdd323232);
        hintParams.gravity = Gravity.BOTTOM;

        // Main text view.
        TextView text = new TextView(context);
        text.setText(getString(tutorialHint));
        text.setTextColor(0xffffffff);
        text.setTextSize(14.0f);
        text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        text.setPadding(38, 0, 0, 0);
        hintLayout.addView(text);

        // Dismiss view.
        TextView dismiss = new TextView(context);
        dismiss.setText(getString(tutorialDismiss));
        dismiss.setTextSize(16.0f);
        dismiss.setTypeface(null, Typeface.BOLD);
        dismiss.setTextColor(0xff00aaff);
        dismiss.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        dismiss.setPadding(0, 0, 38, 0);
        // The dismiss label's parent is hintLayout and its grandparent is the root view, so
        // removing the parent from the grandparent takes down the whole bar.
        dismiss.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tutorialShown = true;
                ViewGroup vg = (ViewGroup)v.getParent().getParent();
                vg.removeView((View) v.getParent());

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("filebrowser_tutorial", false);
                // commit writes the flag synchronously so the hint stays hidden on the next
                // launch.
                editor.commit();
            }
        });

        hintLayout.addView(dismiss);
        ((ViewGroup)rootView).addView(hintLayout, hintParams);
    }

    /**
     * MediaController that stays visible until the user hides it. toggleControls flips a flag that
     * makes hide() either really hide or show again, and release resets it when the full-screen
     * view closes.
     */
    private class FullscreenController extends MediaController {
        /**
         * True only after the user asked to hide the controls; otherwise any hide request turns
         * into show().
         */
        private boolean controlsHidden = false;

        public FullscreenController(Context context, boolean useFastForward) {
            super(context, useFastForward);
        }

        /**
         * MediaController calls hide() itself, for example after its display timeout; while
         * controlsHidden is false, such calls show the controls again instead.
         */
        @Override
        public void hide() {
            if(controlsHidden) super.hide(); else show();
        }

        /**
         * Setting the flag before hide() is what lets the overridden hide() really hide the
         * controls.
         */
        public void toggleControls() {
            if(!controlsHidden) {
                controlsHidden = true;
                hide();
            }
            else {
                controlsHidden = false;
                show();
            }
        }

        /**
         * super.hide() bypasses the override so the controls go away regardless of the flag; the
         * anchor is cleared so the controller no longer refers to the closing VideoView.
         */
        public void release() {
            super.hide();
            setAnchorView(null);
            controlsHidden = false;
        }

        // Ignore gamepad key events while the controller is hidden.  Returning true here bypasses all default handlers.
        public boolean dispatchKeyEvent(KeyEvent event) {
            // A gamepad key is one whose source includes every bit of SOURCE_GAMEPAD.
            boolean isGamepad = (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
            boolean handled = false;

            // Delete and space keys are swallowed here as well as in the activity, so they never
            // reach the playback controls.
            if(event.getKeyCode() == KeyEvent.KEYCODE_DEL || event.getKeyCode() == KeyEvent.KEYCODE_SPACE) return true;

            // Only the first event of a key press is acted on; repeats skip straight to the
            // default handling at the end.
            if(isGamepad && event.getRepeatCount() == 0) {
                if(controlsHidden) return true;

                Log.i("MediaControlSub", "MediaControlSub:  Action: " + event.getAction() + "  keyCode: " + event.getKeyCode() +
                        "  isLongPress: " + event.isLongPress());
                // X and Y key-downs are reported unhandled without reaching the default handling;
                // their key-ups do the work.
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_Y) return false;
                }
                else if(event.getAction() == KeyEvent.ACTION_UP) {
                    // X toggles the toolbar and controls; back or B on a gamepad closes the
                    // full-screen view and is consumed even when none is open.
                    switch(event.getKeyCode()) {
                        case KeyEvent.KEYCODE_BUTTON_X:
                            if(fullscreenView != null) fullscreenView.playCurrent();
                            handled = true;
                            break;
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_BUTTON_B:
                            if(fullscreenView != null) {
                                fullscreenView.close();
                                fullscreenView = null;
                            }
                            handled = true;
                            break;
                    }
                }
                if(handled) return true;
            }
            // Handle non-gamepad back buttons.
            else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && fullscreenView != null) {
                fullscreenView.close();
                fullscreenView = null;
                return true;
            }
            // All other keys get MediaController's default handling.
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Full-screen black container that holds either the shared VideoView or the shared ImageView.
     * A tap toggles the toolbar, and for videos the playback controls too; close() detaches it
     * from the root view.
     */
    private class FullscreenView extends LinearLayout {
        /**
         * Grid position of the shown file, set before showFile.
         */
        private int position;
        private float downX = 0, downY = 0;
        private String filePath = null;
        private String extension = null;

        public FullscreenView(Context context) {
            super(context);
        }

        /**
         * Moves the shared video or image view into this container, loads the file and attaches
         * the container to the root view if it is not attached yet.
         */
        private void showFile(final String fullPath) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                             ViewGroup.LayoutParams.MATCH_PARENT);
            // Video playback reads through the FileProvider Uri; images are decoded straight from
            // the path below.
            Uri contentUri = FileProvider.getUriForFile(context, authorityPrefix +".provider", new File(fullPath));
            filePath = fullPath;
            extension = fullPath.substring(fullPath.lastIndexOf('.') + 1).toUpperCase();
            params.gravity = Gravity.CENTER;

            setGravity(Gravity.CENTER);
            setOrientation(LinearLayout.VERTICAL);
            setBackgroundColor(0xff000000);

            // Old listeners are cleared before new ones are set, so reusing the view does not
            // stack handlers.
            setOnClickListener(null);
            setOnTouchListener(null);
            setOnLongClickListener(null);

            // Each file type has a single view shared by the activity, which must be detached from
            // any previous parent before addView, or addView throws.
            if(extension.equals("MP4")) {
                ViewGroup vParent = (ViewGroup)videoView.getParent();
                if(vParent != null) vParent.removeView(videoView);

                videoView.setVideoURI(contentUri);
                videoView.setLayoutParams(params);
                // Playback starts as soon as the video is prepared, with controls shown. Because
                // showActionBar toggles, the bar appears only if it is not already showing.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        mediaController.show();
                        showActionBar(fullPath, false);
                    }
                });
                // The controller is anchored to the VideoView and given it as the player, so its
                // buttons drive this video.
                mediaController.setAnchorView(videoView);
                mediaController.setMediaPlayer(videoView);
                videoView.setMediaController(mediaController);
                addView(videoView);
            }
            else {
                // Same detach-before-add rule as the video branch, for the shared ImageView.
                ViewGroup iParent = (ViewGroup)imageView.getParent();
                if(iParent != null) iParent.removeView(imageView);

                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(BitmapFactory.decodeFile(fullPath));
                imageView.setBackgroundColor(0xff000000);
                addView(imageView);
                imageView.getParent();
            }
            // Consuming every touch keeps touches from reaching the grid beneath the full-screen
            // view.
            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the down event triggers the click, so each touch toggles once.
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Cause the View's onClick() handler to be called.
                        v.performClick();
                    }
                    return true;    // Consume the touch event.
                }
            });
            // Attaches only on first display and records this as the current fullscreen view.
            // Closers clear that field after close().
            if(getParent() == null) {
                Log.d(getClass().getSimpleName(), "Attaching FullscreenView to " + rootView.getTag());
                ((ViewGroup)rootView).addView(this, params);

                fullscreenView = this;
            }
        }

        /**
         * Toggles the toolbar: if a view with overlayId is present it is removed and nothing else
         * happens. With closeOnly, only that removal can happen; otherwise a new bar is built with
         * share, optional select and info buttons.
         */
        private void showActionBar(final String fullPath, boolean closeOnly) {
            ViewGroup bar = (ViewGroup)rootView.findViewById(overlayId);

            // Removing an existing bar counts as a toggle, so a tap while the bar is up hides it.
            if(bar != null) {
                ViewGroup par = (ViewGroup) bar.getParent();
                par.removeView(bar);
                return;
            }
            // close() passes a null path, which is safe only because this return comes before the
            // path is read.
            if(closeOnly) return;
            final String extension = fullPath.substring(fullPath.lastIndexOf('.') + 1).toUpperCase();

            // Main toolbar view.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, barHeight);
            LinearLayout toolBar = new LinearLayout(context);
            toolBar.setGravity(Gravity.CENTER_HORIZONTAL);
            toolBar.setBackgroundColor(0xcc000000);
            params.gravity = Gravity.TOP;
            toolBar.setId(overlayId);

            // Container for the share button.
            LinearLayout left = new LinearLayout(context);

            // Container for the select button.
            LinearLayout center = new LinearLayout(context);

            // Container for the info button.
            LinearLayout right = new LinearLayout(context);

            // All three containers share these params; each has weight 1, so the ones added split
            // the toolbar width equally.
            LinearLayout.LayoutParams double_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                    LinearLayout.LayoutParams.WRAP_CONTENT);
            double_params.gravity = Gravity.CENTER;
            double_params.weight = 1.0f;
            left.setLayoutParams(double_params);
            center.setLayoutParams(double_params);
            right.setLayoutParams(double_params);
            left.setGravity(Gravity.CENTER);
            center.setGravity(Gravity.CENTER);
            right.setGravity(Gravity.CENTER);
            toolBar.addView(left);
            // Buttons whose container is not added stay detached and do not appear.
            if(extension.equals("MP4") && !allowSharing) toolBar.addView(center);
            toolBar.addView(right);

            ImageView share = new ImageView(context);
            // The icons are 70%, 100% and 65% of the bar height; at barHeight 127 the share icon
            // is (int)(127 * 0.7) = 88 pixels tall.
            float scaleFactor = 0.7f;
            share.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                (int) ((float) barHeight * scaleFactor)));
            share.setImageBitmap(BitmapFactory.decodeResource(getResources(), DrawableIds.shareIcon));
            share.setScaleType(ImageView.ScaleType.FIT_CENTER);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { shareFile(fullPath); }
            });
            left.addView(share);

            ImageView select = new ImageView(context);
            scaleFactor = 1.0f;
            select.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    (int) ((float) barHeight * scaleFactor)));
            select.setImageBitmap(BitmapFactory.decodeResource(getResources(), DrawableIds.selectIcon));
            select.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Select closes the full-screen view and returns the file's path to the caller as the
            // result data, then ends the activity.
            select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(fullscreenView != null) {
                        fullscreenView.close();
                        fullscreenView = null;
                    }
                    // The result data is Uri.parse of the raw path, not a content Uri.
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(fullPath));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            center.addView(select);

            ImageView info = new ImageView(context);
            scaleFactor = 0.65f;
            info.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                               (int) ((float) barHeight * scaleFactor)));
            info.setImageBitmap(BitmapFactory.decodeResource(getResources(), DrawableIds.infoIcon));
            info.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Info builds a fresh thumbnail (a video frame or the decoded photo) and opens the
            // same delete dialog used by long-press in the grid.
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bitmap thumb = null;
                    if(extension.equals("MP4")) {
                        try {
                            thumb = ThumbnailUtils.createVideoThumbnail(fullPath, MediaStore.Video.Thumbnails.MINI_KIND);
                        }
                        catch(Exception e) {}
                    }
                    else if(extension.equals("JPG")) thumb = BitmapFactory.decodeFile(fullPath);
                    showFileOptionsDialog(fullPath, thumb);
                }
            });
            right.addView(info);

            ((ViewGroup)rootView).addView(toolBar, params);
        }

        /**
         * Removes the toolbar, stops and suspends any video, detaches the controller, removes the
         * media view and then removes this view from the root. Callers must clear fullscreenView
         * afterwards.
         */
        public void close() {
            showActionBar(null, true);
            // The container holds at most one media view, always at child 0.
            View view = getChildAt(0);
            if(view != null) {
                // Exact class match; only a VideoView child needs playback stopped and the
                // controller released.
                if(view.getClass().equals(VideoView.class)) {
                    VideoView vv = (VideoView)view;
                    vv.stopPlayback();
                    vv.suspend();
                    mediaController.release();
                    vv.setMediaController(null);
                }
                removeView(view);
            }
            // Reads the parent's tag for logging; this cast assumes the view is still attached.
            String parentName = (String)((ViewGroup)getParent()).getTag();
            Log.d(getClass().getSimpleName(), "close(): The fullscreen view is currently attached to \"" + parentName + "\"");
            ((ViewGroup)rootView).removeView(this);
            Log.d(getClass().getSimpleName(), "close(): FullscreenView was removed from " + parentName);
            imageView.getParent();
        }

        /**
         * Only stores the grid position; nothing in this class reads it back.
         */
        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * Toggles the toolbar for the current file, and for videos also toggles the playback
         * controls.
         */
        public void playCurrent() {
            showActionBar(filePath, false);
            if(extension.equals("MP4") && mediaController != null) {
                mediaController.toggleControls();
            }
        }

        /**
         * Called from the touch listener on each ACTION_DOWN; the super call keeps the click
         * accessibility event, then the toggle runs.
         */
        @Override
        public boolean performClick() {
            super.performClick();
            playCurrent();
            return true;
        }
    }

    // Gamepad keys drive the fullscreen view; delete and space keys are always consumed.
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Activity-level key routing, used when the full-screen controller is not handling the
        // event.
        boolean isGamepad = (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
        boolean handled = false;

        // Delete and space are swallowed for the whole activity.
        if(event.getKeyCode() == KeyEvent.KEYCODE_DEL || event.getKeyCode() == KeyEvent.KEYCODE_SPACE) return true;

        // Only the first event of a gamepad press is acted on; repeats and other keys fall through
        // to the default handling.
        if(isGamepad && event.getRepeatCount() == 0) {

            Log.i("FileBrowser", "dispatchKeyEvent:  Action: " + event.getAction() + "  keyCode: " + event.getKeyCode() + "  isLongPress: " + event.isLongPress());

            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                // X and Y key-downs are reported unhandled; their key-ups do the work.
                if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_Y) return false;
            }
            else if(event.getAction() == KeyEvent.ACTION_UP) {
                switch(event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BUTTON_X:
                        if(fullscreenView != null) fullscreenView.playCurrent();
                        handled = true;
                        break;
                    // Unlike the controller, back or B is consumed only when a full-screen view is
                    // open; with none open, the event falls through to the default handling.
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_BUTTON_B:
                        if(fullscreenView != null) {
                            fullscreenView.close();
                            fullscreenView = null;
                            handled = true;
                        }
                        break;
                }
            }
            if(handled) return true;
        }
        // Handle non-gamepad back buttons.
        else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(fullscreenView != null) {
                fullscreenView.close();
                fullscreenView = null;
                return true;
            }
        }
        // Any key not consumed above, including back with no full-screen view, gets the activity's
        // default handling.
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass; the picker and camera launched from the capture tile
        // get no result handling here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When configuration changes are delivered to this activity, sizes are recomputed for the new
     * orientation and visible cells redrawn with them.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;

        rootView.invalidate();
        // Passing the new orientation lets updateLayoutSizes swap the measured sides if the root
        // view has not rotated yet.
        updateLayoutSizes(orientation);
        gridView.invalidateViews();
    }

    /**
     * Sets up a titleless full-screen window, the shared views and the grid listeners, and then
     * sizes the grid once the root view has been laid out. Listing happens in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(LayoutIds.fileBrowser);
    
	    // These assignments replace the static defaults each time the activity is created.
	    authorityPrefix = "com.evlenex.vhscamlite";
	    isLite = true;
	    allowSharing = true;
	
        // Created before any early return, since reloadEntries posts through it.
        mainHandler = new Handler(Looper.getMainLooper());
        prefs = PreferenceManager.getDefaultSharedPreferences(FileBrowser.this);
        // Uses the default locale, so month abbreviations follow the device language.
        dateFormat = new SimpleDateFormat("MMM d");

        // A generated id avoids a clash with the ids in the layout.
        overlayId = View.generateViewId();
        directoryPath = null;
        gridView = (GridView)findViewById(ViewIds.gridView);

        // Starting sizes only; updateLayoutSizes replaces them from the real screen size before
        // the adapter is set.
        itemLayoutParams = new AbsListView.LayoutParams(336, 304);
        thumbLayoutParams = new LinearLayout.LayoutParams(336, 256);
        labelLayoutParams = new LinearLayout.LayoutParams(336, 256);

        statusText = (TextView)findViewById(ViewIds.statusText);
        // Not cancelable, so the user cannot dismiss the spinner while a listing is running.
        loadingDialog = new ProgressDialog(context, StringIds.progressSpinnerThemeId);
        loadingDialog.setCancelable(false);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // One VideoView, one ImageView and one controller are shared by every FullscreenView this
        // activity creates.
        videoView = new VideoView(context);
        imageView = new ImageView(context);
        mediaController = new FullscreenController(context, false);

        // The directory may arrive as EXTRA_TEXT or EXTRA_STREAM; EXTRA_TEXT wins when both are
        // set.
        Intent intent = getIntent();

        // Extract an external directory path passed in with the intent.
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        String path = text != null ? text : intent.getStringExtra(Intent.EXTRA_STREAM);
        // With no directory, setup stops here: the grid gets no listeners or adapter, and
        // reloadEntries returns early.
        if(path == null) return;
        else directoryPath = path;

        // Set up the file browser if the GUI is functional.
        if(gridView == null) return;
        // Shown until reloadEntries replaces it with the count or the empty message.
        statusText.setText(getString(ResString.loadingStatus));

        gridView.setBackgroundColor(0xff000000);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks before the first listing finishes are ignored.
                if(entries == null) return;
                // Position 0 is the capture tile; which launcher runs depends on isLite.
                if(position == 0) {
                    if(!isLite) {
                        VhsCam.startVideoPicker(FileBrowser.this);
                    }
                    else {
                        CameraLauncher.launch(FileBrowser.this);
                    }
                    return;
                }

                // A new FullscreenView is made for each tap; showFile attaches it and records it
                // as the current one.
                String fullPath = entries.get(position).path;
                FullscreenView newView = new FullscreenView(context);

                newView.setPosition(position);
                newView.showFile(fullPath);
            }
        });

        // Long-press opens the delete dialog, using the cell's current thumbnail image.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false on the capture tile leaves the long-press unhandled.
                if(entries.get(position) == null) return false;

                String fullPath = entries.get(position).path;
                ImageView img = (ImageView)((LinearLayout)view).getChildAt(0);
                Bitmap thumb = null;

                // Uses the cell's drawing cache as the thumbnail, relying on the ImageView being
                // child 0 of the cell.
                if(img.getDrawable() != null) {
                    img.buildDrawingCache();
                    thumb = img.getDrawingCache();
                }
                showFileOptionsDialog(fullPath, thumb);
                return true;
            }
        });

        // Initialize layout-dependent elements after the window has been drawn.  No measurements
        // performed by updateLayoutSizes() will be valid until then.
        rootView = findViewById(android.R.id.content);
        // The tag appears in FullscreenView's log lines.
        rootView.setTag("Main Content View");
        // Posted to the root view so it runs after layout; before that, the width and height read
        // by updateLayoutSizes are not yet valid.
        rootView.post(new Runnable() {
            public void run() {
                // ORIENTATION_UNDEFINED keeps the measured width and height unswapped.
                updateLayoutSizes(Configuration.ORIENTATION_UNDEFINED);
                gridView.setAdapter(new EntryAdapter());
                showTutorial();
            }
        });
    }

    /**
     * Releases the retriever while the activity is paused; getDurationText returns null until
     * onResume makes a new one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The field is cleared after release, even if release fails, so later code sees null
        // rather than a released object.
        if(metadataRetriever != null) {
            try {metadataRetriever.release();}
            catch(IOException e) {Log.d(getClass().getSimpleName(),"MediaMetadataRetriever.release failed: " + e);}
            metadataRetriever = null;
        }
    }

    /**
     * A fresh retriever and a fresh listing each time the activity comes forward, so files added
     * or removed elsewhere appear.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Created before reloadEntries so that getView calls from the new listing can read
        // durations.
        metadataRetriever = new MediaMetadataRetriever();
        reloadEntries();
    }
}
