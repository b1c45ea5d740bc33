/*
 * Handler given to checkPermissions for the camera row that takes an array of permission names and
 * passes it, with the listener's callback and event name, to CallbackHandlerKt.unauthorized.
 */
package com.syvonix.lib.applet.api.audio;

import com.syvonix.lib.applet.api.CallbackHandlerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class CameraUnauthorizedCallback implements Function1<String[], Unit> {
    final SheetListener sheetListener;

    CameraUnauthorizedCallback(SheetListener listener) {
        this.sheetListener = listener;
    }

    @Override
    public Unit invoke(String[] strings) {
        CallbackHandlerKt.unauthorized(this.sheetListener.callback, this.sheetListener.eventName, strings);
        return null;
    }
}
