package com.syvonix.lib.applet.model;

/**
 * A page event kept until the service layer can take it: its name, JSON params and web view id.
 */
public class WebViewEvent {
    private final String name;
    private final String params;
    private final int webviewId;

    public WebViewEvent(String name, String params, int webviewId) {
        this.name = name;
        this.params = params;
        this.webviewId = webviewId;
    }

    public String getName() {
        return name;
    }

    public String getParams() {
        return params;
    }

    public int getWebviewId() {
        return webviewId;
    }
}
