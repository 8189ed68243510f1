/*
 * Lists and opens audio recordings for upload. query reads call recordings from the shared media
 * store that sit directly in "Recordings/Call/" and were added at or after a given time. open,
 * size, name, mime and duration work on one chosen Uri. A file Uri is accepted only when it lies
 * directly inside the app's own recordings directory; any other Uri must use the content scheme
 * and goes through the content resolver.
 */
package kr.jalrovan.counsel;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class AudioFiles {
    /**
     * 100 MiB, which is 104,857,600 bytes.
     */
    static final long MAX_BYTES = 100L * 1024 * 1024;

    /**
     * added is the media store DATE_ADDED value in seconds, and size is in bytes.
     */
    static final class Entry {
        final Uri uri;
        final String name;
        final long added;
        final long size;

        Entry(Uri uri, String name, long added, long size) {
            this.uri = uri;
            this.name = name;
            this.added = added;
            this.size = size;
        }
    }

    /**
     * API 33 and later use the audio-only media permission; older releases use external storage
     * read.
     */
    static String permission() {
        return Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    static boolean canRead(Context context) {
        return context.checkSelfPermission(permission()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * after is in milliseconds and is divided down to DATE_ADDED seconds. For example,
     * 1,700,000,000,999 becomes "1700000000", so files added earlier in that same second are still
     * included. Without permission, or with a null cursor, the result is empty. Results are newest
     * first.
     */
    static List<Entry> query(Context context, long after) {
        List<Entry> entries = new ArrayList<>();
        if (!canRead(context)) {
            return entries;
        }
        String[] columns = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.SIZE
        };
        // RELATIVE_PATH must equal the folder exactly, so files in its subfolders are excluded.
        // Pending items still being written are skipped.
        String selection = MediaStore.Audio.AudioColumns.RELATIVE_PATH + " = ? AND "
                + MediaStore.Audio.Media.DATE_ADDED + " >= ? AND "
                + MediaStore.Audio.Media.IS_PENDING + " = 0";
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = context.getContentResolver().query(collection, columns,
                selection, new String[]{"Recordings/Call/", String.valueOf(after / 1000)},
                MediaStore.Audio.Media.DATE_ADDED + " DESC")) {
            if (cursor == null) {
                return entries;
            }
            while (cursor.moveToNext()) {
                // The column indexes follow the order of the columns array.
                entries.add(new Entry(ContentUris.withAppendedId(collection, cursor.getLong(0)),
                        cursor.getString(1), cursor.getLong(2), cursor.getLong(3)));
            }
        }
        return entries;
    }

    /**
     * Both paths are made canonical, which resolves ".." and symlinks. The file's direct parent
     * must then equal the recordings root, so deeper subdirectories are rejected too.
     */
    static File ownFile(Context context, Uri uri) throws IOException {
        File root = new File(context.getFilesDir(), "recordings").getCanonicalFile();
        File file = new File(uri.getPath()).getCanonicalFile();
        if (!file.getParentFile().equals(root)) {
            throw new IOException("앱 녹음 경로가 아닙니다.");
        }
        return file;
    }

    /**
     * Other schemes are refused, and a null stream from the resolver becomes an IOException. The
     * caller owns and must close the returned stream.
     */
    static InputStream open(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(ownFile(context, uri));
        }
        if (!"content".equals(uri.getScheme())) {
            throw new IOException("파일 접근 권한을 확인해 주세요.");
        }
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new IOException("파일을 열지 못했습니다.");
        }
        return input;
    }

    /**
     * For content Uris, the size comes from OpenableColumns.SIZE. If that is missing or null, it
     * falls back to the descriptor length. A null descriptor gives -1.
     */
    static long size(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return ownFile(context, uri).length();
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        }
        try (AssetFileDescriptor descriptor =
                context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            return descriptor == null ? -1 : descriptor.getLength();
        }
    }

    /**
     * Runtime exceptions from the query are swallowed, so the fixed fallback label is returned
     * instead of an error.
     */
    static String name(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        return "선택한 녹음";
    }

    /**
     * The metadata duration is a millisecond string; "90500" gives 90.5 seconds. Values of 0 or
     * less, or over 86,400 seconds, are rejected. The retriever is released even when a check
     * throws.
     */
    static double duration(File file) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (value == null) {
                throw new IOException("녹음 길이를 읽지 못했습니다.");
            }
            double seconds = Long.parseLong(value) / 1000.0;
            if (seconds <= 0 || seconds > 24 * 60 * 60) {
                throw new IOException("녹음 길이를 확인해 주세요.");
            }
            return seconds;
        } finally {
            retriever.release();
        }
    }

    /**
     * The extension is checked first and case-insensitively, so "A.M4A" gives audio/mp4. Otherwise
     * the resolver's type must match the allowed list as a whole string, or
     * IllegalArgumentException is thrown.
     */
    static String mime(Context context, Uri uri, String fileName) {
        String name = fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".m4a")) {
            return "audio/mp4";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        if (name.endsWith(".aac")) {
            return "audio/aac";
        }
        if (name.endsWith(".ogg")) {
            return "audio/ogg";
        }
        if (name.endsWith(".flac")) {
            return "audio/flac";
        }
        if (name.endsWith(".webm")) {
            return "audio/webm";
        }
        String mime = context.getContentResolver().getType(uri);
        if (mime != null && mime.matches(
                "audio/(mp4|m4a|x-m4a|mpeg|mp3|wav|x-wav|aac|ogg|webm|flac)")) {
            return mime;
        }
        throw new IllegalArgumentException("지원하는 오디오 파일을 선택해 주세요.");
    }
}
