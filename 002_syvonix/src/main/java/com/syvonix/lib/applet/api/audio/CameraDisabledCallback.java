/*
 * Passed as the last handler to PermissionKt.checkPermissions for the camera row, and when run it
 * replies through CallbackHandlerKt.disableAuthorized with the listener's callback and event name.
 */
package com.syvonix.lib.applet.api.audio;

import com.syvonix.lib.applet.api.CallbackHandlerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

class CameraDisabledCallback implements Function0<Unit> {
    final SheetListener sheetListener;

    CameraDisabledCallback(SheetListener listener) {
        this.sheetListener = listener;
    }

    @Override
    public Unit invoke() {
        CallbackHandlerKt.disableAuthorized(this.sheetListener.callback, this.sheetListener.eventName);
        return null;
    }
}
