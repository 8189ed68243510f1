/*
 * Stand-in for the device's media store, which Robolectric lacks: a ContentProvider for the
 * "media" authority over real files, registered by the launcher and the tests. Its audio
 * collection (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) keeps _id, _display_name,
 * relative_path, date_added (seconds), is_pending and mime_type in SQLite; _size is read from the
 * file itself, which lies at <external storage>/<relative_path><_display_name>. The given
 * selection, arguments and sort run as written. Item Uris answer OpenableColumns queries, getType
 * and openFile, so they are also what the picker hands back. Adding a recording notifies the
 * collection's Uri, as the system does.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public final class MediaStoreProvider extends ContentProvider {
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " relative_path TEXT, date_added INTEGER, is_pending INTEGER DEFAULT 0,"
                + " mime_type TEXT, _size INTEGER DEFAULT 0)");
        return true;
    }

    private static File file(String relativePath, String name) {
        return new File(Environment.getExternalStorageDirectory(), relativePath + name);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("date_added")) row.put("date_added", System.currentTimeMillis() / 1000);
        Uri item = ContentUris.withAppendedId(AUDIO, db.insertOrThrow("audio", null, row));
        getContext().getContentResolver().notifyChange(AUDIO, null);
        return item;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try (Cursor rows = db.rawQuery("SELECT _id, relative_path, _display_name FROM audio", null)) {
            while (rows.moveToNext()) {
                db.execSQL("UPDATE audio SET _size = ? WHERE _id = ?", new Object[]{
                        file(rows.getString(1), rows.getString(2)).length(), rows.getLong(0)});
            }
        }
        if (!AUDIO.equals(uri)) {
            String[] all = new String[args == null ? 1 : args.length + 1];
            all[0] = String.valueOf(ContentUris.parseId(uri));
            if (args != null) System.arraycopy(args, 0, all, 1, args.length);
            selection = "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
            args = all;
        }
        Cursor cursor = db.query("audio", projection, selection, args, null, null, sort);
        cursor.setNotificationUri(getContext().getContentResolver(), AUDIO);
        return cursor;
    }

    @Override public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{"relative_path", "_display_name"}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file(cursor.getString(0), cursor.getString(1)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
