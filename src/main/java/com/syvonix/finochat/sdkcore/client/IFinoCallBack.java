package com.syvonix.finochat.sdkcore.client;

/**
 * Completion callback that carries no data; success and failure each get their own method.
 */
public interface IFinoCallBack {
    /**
     * callback method with success status
     * */
    void onSuccess();
    /**
     * callback method with error status
     * */
    void onFailure();
}
