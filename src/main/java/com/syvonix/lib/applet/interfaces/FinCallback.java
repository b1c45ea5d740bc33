package com.syvonix.lib.applet.interfaces;

/**
 * Result of an asynchronous SDK task: one success or error, with optional progress before it.
 */
public interface FinCallback<T> {

    void onSuccess(T result);

    void onError(int code, String error);

    default void onProgress(int status, String info) {
    }
}
