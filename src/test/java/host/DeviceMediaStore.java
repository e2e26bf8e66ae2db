/*
 * A content provider whose only state is a list of file paths. insert appends the _data value, and
 * delete removes paths equal to the first selection argument. query always returns an empty cursor
 * with one _data column, and update changes nothing.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** The device's media store: the paths of the media files it knows. */
public class DeviceMediaStore extends ContentProvider {
    public final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Duplicates are kept, and the given URI is returned as it came.
        paths.add(values.getAsString("_data"));
        return uri;
    }

    /** Deletes the rows whose path matches the selection "_data LIKE ?". */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int before = paths.size();
        // The selection string itself is not read. With paths [a, a, b] and argument a, both a
        // entries go and 2 is returned.
        paths.removeIf(path -> path.equals(selectionArgs[0]));
        return before - paths.size();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return new MatrixCursor(new String[]{"_data"});
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
