/*
 * Listens for the host's outcome of a menu item click. For a result, an error or a cancel alike,
 * it moves the stored activity's task back to the front, and the outcome's content is ignored.
 */
package com.syvonix.lib.applet.api.finstore;

import com.syvonix.lib.applet.ipc.IApiCallback;

class MoreMenuCallback extends IApiCallback.ApiCallbackStub {
    final MoreMenuClickAction moreMenuClickAction;

    MoreMenuCallback(MoreMenuClickAction moreMenuClickAction) {

        this.moreMenuClickAction = moreMenuClickAction;
    }

    private void bringActivityToFront() {
        moreMenuClickAction.activity.moveTaskToFront();
    }

    @Override
    public void onResult(String result) {
        bringActivityToFront();
    }

    @Override
    public void onError(int code, String message) {
        bringActivityToFront();
    }

    @Override
    public void onCancel() {
        bringActivityToFront();
    }
}
