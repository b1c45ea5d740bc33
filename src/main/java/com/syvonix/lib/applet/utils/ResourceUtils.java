/*
 * Opens a Uri through the ContentResolver and pairs the stream with a MIME type. The type is the
 * one the caller supplies, otherwise the resolver's type, otherwise one guessed from the URL's
 * file extension. Any failure is logged and returns null instead of throwing.
 */
package com.syvonix.lib.applet.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.InputStream;

public class ResourceUtils {
    public static ResourceStream openResource(Context context, Uri uri, String type) {
        try {
            // A non-empty caller type wins. Otherwise the resolver is asked, and if it returns
            // null the lowercased URL extension is looked up in MimeTypeMap. For example,
            // ".../photo.JPG" gives "jpg", which maps to "image/jpeg". The type can still end up
            // null.
            if (TextUtils.isEmpty(type)) {
                type = context.getContentResolver().getType(uri);
                if (type == null) {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString().toLowerCase());
                    if (extension != null) {
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                }
            }
            // Grants read access on the Uri to this app's own package before the stream is opened.
            context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The caller owns the returned stream and must close it.
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            return new ResourceStream(inputStream, type);
        } catch (Exception e) {
            Log.e("ResourceUtils", "Failed to open resource input stream", e);
            return null;
        }

    }

    /**
     * Public mutable holder for the opened stream and its resolved MIME type, which may be null.
     */
    public static class ResourceStream {
        public InputStream inputStream;
        public String mimeType;

        public ResourceStream(InputStream inputStream, String mimeType) {
            this.inputStream = inputStream;
            this.mimeType = mimeType;
        }
    }
}
