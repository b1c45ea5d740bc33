package com.syvonix.lib.applet.api.account_info;

/**
 * Host-supplied account info for offline applets, named by class in FinAppConfig.Builder.
 */
public abstract class AbsOfflineAccountInfoFactory {
}
