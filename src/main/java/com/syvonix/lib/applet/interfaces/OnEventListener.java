/*
 * Service start, loading, ready and launch notices come as four separate calls. Subscribe notices
 * go to pages or web views as a list of view ids, but to the service with a single id. A page
 * event carries an ICallback for its answer.
 */
package com.syvonix.lib.applet.interfaces;

import com.syvonix.lib.applet.rest.model.Package;

import java.util.List;

/**
 * Events of the applet's service layer and pages, handled by the applet loader.
 */
public interface OnEventListener {

    void onServiceStart();

    void onServiceLoading();

    void onServiceReady();

    void onLaunchCalled();

    void notifyPageSubscribeHandler(String event, String params, int[] viewIds);

    void notifyWebSubscribeHandler(String event, String params, int[] viewIds);

    void notifyServiceSubscribeHandler(String event, String params, int viewId);

    void onPageEvent(String event, String params, ICallback callback);

    void onApplyUpdate();

    void onGetPackageFailed(String path, Package pack);

    void notifyServiceLoadPackageJs(List<Package> packages);
}
