/*
 * Stand-in for the system's media store (stubs/media), for tests and the start command only:
 * Robolectric has none. Registered by the host for the authority "media". Its rows are the image
 * files found under external storage and its Pictures folder at query time (_id, _data, _size, media_type, date_added),
 * each path keeping one _id for the provider's life;
 * a query runs the given projection, selection, arguments and order on them in an in-memory
 * SQLite table, and a delete removes the matched files.
 */
package com.app.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.app.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MediaStoreProvider extends ContentProvider {
    private final HashMap<String, Integer> ids = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The rows as they stand now; a uri ending in a number selects that _id. */
    private Cursor select(Uri uri, String[] projection, String selection, String[] args, String order) {
        ArrayList<File> files = new ArrayList<>();
        File storage = Environment.getExternalStorageDirectory();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Utils.collectFiles(storage, files);
        // Robolectric keeps the public folders apart from the storage root
        if (!pictures.getAbsolutePath().startsWith(storage.getAbsolutePath())) {
            Utils.collectFiles(pictures, files);
        }
        Collections.sort(files);
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, media_type INTEGER, date_added INTEGER)");
        for (File file : files) {
            if (!ids.containsKey(file.getAbsolutePath())) {
                ids.put(file.getAbsolutePath(), ids.size() + 1);
            }
            db.execSQL("INSERT INTO files VALUES (?, ?, ?, ?, ?)", new Object[]{ids.get(file.getAbsolutePath()), file.getAbsolutePath(),
                    file.length(), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, file.lastModified() / 1000});
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            selection = "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
            ArrayList<String> all = new ArrayList<>(Collections.singletonList(last));
            if (args != null) {
                Collections.addAll(all, args);
            }
            args = all.toArray(new String[0]);
        }
        return db.query("files", projection, selection, args, null, null, order);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return select(uri, projection, selection, args, order);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = 0;
        try (Cursor cursor = select(uri, new String[]{"_data"}, selection, args, null)) {
            while (cursor.moveToNext()) {
                if (new File(cursor.getString(0)).delete()) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
