/*
 * Resolves an image Uri to a readable file path. It tries the media store's data column first and
 * copies the bytes into the app's cache only when that fails. The two private helpers catch their
 * own exceptions and return null, so getPath's caller gets null rather than an exception.
 */
package com.jaldeza.chuanmai.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked or cropped image Uri into a file path that can be uploaded.
 */
public class FileUtils {

    /**
     * file:// gives its path. content:// gives the media file's path when it is readable, and
     * otherwise a copy of the content in the app's cache. null when neither works.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;

        String scheme = uri.getScheme();
        // A Uri without a scheme is treated as a plain path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        // Any other scheme, such as http, gives null.
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) return null;

        String path = getDataColumn(context, uri);
        // The column may be missing or name a file this process cannot read; in either case the
        // content is copied instead.
        if (path != null && new File(path).canRead()) return path;

        return copyToCache(context, uri);
    }

    private static String getDataColumn(Context context, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        // The query may return null; try-with-resources closes the cursor either way.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex gives -1 when the provider has no such column.
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Exception e) {
            Log.e("FileUtils", "query " + uri + ": " + e.getMessage());
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        // A MIME type the map does not know is saved as jpg.
        if (extension == null) extension = "jpg";
        // The time in milliseconds keeps each pick in its own file, e.g. picked_<millis>.png.
        File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + "." + extension);

        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) return null;

            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e("FileUtils", "copy " + uri + ": " + e.getMessage());
            return null;
        }
    }
}
