/*
 * Wraps one shared media item, either a bare Uri or a ClipData.Item, and lets it travel through a
 * Parcel. The static factories collect items from an Intent's clip data or data Uri, and from the
 * EXTRA_STREAM entry of a Bundle. filterSupported then resolves each item's name, MIME type and
 * size, and keeps those that have a Uri, an accepted type, a file ContentFileUtils can open and a
 * size under the limit. resolveMimeType and resolveFileName cache non-null results in fields, so
 * later calls skip their lookups.
 */
package com.syvonix.lib.applet.modules.media;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.utils.ContentFileUtils;
import com.syvonix.lib.applet.utils.FileUtil2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaDataItem implements Parcelable {

    /**
     * Set only by the clip-item constructor, or when a Parcel carries text, HTML or a Uri; getUri
     * falls back to its Uri when uri is null.
     */
    private ClipData.Item clipItem;
    /**
     * Cached by resolveMimeType; null means not yet resolved, so a failed lookup is retried on the
     * next call.
     */
    private String mimeType;

    /**
     * Takes priority over the clip item's Uri in getUri.
     */
    private Uri uri;
    /**
     * Cached by resolveFileName, with the same rule that null means unresolved.
     */
    private String fileName;

    private MediaDataItem(ClipData.Item clipItem, String mimeType) {
        this.clipItem = clipItem;
        this.mimeType = mimeType;
    }

    public MediaDataItem(Uri uri) {
        this.uri = uri;
    }

    private static String emptyToNull(String s) {
        return TextUtils.isEmpty(s) ? null : s;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: uri, MIME type, text, HTML
     * text, clip Uri, file name. Empty strings written for nulls come back as null, so null and
     * empty cannot be told apart after a round trip.
     */
    private MediaDataItem(Parcel source) {
        uri = source.readParcelable(Uri.class.getClassLoader());
        mimeType = emptyToNull(source.readString());

        String text = emptyToNull(source.readString());
        String htmlText = emptyToNull(source.readString());
        Uri intentUri = source.readParcelable(Uri.class.getClassLoader());

        // A clip item is rebuilt only if one of its three parts survived; its Intent is never
        // written, so the rebuilt item has none.
        if (!TextUtils.isEmpty(text) || !TextUtils.isEmpty(htmlText) || (intentUri != null)) {
            clipItem = new ClipData.Item(text, htmlText, null, intentUri);
        }

        fileName = emptyToNull(source.readString());
    }

    public int describeContents() {
        return 0;
    }

    private static String stringOrEmpty(String aString) {
        if (TextUtils.isEmpty(aString)) {
            return "";
        }

        return aString;
    }

    private static String charSequenceOrEmpty(CharSequence aSeq) {
        if (TextUtils.isEmpty(aSeq)) {
            return "";
        }

        return aSeq.toString();
    }

    /**
     * Nulls are written as empty strings, and the three clip values are written even without a
     * clip item, so the reader always consumes the same six values.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(uri, 0);
        out.writeString(stringOrEmpty(mimeType));

        if (clipItem == null) {
            out.writeString("");
            out.writeString("");
            out.writeParcelable(null, 0);
        } else {
            out.writeString(charSequenceOrEmpty(clipItem.getText()));
            out.writeString(stringOrEmpty(clipItem.getHtmlText()));
            out.writeParcelable(clipItem.getUri(), 0);
        }

        out.writeString(stringOrEmpty(fileName));
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public MediaDataItem createFromParcel(Parcel source) {
            return new MediaDataItem(source);
        }

        @Override
        public MediaDataItem[] newArray(int size) {
            return new MediaDataItem[size];
        }
    };

    /**
     * Prefers clip data: each clip item becomes one entry with no MIME type, which resolveMimeType
     * fills in later. The data Uri is used only when there is no clip data, giving at most one
     * entry. A null Intent gives an empty list, not null.
     */
    public static List<MediaDataItem> fromIntent(Intent intent) {
        List<MediaDataItem> items = new ArrayList<>();

        if (intent != null) {
            ClipData clipData = intent.getClipData();

            if (clipData != null) {

                List<String> mimes = null;

                if ((clipData.getDescription() != null) && (clipData.getDescription().getMimeTypeCount() != 0)) {
                    mimes = new ArrayList<>();
                    for (int i = 0; i != clipData.getDescription().getMimeTypeCount(); i++) {
                        mimes.add(clipData.getDescription().getMimeType(i));
                    }

                    // a single wildcard mime type is ignored
                    if ((1 == mimes.size()) && mimes.get(0).endsWith("/*")) {
                        mimes = null;
                    }
                }

                int itemCount = clipData.getItemCount();

                for (int i = 0; i < itemCount; i++) {
                    ClipData.Item clipDataItem = clipData.getItemAt(i);

                    if (null != mimes) {
                        TextUtils.equals(i < mimes.size() ? mimes.get(i) : mimes.get(0), ClipDescription.MIMETYPE_TEXT_URILIST);
                    }

                    items.add(new MediaDataItem(clipDataItem, null));
                }

            } else if (intent.getData() != null) {
                items.add(new MediaDataItem(intent.getData()));
            }
        }

        return items;
    }

    /**
     * Returns null when the bundle is null or has no EXTRA_STREAM key, and otherwise a list that
     * may be empty. The value may be a single Uri or a list; list elements that are not Uris are
     * skipped.
     */
    public static ArrayList<MediaDataItem> fromBundle(Bundle extra) {
        if (extra == null) return null;

        // Set before reading so the Uri values inside the bundle are unparcelled with this class's
        // loader.
        extra.setClassLoader(MediaDataItem.class.getClassLoader());
        if (!extra.containsKey(Intent.EXTRA_STREAM)) return null;

        ArrayList<MediaDataItem> items = new ArrayList<>();
        try {
            Object value = extra.get(Intent.EXTRA_STREAM);
            if (value instanceof Uri) {
                items.add(new MediaDataItem((Uri) value));
            } else if (value instanceof List) {
                for (Object uri : (List<?>) value) {
                    if (uri instanceof Uri) {
                        items.add(new MediaDataItem((Uri) uri));
                    }
                }
            }
        } catch (Exception e) {
            // An exception while reading returns the items collected up to that point.
            Log.e("MediaDataItem", "Fail to extract the extra stream: " + e.getMessage());
            return items;
        }
        return items;
    }

    /**
     * Returns null for a null or empty input, and otherwise a new list, possibly empty, of the
     * items that pass every check below in order. Resolving the name and type first also caches
     * both on each item.
     */
    public static ArrayList<MediaDataItem> filterSupported(@NonNull Context context, List<MediaDataItem> shareDataItems) {
        if (shareDataItems == null || shareDataItems.isEmpty()) return null;

        ArrayList<MediaDataItem> newShareDataItems = new ArrayList<>();
        for (MediaDataItem item : shareDataItems) {
            String fileName = item.resolveFileName(context);
            String mimeType = item.resolveMimeType(context);
            if (mimeType == null) mimeType = "";

            // Intent-typed text entries are dropped before any file lookup.
            if ("text/vnd.android.intent".equals(mimeType)) {
                Log.e("MediaDataItem", "Unsupported mime type: " + mimeType + ", skip " + fileName);
                continue;
            }

            if (item.getUri() == null && ("text/plain".equals(mimeType) || "text/html".equals(mimeType))) {
                continue;
            }

            // Every item past this point has a Uri; plain-text or HTML clip entries without one
            // were already dropped above.
            if (item.getUri() == null) continue;

            // An item is kept only if ContentFileUtils can produce a file for its Uri and type.
            boolean isSupportFileType = ContentFileUtils.getFile(context, item.getUri(), mimeType) != null;
            if (!isSupportFileType) {
                FinAppTrace.d("MediaDataItem", "file not found");
                continue;
            }

            // The limit is 1 × 1024³ as an int, then × 1024L as a long, giving 2^40 bytes (1 TiB).
            // A size that could not be read counts as 0 and passes.
            if (item.resolveFileSize(context) >= 1 * 1024 * 1024 * 1024 * 1024L) {
                FinAppTrace.d("MediaDataItem", "file is too large");
                continue;
            }

            newShareDataItems.add(item);
        }

        return newShareDataItems;
    }

    /**
     * An explicit Uri wins over the clip item's Uri. With neither, null is returned and the
     * resolve methods skip their lookups.
     */
    public Uri getUri() {
        if (uri != null) {
            return uri;
        } else if (clipItem != null) {
            return clipItem.getUri();
        } else {
            return null;
        }
    }

    /**
     * Order of resolution is FileUtil2, then the content resolver, then the extension of the file
     * name or Uri string. The result is lowercased and cached, and a null result is retried on the
     * next call. An exception is logged and keeps whatever value was reached.
     */
    public String resolveMimeType(final Context context) {
        if (mimeType == null && getUri() != null) {
            try {
                Uri uri = getUri();

                mimeType = FileUtil2.getMimeType(context, uri);

                // The content resolver is asked only when FileUtil2 gave null or an empty string.
                if (TextUtils.isEmpty(mimeType)) {
                    mimeType = context.getContentResolver().getType(uri);
                }

                if (TextUtils.isEmpty(mimeType)) {
                    String path;
                    // For content Uris the display name carries the extension; for any other
                    // scheme the full Uri string is used.
                    if (uri.toString().startsWith("content://")) {
                        path = FileUtil2.getFileName(context, uri);
                    } else {
                        path = uri.toString();
                    }
                    String suffix = path.substring(path.lastIndexOf(".") + 1);
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
                }
                if (mimeType != null) {
                    mimeType = mimeType.toLowerCase();
                }
            } catch (Exception e) {
                Log.e("MediaDataItem", "Failed to open resource input stream", e);
            }
        }

        return mimeType;
    }

    /**
     * Content Uris ask FileUtil2 for a name, and otherwise build one from the last path segment
     * plus an extension from the MIME type, e.g. ".../media/42" with "image/png" gives "42.png".
     * File Uris use the last path segment. Other schemes leave the name null, so the lookup runs
     * again on every call.
     */
    public String resolveFileName(final Context context) {

        if (fileName == null && getUri() != null) {
            final Uri uri = getUri();

            if (uri != null) {
                if (uri.toString().startsWith("content://")) {
                    fileName = FileUtil2.getFileName(context, uri);

                    if (TextUtils.isEmpty(fileName)) {
                        List<String> path = uri.getPathSegments();
                        // This may also run and cache the MIME type lookup as a side effect.
                        String mimeType = resolveMimeType(context);
                        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

                        // MimeTypeMap returns null for an unknown type, in which case no extension
                        // is appended.
                        fileName = path.get(path.size() - 1) + (extension != null ? "." + extension : "");
                    }

                } else if (uri.toString().startsWith("file://")) {
                    try {
                        fileName = uri.getLastPathSegment();
                    } catch (Exception e) {
                        Log.e("MediaDataItem", "## getFileName failed " + e.getMessage());
                    }
                    // An empty segment becomes null so the next call tries again.
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = null;
                    }
                }
            }
        }

        return fileName;
    }

    /**
     * Not cached: each call looks the size up again. Content Uris read the SIZE column from the
     * first row of a resolver query and close the cursor in every case. File Uris use File.length.
     * Any other scheme, a null Uri or a caught failure gives 0.
     */
    public long resolveFileSize(Context context) {
        Uri uri = getUri();
        if (uri == null) {
            return 0;
        }
        if (uri.toString().startsWith("content://")) {
            long size = 0;
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                // A null cursor means the provider returned nothing, and the size stays 0.
                if (cursor == null) return size;
                if (cursor.moveToFirst()) {
                    size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
                }
            } catch (Exception e) {
                Log.e("MediaDataItem", "cursor.getString " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return size;
        } else if (uri.toString().startsWith("file://")) {
            try {
                return new File(uri.getPath()).length();
            } catch (Exception e) {
                Log.e("MediaDataItem", "## getFileName failed " + e.getMessage());
            }
        }
        return 0;
    }
}
