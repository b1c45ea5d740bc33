package com.syvonix.lib.applet.api.audio;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs once album storage permission is granted. It opens the document picker restricted to single
 * video selection.
 */
class AlbumPermissionGranted implements Function0<Unit> {
    final SheetListener sheetListener;

    AlbumPermissionGranted(SheetListener listener) {
        this.sheetListener = listener;
    }

    @Override
    public Unit invoke() {
        String[] mimeTypes = new String[1];
        mimeTypes[0] = "video/*";
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        // The result comes back to VideoModule.onActivityResult as 1019.
        this.sheetListener.videoModule.activity.startActivityForResult(intent, 1019);
        return null;
    }
}
