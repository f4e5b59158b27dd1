/*
 * Static file and stream helpers: recursive delete, copying through a fixed 8 KB buffer, and
 * turning a file or content Uri into a path or a display name. copyFile opens both streams and
 * hands them to copyStream, which then owns them and closes them. Both Uri lookups go through
 * queryColumn, which turns a missing cursor, row or column, or a provider exception, into null.
 */
package com.jalriza;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the attachment and signature caches.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Deletes a file, or a folder with everything in it. A missing path is left alone.
     */
    public static boolean removeDir(File dir) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there
        // and only delete runs. Children are removed first because File.delete fails on a folder
        // that is not empty.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                removeDir(file);
            }
        }
        // The result covers only this entry. A child that could not be deleted is ignored here,
        // and the parent's delete then returns false.
        return dir.delete();
    }

    /**
     * Copies src to dst, replacing dst and creating its folder when missing.
     */
    public static void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null) {
            // The result of mkdirs is not checked. If the folder still does not exist, the
            // FileOutputStream below throws FileNotFoundException.
            parent.mkdirs();
        }
        copyStream(new FileInputStream(src), new FileOutputStream(dst));
    }

    /**
     * Copies everything from in to out and closes both. Returns the number of bytes copied.
     */
    public static int copyStream(InputStream in, OutputStream out) throws IOException {
        int total = 0;
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;
            }
        } finally {
            try {
                // The nested finally closes out even when closing in throws, so neither stream is
                // left open.
                in.close();
            } finally {
                out.close();
            }
        }
        return total;
    }

    /**
     * The last component of a path, after the last '/' or '\'.
     */
    public static String getNameFromPath(String path) {
        // With neither separator present, max is -1 and the whole string comes back. For example,
        // "a/b\c.txt" gives "c.txt", and a trailing slash gives an empty string.
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /**
     * The file system path behind a file: or content: Uri, or null when the provider has none.
     */
    public static String getPathByUri(Context context, Uri uri) {
        // Any other scheme, such as content, falls through to a provider query of the DATA column.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return queryColumn(context, uri, MediaStore.MediaColumns.DATA);
    }

    /**
     * The display name of a content: Uri, or its last path segment when the provider gives none.
     */
    public static String getFileNameByUri(Context context, Uri uri) {
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        return name != null ? name : uri.getLastPathSegment();
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // getColumnIndex gives -1 when the provider leaves the column out of the cursor.
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // Providers that do not know the column throw instead of leaving it out.
            Log.d(TAG, "No " + column + " for " + uri + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
