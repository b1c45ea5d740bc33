package com.syvonix.lib.applet.interfaces;

/**
 * The JS bridge of a web view: the calls its script makes (publish, invoke) and the answers sent
 * back to it (callback). The web* forms serve the H5 web view layer.
 */
public interface IBridge {

    void publish(String event, String params, String viewIds);

    void invoke(String event, String params, String callbackId);

    String invoke(String event, String params);

    void callback(String callbackId, String result);

    void webPublish(String event, String params, String viewIds);

    void webInvoke(String event, String params, String callbackId);

    void webCallback(String callbackId, String result);
}
