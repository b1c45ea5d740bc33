/*
 * Passed as the last handler to PermissionKt.checkPermissions for the album row, and when run it
 * replies through CallbackHandlerKt.disableAuthorized with the listener's callback and event name.
 */
package com.syvonix.lib.applet.api.audio;

import com.syvonix.lib.applet.api.CallbackHandlerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

class AlbumDisabledCallback implements Function0<Unit> {
    final SheetListener sheetListener;

    AlbumDisabledCallback(SheetListener listener) {
        this.sheetListener = listener;
    }

    @Override
    public Unit invoke() {
        CallbackHandlerKt.disableAuthorized(this.sheetListener.callback, this.sheetListener.eventName);
        return null;
    }
}
