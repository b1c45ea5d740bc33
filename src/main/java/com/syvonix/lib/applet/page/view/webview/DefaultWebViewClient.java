/*
 * Adds nothing to UIWebViewClient and passes the config and page listener straight through.
 */
package com.syvonix.lib.applet.page.view.webview;

import com.syvonix.lib.applet.config.AppConfig;

public class DefaultWebViewClient extends UIWebViewClient {
    public DefaultWebViewClient(AppConfig appConfig, PageListener pageListener) {
        super(appConfig, pageListener);
    }
}
