/*
 * Reacts to a row chosen on the chooseVideo sheet by checking permissions and handing the outcome
 * to the album or camera handler classes. It keeps the module, callback, event name and params
 * from showSourceTypeSheet, and those handler classes read them back through their reference to
 * it. The shown and dismissed hooks do nothing, so closing the sheet without picking a row sends
 * no reply from here.
 */
package com.syvonix.lib.applet.api.audio;

import android.Manifest;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.modules.permission.PermissionKt;
import com.syvonix.uniplugins_mopsdk.R;

import org.json.JSONObject;

class SheetListener implements BottomSheetListener {
    final VideoModule videoModule;
    final ICallback callback;
    final String eventName;
    /**
     * Only CameraPermissionGranted reads these params, for the camera and maxDuration keys.
     */
    final JSONObject param;

    SheetListener(VideoModule moduleRef, ICallback cb, String event, JSONObject parsed) {
        this.videoModule = moduleRef;
        this.callback = cb;
        this.eventName = event;
        this.param = parsed;
    }

    @Override
    public void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object o) {

    }

    @Override
    public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem, @Nullable Object o) {

        // Items are matched by their visible title, so these strings must be the ones
        // showSourceTypeSheet used to build the menu. Cancel matches neither and is reported as a
        // cancel.
        String label = menuItem.getTitle().toString();

        // The album row asks only for read storage, while the camera row asks for camera plus read
        // and write storage; each passes its own granted, unauthorized and disabled handlers.
        if (videoModule.activity.getString(R.string.fin_applet_album).equals(label)) {
            // 打开相册
            PermissionKt.checkPermissions(videoModule.activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    new AlbumPermissionGranted(this), null, new AlbumUnauthorizedCallback(this), new AlbumDisabledCallback(this));
        } else if (videoModule.activity.getString(R.string.fin_applet_camera).equals(label)) {
            // 打开相机
            PermissionKt.checkPermissions(videoModule.activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new CameraPermissionGranted(this), null, new CameraUnauthorizedCallback(this), new CameraDisabledCallback(this));
        } else {
            callback.onCancel();
        }
    }

    @Override
    public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object o, int i) {

    }
}
