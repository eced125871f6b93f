package com.obnovan.MiaAndroid.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

/**
 * Turns the photo URIs the app keeps (content:// from MediaStore, or file://) into file paths and
 * MIME types.
 */
public class FileUtils {

    /**
     * content:// gives the _data column of the row (null when there is no such row); file:// or a
     * bare path gives the path itself.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
                return null;
            } finally {
                cursor.close();
            }
        }
        return uri.getPath();
    }

    /**
     * The type the content resolver reports, else the one the file extension gives, e.g.
     * "image/jpeg"; null when neither is known.
     */
    public static String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            mimeType = context.getContentResolver().getType(uri);
        }
        if (mimeType == null) {
            String path = getPath(context, uri);
            if (path != null && path.lastIndexOf('.') >= 0) {
                String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }
        return mimeType;
    }
}
