/*
 * Shows the `.mp4` and `.jpg` files of one directory, taken from the launch intent, as a grid of
 * thumbnails with the newest first. Tapping an item opens a full-screen preview with share and
 * delete actions, and the activity can hand a chosen item back to its caller. onResume creates a
 * metadata retriever and calls reloadItems. That method scans on a worker thread and publishes the
 * list to the items field on the main thread, where ThumbnailAdapter reads it together with the
 * sizes that layoutGrid computes. Video thumbnails are cached as JPG files under `.thumbcache` in
 * the root directory. While unlocked is false, index 0 of items is a null placeholder drawn as an
 * import tile, and its consumers check for it.
 */
package com.evlenex.vhscamlite.app;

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
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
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

import com.evlenex.vhscamlite.DialogHelper;
import com.evlenex.vhscamlite.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class FileBrowser extends Activity {

    /**
     * Each file extension is compared case-insensitively with every entry, so an extension listed
     * twice here would add the same file twice to the scan result.
     */
    private static final String[] SUPPORTED_EXTENSIONS = {"mp4", "jpg"};

    /**
     * Generated in onCreate and given to the top action bar, so showPreviewOverlay can find an
     * existing bar with findViewById and remove it instead of stacking a second one.
     */
    private int overlayId;

    private Handler handler = null;
    private SharedPreferences prefs = null;
    /**
     * Set to rootPath plus `/.thumbcache` in onCreate; stays null when the intent carried no root
     * path.
     */
    private String thumbCacheDir = null;
    /**
     * Set when the user dismisses the tutorial bar, so this activity instance never shows it twice
     * even before the preference write is read back.
     */
    private boolean tutorialShown = false;
    /**
     * Taken from EXTRA_TEXT, falling back to EXTRA_STREAM; while it is null, reloadItems returns
     * without scanning.
     */
    private String rootPath = null;

    // Spinner shown while the directory is scanned
    private ProgressDialog progressDialog = null;

    /**
     * When false, every scan result gets a null entry at index 0 for the import tile, and the item
     * count text subtracts one for it.
     */
    private boolean unlocked = false;

    /**
     * Replaced as a whole on the main thread by reloadItems, never edited in place; may hold a
     * null placeholder at index 0.
     */
    private ArrayList<BrowserItem> items = null;

    // View components
    private GridView grid = null;
    private View contentView;
    private TextView countText = null;

    // Layout metrics
    private int[] thumbPadding = {0, 0, 0, 0};
    /**
     * Height of both the top action bar and the bottom tutorial bar: 11.8% of the shorter side of
     * the content view, set by layoutGrid.
     */
    private int barHeight = 0;
    /**
     * Content view size after layoutGrid has swapped the values to match the orientation it was
     * given.
     */
    private int viewWidth, viewHeight;
    private float labelTextSize = 11.0f;
    /**
     * One instance of each params object is shared by every grid cell; layoutGrid mutates them in
     * place, and getView reapplies them to recycled cells.
     */
    private AbsListView.LayoutParams thumbLayoutParams = null;
    private LinearLayout.LayoutParams imageLayoutParams = null;
    private LinearLayout.LayoutParams labelLayoutParams = null;

    // Helper objects
    private SimpleDateFormat dateFormat = null;
    /**
     * Exists only between onResume and onPause; while it is null, getDurationText returns null and
     * video labels read "BAD FILE".
     */
    private MediaMetadataRetriever metadataRetriever = null;

    // Video preview
    private LinearLayout.LayoutParams fullLayoutParams = null;
    /**
     * The attached preview, or null; when it is non-null, the back key closes the preview instead
     * of leaving the activity.
     */
    private PreviewView preview = null;
    /**
     * This VideoView, the ImageView and the controller are created once and moved into whichever
     * PreviewView is shown.
     */
    private VideoView videoView = null;
    private ImageView imageView = null;
    private PlayerController controller = null;
    private Context context = this;

    /**
     * @return The duration in MM:SS format
     */
    private String getDurationText(Uri uri) {
        String duration = null;

        // Called from getView, which may run after onPause has released and cleared the retriever.
        if( metadataRetriever == null ) return null;
        if( uri == null ) return null;

        try {
            // A source the retriever can't open yields null, which the caller renders as "BAD
            // FILE".
            metadataRetriever.setDataSource(context, uri);
        } catch (IllegalArgumentException e1) {
            Log.d("FileBrowser", "setDataSource error: " + e1.getMessage());
            return null;
        } catch (SecurityException e1) {
            Log.d("FileBrowser", "setDataSource error: " + e1.getMessage());
            return null;
        }
        try {
            duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (IllegalStateException e) {
            Log.e("FileBrowser", "Error grabbing metadata: " + e);
            return null;
        }

        // The value is in milliseconds: "125000" gives 2 minutes, then 125 − 120 = 5 seconds, so
        // "02:05". Minutes are not capped, so 3900000 gives "65:00".
        if( duration != null && duration.length() > 0 ) {
            Long lduration = Long.parseLong(duration);
            duration = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(lduration), TimeUnit.MILLISECONDS.toSeconds(lduration)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(lduration)));

        } else {
            duration = null;
        }

        return duration;
    }

    /**
     * Scans the target location for files matching a specific list of extensions
     * @param location Target location to scan for media files
     * @return ArrayList of BrowserItem objects
     */
    private ArrayList<BrowserItem> scanDirectory(String location, String[] extensions) {
        // A missing, non-directory or unreadable location returns this empty list rather than
        // null, so reloadItems always has a list to publish.
        ArrayList<BrowserItem> result = new ArrayList<BrowserItem>();
        File root = new File(location);
        if( !root.exists() ) {
            Log.d("FileBrowser", "Couldn't find " + location);
            return result;
        }

        if( !root.isDirectory() || !root.canRead() ) {
            Log.d("FileBrowser", "Error reading directory " + location);
            return result;
        }

        // Scan directory for files, newest first
        File[] fileList = root.listFiles();
        // Each File is wrapped with its modification time read once, so the sort compares fixed
        // values.
        SortableFile[] sortedList = new SortableFile[fileList.length];
        for(int i = 0; i < fileList.length; i++) {
            sortedList[i] = new SortableFile(fileList[i]);
        }
        // Sorted newest first by modification time; files with equal times compare as equal.
        Arrays.sort(sortedList);
        for( int i = 0; i < fileList.length; i++ ) {
            // The extension is the upper-cased text after the last dot; a name without a dot
            // yields the whole upper-cased path, which matches no entry.
            String extension = sortedList[i].file.toString().substring(sortedList[i].file.toString().lastIndexOf('.') + 1).toUpperCase();
            for( int x = 0; x < extensions.length; x++ ) {
                if( extension.equals(extensions[x].toUpperCase()) ) {
                    // Each item stores its full path, a "MMM d" label from the modification time
                    // and a null extra; MP4 items get rank −1 and others 0.
                    BrowserItem newItem = new BrowserItem(sortedList[i].file.toString(), 0L, dateFormat.format(new Date(sortedList[i].file.lastModified())),  null);
                    if( extension.equals("MP4") ) {
                        newItem.rank = -1L;
                    }
                    result.add(newItem);
                }
            }
        }
        return result;
    }

    /**
     * Must run after the content view has been measured, which is why onCreate posts it. Example
     * for a 1080-wide portrait view: 1080/4 = 270 per column, thumb height floor(270/1.3333) =
     * 202, label 40, cell 242. The image is 270 − 33 = 237 wide, with top padding (270 − 237)/2 =
     * 16, and the bar is (int)(1080 × 0.118) = 127.
     */
    private void layoutGrid(int newOrientation) {
        viewWidth = contentView.getWidth();
        viewHeight = contentView.getHeight();

        // Sometimes width and height are reported backwards
        if( newOrientation == Configuration.ORIENTATION_PORTRAIT ) {
            if( viewWidth > viewHeight ) {
                int w = viewWidth;
                viewWidth = viewHeight;
                viewHeight = w;
            }
        } else if( newOrientation == Configuration.ORIENTATION_LANDSCAPE ) {
            if( viewHeight > viewWidth ) {
                int w = viewWidth;
                viewWidth = viewHeight;
                viewHeight = w;
            }
        }

        int thumbWidth = (int) Math.floor(viewWidth / 4);
        int thumbHeight = (int) Math.floor(thumbWidth / 1.3333);
        int labelHeight = thumbHeight / 5;
        int itemHeight = thumbHeight + labelHeight;

        thumbLayoutParams.width = thumbWidth;
        thumbLayoutParams.height = itemHeight;

        imageLayoutParams.width = thumbWidth - (int) (thumbWidth * .125f);
        imageLayoutParams.height = (int) (thumbWidth / 1.3333f);
        thumbPadding[0] = 0;
        thumbPadding[1] = (thumbWidth - imageLayoutParams.width) / 2;
        thumbPadding[2] = 0;
        thumbPadding[3] = 0;

        labelLayoutParams.width = imageLayoutParams.width;
        labelLayoutParams.height = labelHeight;

        // Both branches take the shorter side for barHeight, so the bar keeps the same height when
        // the device rotates.
        if (viewWidth > viewHeight) { // Landscape
            labelTextSize = 11.0f;
            barHeight = (int)(viewHeight * 0.118f);
        } else { // Portrait
            labelTextSize = 7.26f;
            barHeight = (int)(viewWidth * 0.118f);
        }
    }


    private void shareFile(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
        File fileWithinMyDir = new File(path);

        Uri videoUri = FileProvider.getUriForFile(context, "com.evlenex.vhscamlite.provider", fileWithinMyDir);

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, videoUri);
        share.putExtra(Intent.EXTRA_SUBJECT, "I shot this with Examplesoft's VHS Camcorder app!");
        share.putExtra(Intent.EXTRA_TEXT, "");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setType(extension.equals("MP4") ? "video/*" : "image/*");
        startActivity(Intent.createChooser(share, getString(R.string.fbrowser_share)));
    }


    /**
     * Returns silently if the file is already gone. With a thumbnail, the dialog shows a custom
     * row holding a 72dp square image beside the message; without one, it shows a plain message.
     */
    private void confirmDelete(String path, Bitmap thumbBitmap) {
        final File file = new File(path);
        final String fileName = path.substring(path.lastIndexOf('/') + 1);

        if(context == null || !file.exists()) { return; }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.fbrowser_delConfirmTitle));

        if( thumbBitmap != null ) { // Create a special custom view
            LinearLayout mainFrame = new LinearLayout(context);
            TextView messageText = new TextView(context);
            ImageView thumbImage = new ImageView(context);

            mainFrame.setOrientation(LinearLayout.HORIZONTAL);
            mainFrame.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Before Lollipop the left padding is a fixed 16px; on newer releases it is 24dp,
            // scaled by the screen density.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
                mainFrame.setPadding(16, 16, 0, 16);
            } else {
                mainFrame.setPadding( (int)(24*getResources().getDisplayMetrics().density), 16, 0, 16);
            }
            messageText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
            messageText.setText(getString(R.string.fbrowser_delConfirmBody, fileName));
            messageText.setTextSize(14.0f);
            messageText.setGravity(Gravity.CENTER);

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int[] thumbSize = {0, (int)(72 * getResources().getDisplayMetrics().density)};
            thumbImage.setLayoutParams(new LinearLayout.LayoutParams(thumbSize[1], thumbSize[1]));
            thumbImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            thumbImage.setImageBitmap(thumbBitmap);

            mainFrame.addView(thumbImage);
            mainFrame.addView(messageText);

            builder.setView(mainFrame);
        } else { // Standard builder
            builder.setMessage(getString(R.string.fbrowser_delConfirmBody, fileName));
        }

        // Negative button confirms the deletion
        builder.setNegativeButton(R.string.common_okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Attempt to delete file
                if(!file.delete()) {
                    Toast.makeText(
                            FileBrowser.this,
                            getString(R.string.fbrowser_delError,file.getPath().substring(file.getPath().lastIndexOf('/') + 1)),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Delete thumbnail file
                    String thumbPath = thumbCacheDir + "/" + fileName.substring(0,fileName.length() - 4) + ".JPG";
                    // The cache name drops the last four characters and appends ".JPG", so
                    // "clip.mp4" maps to "clip.JPG", the same name getView writes; for a JPG
                    // source no cache file exists, and delete() just returns false.
                    File thumbFile = new File(thumbPath);
                    thumbFile.delete();

                    // Delete from ContentProvider
                    Uri videoUri = MediaStore.Video.Media.getContentUri("external");
                    // Removes MediaStore video rows whose `_data` column matches the deleted path,
                    // then asks the media scanner to re-check that file.
                    context.getContentResolver().delete(videoUri, "_data LIKE ?", new String[] { file.getPath() });

                    Uri contentUri = Uri.fromFile(file);
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE , contentUri));

                    // Close the preview view
                    if( preview != null ) { preview.close(); }
                    // The preview showed the deleted file, so it is closed and the field cleared
                    // so the back key no longer targets it.
                    preview = null;
                }

                // Runs whether or not the delete succeeded, so the grid always reflects what is on
                // disk.
                reloadItems();
            }
        });
        // The positive button carries the cancel label and does nothing; only the negative button
        // deletes.
        builder.setPositiveButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelled! Do nothing
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Works as a toggle: if the bar is attached, it is removed and the method returns whatever the
     * arguments. Otherwise removeOnly returns without building one. This is how each touch in the
     * preview and each video prepare alternate the bar on and off.
     */
    private void showPreviewOverlay(final String path, boolean removeOnly) {
        ViewGroup trash = (ViewGroup) findViewById(overlayId);
        if(trash != null) {
            ViewGroup trashparent = (ViewGroup) trash.getParent();
            trashparent.removeView(trash);

            return;
        } else if(removeOnly) {
            return;
        }

        // Setup the container frame
        final String extension = path.substring(path.lastIndexOf('.') + 1).toUpperCase();

        LinearLayout mainFrame = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, barHeight);
        mainFrame.setGravity(Gravity.CENTER_HORIZONTAL);
        // The bar is black at about 80% opacity, laid over the top of the preview with height
        // barHeight.
        mainFrame.setBackgroundColor(0xCC000000);
        params.gravity = Gravity.TOP;
        mainFrame.setId(overlayId);

        // Setup buttons layout
        LinearLayout shareFrame = new LinearLayout(context);
        LinearLayout shareDUPFrame = new LinearLayout(context);
        LinearLayout buttonFrame = new LinearLayout(context);

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each frame gets weight 1 from this single shared params object, so the frames placed in
        // the bar split its width equally.
        buttonLayoutParams.gravity = Gravity.CENTER;
        buttonLayoutParams.weight = 1;

        shareFrame.setLayoutParams(buttonLayoutParams);

        shareDUPFrame.setLayoutParams(buttonLayoutParams);

        buttonFrame.setLayoutParams(buttonLayoutParams);


        shareFrame.setGravity(Gravity.CENTER);
        shareDUPFrame.setGravity(Gravity.CENTER);
        buttonFrame.setGravity(Gravity.CENTER);

        // Add the new views
        mainFrame.addView(shareFrame);
        if(extension.equals("MP4") && unlocked) {
        }
        mainFrame.addView(buttonFrame);
        ImageView shareBTN = new ImageView(context);
        // Icon heights are fractions of the bar: with a 127px bar, share is (int)(127 × 0.7) = 88
        // and trash is (int)(127 × 0.65) = 82.
        shareBTN.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int)((float)barHeight * 0.7f)));
        shareBTN.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.share2_512));
        shareBTN.setScaleType(ImageView.ScaleType.FIT_CENTER);
        shareBTN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareFile(path);
            }
        });
        shareFrame.addView(shareBTN);




        // This button closes the preview, returns the raw file path parsed as a Uri in
        // EXTRA_STREAM with RESULT_OK, and finishes the activity.
        ImageView shareDUPBTN = new ImageView(context);
        shareDUPBTN.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int)((float)barHeight * 1f)));
        shareDUPBTN.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dup_512));
        shareDUPBTN.setScaleType(ImageView.ScaleType.FIT_CENTER);
        shareDUPBTN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismiss the preview
                if(preview != null) { preview.close(); preview = null; }

                // Return video to main screen
                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_STREAM,Uri.parse(path));
                setResult(RESULT_OK, intent);


                finish();
            }
        });
        shareDUPFrame.addView(shareDUPBTN);

        ImageView trashBTN = new ImageView(context);
        trashBTN.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int)((float)barHeight * 0.65f)));
        trashBTN.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.trash_512));
        trashBTN.setScaleType(ImageView.ScaleType.FIT_CENTER);
        trashBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap thumbBitmap = null;
                // The delete dialog's thumbnail is rebuilt from the file: a video frame for MP4
                // (any exception leaves it null and gives the plain dialog) or a full decode for
                // JPG.
                if( extension.equals("MP4") ) {
                    try {
                        thumbBitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                    } catch(Exception e) {}
                } else if( extension.equals("JPG") ) {
                    thumbBitmap = BitmapFactory.decodeFile(path);
                }
                confirmDelete(path, thumbBitmap);
            }
        });
        buttonFrame.addView(trashBTN);

        // Add the main frame to the activity
        addContentView(mainFrame, params);
    }


    /**
     * Shows the progress dialog and rescans the root directory in the background
     */
    private void reloadItems() {
        // Without a root path from the intent there is nothing to scan.
        if( grid == null || rootPath == null ) return;
        // The spinner is shown through the main-thread handler before the scan starts; the worker
        // posts the dismiss back to the same thread once results are published.
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });
        // Directory listing runs off the main thread, so large folders don't block the UI.
        new Thread(new Runnable() {
            public void run() {
                // The list is built on the worker thread and handed to items on the main thread,
                // where the grid reads it.
                final ArrayList<BrowserItem> scanned = scanDirectory(rootPath, SUPPORTED_EXTENSIONS);
                // Add an item for the importer
                if( !unlocked ) { scanned.add(0, null); }
                // Render results
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // items is replaced only here on the main thread, so the adapter never
                        // sees a partly built list.
                        items = scanned;
                        // Tell the grid to refresh
                        grid.invalidateViews();
                        // Update item count
                        if(items == null) {
                            countText.setText("Couldn't access storage media!");
                        } else {
                            // When locked, the placeholder is left out of the count: size 1 means
                            // no real items, and size 5 shows 4. When unlocked, the raw size is
                            // used.
                            countText.setText(
                                    !unlocked
                                            ?   items.size() > 1
                                                ?   getString(R.string.fbrowser_numItems, items.size() - 1)
                                                :   getString(R.string.fbrowser_noVideos)
                                            :   items.size() > 0
                                                ?   getString(R.string.fbrowser_numItems, items.size())
                                                :   getString(R.string.fbrowser_noVideos));
                        }
                        // Dismiss progress dialog
                        progressDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    /**
     * Shows a bottom hint bar only while the preference is still true (its default) and the bar
     * hasn't been dismissed in this instance. OK removes the bar, clearing the flag and writing
     * the preference as false, so it stays hidden in later launches.
     */
    private void showTutorial() {
        if(!tutorialShown && prefs.getBoolean("filebrowser_tutorial", true)) {

            FrameLayout mainFrame = new FrameLayout(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, barHeight);
            mainFrame.setBackgroundColor(0xDD323232);
            params.gravity = Gravity.BOTTOM;

            TextView messageText = new TextView(context);
            messageText.setText(getString(R.string.fbrowser_longPressDelete));
            messageText.setTextColor(0xFFFFFFFF);
            messageText.setTextSize(14f);
            messageText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            messageText.setPadding(38, 0, 0, 0);

            TextView okayButton = new TextView(context);
            okayButton.setText(getString(R.string.common_okay));
            okayButton.setTextSize(16f);
            okayButton.setTypeface(null, Typeface.BOLD);
            okayButton.setTextColor(0xFF00AAFF);
            okayButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            okayButton.setPadding(0,0,38,0);
            okayButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tutorialShown = true;
                    // The OK label's parent is the hint FrameLayout, so removing that parent from
                    // its own parent takes away the whole bar.
                    ViewGroup vp = ((ViewGroup) v.getParent().getParent());
                    vp.removeView((View) v.getParent());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("filebrowser_tutorial", false);
                    // commit() writes the preference synchronously, before the click handler
                    // returns.
                    editor.commit();
                }
            });

            mainFrame.addView(messageText);
            mainFrame.addView(okayButton);
            addContentView(mainFrame, params);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 69 with RESULT_OK is handled; a null data URI returns without
        // finishing, and otherwise the picked URI is passed back in EXTRA_STREAM.
        if(requestCode == 69 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            if(uri == null) {
                // Nothing selected, abort
                return;
            }

            new File(uri.getPath());

            // Return to parent activity
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_STREAM,uri);
            setResult(RESULT_OK, intent);
            finish();


        }
    }

    /**
     * The content view may still report its old size here, which layoutGrid corrects using the new
     * orientation; invalidating the grid makes getView reapply the updated shared params.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        contentView.invalidate();
        layoutGrid(orientation);
        grid.invalidateViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to be called before setContentView, so the title and fullscreen
        // setup come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Inflate the view
        setContentView(R.layout.file_browser);
        // Setup global UI handler and preferences
        handler = new Handler(Looper.getMainLooper());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Setup other global variables and connect global objects
        dateFormat = new SimpleDateFormat("MMM d");
        // generateViewId returns an id that doesn't clash with resource ids, used to find the
        // overlay bar later.
        overlayId = View.generateViewId();
        rootPath = null;

        // Layout components
        grid = (GridView) findViewById(R.id.grid);
        // Placeholder sizes only; layoutGrid overwrites these fields in place before the adapter
        // is set.
        thumbLayoutParams = new AbsListView.LayoutParams(336,304); // temporary
        imageLayoutParams = new LinearLayout.LayoutParams(336,256);
        labelLayoutParams = new LinearLayout.LayoutParams(336,256);
        countText = (TextView) findViewById(R.id.numItems);

        // Other setup
        progressDialog = new ProgressDialog(context, R.style.progSpin);
        // The spinner can't be dismissed by the user, only by reloadItems once results are shown.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);



        videoView = new VideoView(context);
        imageView = new ImageView(context);
        fullLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The second argument false builds the controller without fast-forward and rewind buttons.
        controller = new PlayerController(context, false);


        // Setup root path
        Intent launchData = getIntent();
        // With no root path in either extra, onCreate stops here: no listeners and no adapter are
        // set, and reloadItems then returns at once.
        String root = launchData.getStringExtra(Intent.EXTRA_TEXT);
        if( root == null ) {
            root = launchData.getStringExtra(Intent.EXTRA_STREAM);
            if( root == null ) {
                return;
            }
        }
        rootPath = root;
        // Make sure thumbnail path exists
        thumbCacheDir = rootPath + "/.thumbcache";
        // mkdir creates only the last level, so this succeeds only when rootPath itself exists.
        File dir = new File(thumbCacheDir);
        if(!dir.exists()) {
            try { dir.mkdir(); }
            catch (SecurityException e) { Log.d("FileBrowser","Couldn't create thumbnail cache directory"); }
        }

        // Setup grid view
        if( grid == null ) { Log.d("FileBrowser","Error! grid was null!"); return; }
        // Shown until the first scan result replaces it.
        countText.setText(getString(R.string.fbrowser_loading));
        grid.setBackgroundColor(Color.BLACK);
        // When locked, tapping position 0 shows the upgrade message. Any other tap builds a new
        // PreviewView, which attaches itself in showMedia.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if(items == null) { return; }
                // Attempt to show the preview overlay
                else if(position == 0 && !unlocked) {
                    DialogHelper.showMessage(context, R.string.upgrade_importVidTitle, R.string.upgrade_importVidMsg);
                } else {
                    String path = items.get(position).path;
                    PreviewView trash = new PreviewView(context);
                    trash.setPosition(position);
                    trash.showMedia(path);
                }
            }
        });
        // The placeholder returns false, so no long-press is consumed. Otherwise the cell drawn by
        // ThumbnailAdapter is cast to a LinearLayout with its image at child 0, and its drawing
        // cache supplies the dialog thumbnail.
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                if(items.get(position) == null) { return false; }

                String path = items.get(position).path;
                LinearLayout linLayout = (LinearLayout) v;
                ImageView image = (ImageView) linLayout.getChildAt(0);
                Bitmap thumbBitmap = null;
                if (image.getDrawable() != null) {
                    image.buildDrawingCache();
                    thumbBitmap = image.getDrawingCache();
                }
                confirmDelete(path, thumbBitmap);
                return true;
            }
        });

        // Scan directories and initialize the grid adapter
        contentView = findViewById(android.R.id.content);
        // Posting waits until the content view has been laid out, so layoutGrid reads real sizes;
        // the adapter and tutorial come after because they use those sizes and barHeight.
        contentView.post(new Runnable() {
            public void run() {
                layoutGrid(Configuration.ORIENTATION_UNDEFINED);
                grid.setAdapter(new ThumbnailAdapter());
                showTutorial();
            }
        });
    }

    @Override
    protected void onDestroy() { super.onDestroy(); }

    /**
     * Back closes an open preview and consumes the key; without a preview it falls through to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && preview != null) {
            preview.close();
            preview = null;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The retriever is released and cleared on pause, so getDurationText returns null while the
     * activity is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(metadataRetriever != null) {
            try { metadataRetriever.release(); }
            catch (IOException e) { Log.d("FileBrowser", "MediaMetadataRetriever.release failed: " + e); }
            metadataRetriever = null;
        }
    }

    /**
     * A new retriever is created and the directory is rescanned on every resume, so files changed
     * elsewhere appear on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        metadataRetriever = new MediaMetadataRetriever();
        reloadItems();
    }


    /**
     * One grid entry: the full path, the rank scanDirectory sets (−1 for MP4, 0 otherwise), the
     * date label shown in the cell, and an extra that scanDirectory leaves null.
     */
    private class BrowserItem {
        public String path;
        public long rank;
        public String dateLabel;
        public String extra;

        public BrowserItem(String path, long rank, String dateLabel, String extra) {
            this.path = path;
            this.rank = rank;
            this.dateLabel = dateLabel;
            this.extra = extra;
        }
    }

    /**
     * Builds each grid cell as a vertical LinearLayout with the image at child 0 and the label at
     * child 1; the long-press handler depends on that order.
     */
    public class ThumbnailAdapter extends BaseAdapter {
        /**
         * Reads the current items field, so after reloadItems swaps the list, invalidateViews
         * makes the grid pick up the new count.
         */
        @Override
        public int getCount() {
            return FileBrowser.this.items != null ? FileBrowser.this.items.size() : 0;
        }

        /**
         * Returns null for every position; the click handlers read FileBrowser.items directly
         * instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 100+position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout itemLayout;
            ImageView imageView;
            TextView labelView;
            Bitmap thumbBitmap = null;

            // Create new item frame
            if (convertView == null) {
                // New cells take the shared params, padding and label size from the latest
                // layoutGrid values.
                itemLayout = new LinearLayout(context);
                itemLayout.setLayoutParams(thumbLayoutParams);
                itemLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                itemLayout.setOrientation(LinearLayout.VERTICAL);
                itemLayout.setBackgroundColor(0x00000000);
                itemLayout.setPadding(0, 0, 0, 0);

                imageView = new ImageView(context);
                imageView.setLayoutParams(imageLayoutParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setPadding(thumbPadding[0], thumbPadding[1], thumbPadding[2], thumbPadding[3]);

                labelView = new TextView(context);
                labelView.setGravity(Gravity.CENTER);
                labelView.setPadding(0,0,0,0);
                labelView.setBackgroundColor(0xFF000000);
                labelView.setTextColor(0xFFE5E5E5);
                labelView.setTypeface(null, Typeface.BOLD);
                labelView.setMaxLines(1);
                labelView.setLayoutParams(labelLayoutParams);
                labelView.setTextSize(labelTextSize);

                itemLayout.addView(imageView);
                itemLayout.addView(labelView);
            }
            else { // Re-use old view
                // Recycled cells get the shared params and text size again, since layoutGrid may
                // have changed them, and their old image is cleared so it doesn't linger while the
                // new one loads.
                itemLayout = (LinearLayout) convertView;
                imageView = (ImageView) itemLayout.getChildAt(0);
                labelView = (TextView) itemLayout.getChildAt(1);

                itemLayout.setLayoutParams(thumbLayoutParams);
                imageView.setLayoutParams(imageLayoutParams);
                labelView.setLayoutParams(labelLayoutParams);
                labelView.setTextSize(labelTextSize);

                itemLayout.setBackgroundColor(0x00000000);
                imageView.setImageBitmap(null);
            }

            // Get path information and label
            String extension = "";
            // The placeholder keeps an empty extension, so neither media branch runs, and it gets
            // the import label.
            String path = null;
            if(FileBrowser.this.items.get(position) != null) {
                path = FileBrowser.this.items.get(position).path;
                extension = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
            } else {
                labelView.setText(getString(R.string.fbrowser_import));
            }

            // Update view
            if( extension.equals("MP4") ) {
                // The cache name strips the last four characters and appends ".JPG", e.g.
                // "clip.mp4" becomes "clip.JPG" in thumbCacheDir.
                String rootName = path.substring(path.lastIndexOf('/') + 1);
                rootName = rootName.substring(0, rootName.length() - 4);
                File thumbFile = new File(thumbCacheDir + "/" + rootName + ".JPG");
                // A cached thumbnail is decoded directly. On a miss, a frame is extracted and
                // written back as a JPEG at quality 90, so later redraws skip extraction.
                if(thumbFile.exists()) {
                    thumbBitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
                } else {
                    try {
                        thumbBitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                    } catch (Exception e) {
                        // Unreadable video; the placeholder image is shown instead
                    }
                    if(thumbBitmap != null) {
                        try {
                            // Cache the thumbnail as JPEG
                            FileOutputStream out = new FileOutputStream(thumbFile);
                            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();
                        } catch (FileNotFoundException e) {
                            Log.d("FileBrowser", "File not found: " + e.getMessage());
                        } catch (IOException e) {
                            Log.d("FileBrowser", "Error accessing file: " + e.getMessage());
                        }
                    }
                }
                String duration = null;
                // Duration is looked up only when a thumbnail was obtained, so a video with no
                // frame and an unreadable duration both show "BAD FILE". The label reads "[MP4]
                // ", then the date label, then e.g. "  [02:05]".
                if(thumbBitmap != null) {
                    duration = getDurationText(Uri.parse(FileBrowser.this.items.get(position).path)); // Get duration string
                }
                duration = duration == null ? "BAD FILE" : duration;
                labelView.setText("[MP4]  " + FileBrowser.this.items.get(position).dateLabel + "  [" + duration + "]");
            } else if( extension.equals("JPG") ) { // Image file
                // JPG cells decode the full image file each time the cell is drawn.
                thumbBitmap = BitmapFactory.decodeFile(path);
                labelView.setText("[JPG]  " + FileBrowser.this.items.get(position).dateLabel);
            }

            // Set image if it was loaded
            if(thumbBitmap != null) {
                imageView.setImageBitmap(thumbBitmap);
            } else {
                // If no image was loaded, position 0 falls back to the import drawable and other
                // positions to R.drawable.x.
                int defaultDrawable = R.drawable.x;
                if( position == 0 ) defaultDrawable = R.drawable.vimport;
                imageView.setImageResource(defaultDrawable);
            }

            return itemLayout;
        }
    }

    /**
     * Keeps its controls on screen until the user toggles them: MediaController calls hide()
     * itself, and the override turns that into show() unless controlsHidden is set.
     */
    private class PlayerController extends MediaController {

        /**
         * True only after the user has hidden the controls through toggleVisibility.
         */
        private boolean controlsHidden = false;

        public PlayerController(Context context, boolean fastforward) {
            super(context, fastforward);
        }

        /**
         * Flips controlsHidden before calling hide(), so the override lets the real hide through.
         */
        public void toggleVisibility() {
            if(!controlsHidden) {
                controlsHidden = true;
                hide();
            } else {
                controlsHidden = false;
                show();
            }
        }

        /**
         * Calls the parent hide() directly to bypass the override, detaches from the anchor, and
         * resets the flag for the next preview.
         */
        public void dismissController() {
            super.hide();
            setAnchorView(null);
            controlsHidden = false;
        }

        /**
         * Back always closes the preview when there is one and is consumed here either way, so the
         * activity's onKeyDown never sees it while the controller has focus.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if(preview != null) {
                    preview.close();
                    preview = null;
                }
                return true;
            }
            else return super.dispatchKeyEvent(event);
        }


        @Override
        public void hide() { if (!controlsHidden) { show(); } else { super.hide(); } }
    }

    /**
     * Full-screen black container for a single media view; showMedia fills it and attaches it
     * once, while close detaches the media and removes the container.
     */
    private class PreviewView extends LinearLayout {

        /**
         * Whichever shared view (video or image) is currently added, or null.
         */
        private View content = null;
        private int position;
        private float startX = 0f, startY = 0f;

        public PreviewView(Context context) {
            super(context);
        }

        /**
         * Builds a FileProvider URI for the path, though only the video branch uses it.
         */
        private void showMedia(final String path) {
            final String extension = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
            final Uri videoUri = FileProvider.getUriForFile(context, "com.evlenex.vhscamlite.provider", new File(path));

            fullLayoutParams.gravity = Gravity.CENTER;
            setGravity(Gravity.CENTER);
            setOrientation(LinearLayout.VERTICAL);
            setBackgroundColor(0xFF000000);

            // The shared video and image views can belong to one parent only, so any previous
            // content is removed before a new view is added.
            removeContent();

            // Disable any listeners until a media player is ready
            setOnClickListener(null);
            setOnTouchListener(null);
            setOnLongClickListener(null);

            if( extension.equals("MP4") ) {
                videoView.setVideoURI(videoUri);
                videoView.setLayoutParams(fullLayoutParams);
                // On prepare, playback starts at once, the controller appears, and
                // showPreviewOverlay toggles the action bar.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start(); // Autoplay
                        controller.show();
                        showPreviewOverlay(path,false);
                    }
                });
                controller.setAnchorView(videoView);
                controller.setMediaPlayer(videoView);
                videoView.setMediaController(controller);

                addView(videoView);
                content = videoView;
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(BitmapFactory.decodeFile(path));
                imageView.setBackgroundColor(0xFF000000);
                addView(imageView);
                content = imageView;
            }

            // Set the new listeners
            setOnTouchListener(new View.OnTouchListener() {
                // Every ACTION_DOWN toggles the action bar and, for video, the controller.
                // Returning true consumes all touches, so the grid underneath gets none.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        showPreviewOverlay(path,false);
                        if(extension.equals("MP4")) {
                            controller.toggleVisibility();
                        }
                    }
                    return true;
                }
            });

            // Only an unattached view is added to the window and recorded as preview; a second
            // showMedia on the same instance just swaps the content.
            if( getParent() == null ) {
                addContentView(this, fullLayoutParams);
                preview = this;
            }

        }

        /**
         * Clears content so a later removeContent or showMedia doesn't remove the view twice.
         */
        private void removeContent() {
            if( content != null ) {
                removeView(content);
                content = null;
            }
        }

        /**
         * Removes the action bar first, then stops and suspends video and detaches the controller,
         * so no playback or controls outlive the preview, and finally removes the content and this
         * view.
         */
        public void close() {
            showPreviewOverlay(null, true);
            // Only the shared VideoView needs playback stopped; the image view is simply removed.
            if(content.getClass().equals(VideoView.class)) {
                ((VideoView)content).stopPlayback();
                ((VideoView)content).suspend();
                controller.dismissController();
                ((VideoView)content).setMediaController(null);
            }
            removeContent();
            ((ViewGroup) getParent()).removeView(this);
        }

        /**
         * Stores the grid position of the shown item.
         */
        public void setPosition(int p) { position = p; }
    }


    /**
     * Orders files by the modification time captured at construction, newest first, for the sort
     * in scanDirectory.
     */
    private class SortableFile implements Comparable {
        public File file;
        public long lastModified;
        public SortableFile(File file_) {
            file = file_;
            lastModified = file_.lastModified();
        }

        /**
         * Larger times sort earlier: 2000 against 1000 returns −1, so the 2000 file comes first;
         * equal times return 0.
         */
        public int compareTo(Object obj){
            long compare = ((SortableFile)obj).lastModified;
            /* Newest first */
            if (lastModified > compare)
                return -1;
            else if (lastModified == compare)
                return 0;
            else
                return 1;
        }
    }
}
