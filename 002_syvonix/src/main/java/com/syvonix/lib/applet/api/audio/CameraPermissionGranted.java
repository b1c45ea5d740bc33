/*
 * Runs as the granted handler for the camera row: it prepares an output .mp4 location, stores it
 * in VideoModule.pendingFile, and starts video capture under request code 1020, which
 * VideoModule.onActivityResult matches to process that pending file.
 */
package com.syvonix.lib.applet.api.audio;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.syvonix.lib.applet.model.FileInfo;
import com.syvonix.lib.applet.utils.FileUtil2;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

class CameraPermissionGranted implements Function0<Unit> {
    final SheetListener sheetListener;

    CameraPermissionGranted(SheetListener listener) {
        this.sheetListener = listener;
    }

    @Override
    public Unit invoke() {
        Uri uri = null;
        // The output location depends on the SDK: 29 and up gets a media uri from
        // FileUtil2.createMediaUri with its path resolved back from that uri, 24 to 28 create a
        // file and wrap it with FileUtil2.getUriForFile, and older ones use a plain file uri; each
        // names the file with the current time in milliseconds plus .mp4.
        if (Build.VERSION.SDK_INT >= 29) {
            uri = FileUtil2.createMediaUri(this.sheetListener.videoModule.activity, System.currentTimeMillis() + ".mp4", "video/mp4");
            final VideoModule videoModule = this.sheetListener.videoModule;
            videoModule.pendingFile = new FileInfo(uri, FileUtil2.getPath(videoModule.activity, uri));
        } else if (Build.VERSION.SDK_INT >= 24) {
            File imagePath = FileUtil2.createMediaFile(System.currentTimeMillis() + ".mp4");
            uri = FileUtil2.getUriForFile(this.sheetListener.videoModule.activity, imagePath);
            final VideoModule videoModule2 = this.sheetListener.videoModule;
            videoModule2.pendingFile = new FileInfo(uri, imagePath.getAbsolutePath());
        } else {
            File imagePath = FileUtil2.createMediaFile(System.currentTimeMillis() + ".mp4");
            uri = Uri.fromFile(imagePath);
            this.sheetListener.videoModule.pendingFile = new FileInfo(uri, imagePath.getAbsolutePath());
        }

        // Params default to the back camera and a limit of 60, which goes into
        // EXTRA_DURATION_LIMIT, a value in seconds.
        String cameraType = this.sheetListener.param.optString("camera", "back");
        int maxDuration = this.sheetListener.param.optInt("maxDuration", 60);

        Intent intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri)
                .putExtra(android.provider.MediaStore.EXTRA_DURATION_LIMIT, maxDuration)
                .putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 0);
        // Only the exact string front changes the camera, through two extras; any other value
        // leaves the capture app's default.
        if ("front".equals(cameraType)) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        }
        this.sheetListener.videoModule.activity.startActivityForResult(intent, 1020);

        return null;
    }
}
