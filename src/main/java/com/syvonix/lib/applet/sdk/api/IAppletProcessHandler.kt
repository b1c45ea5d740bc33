package com.syvonix.lib.applet.sdk.api

/**
 * The host's handler inside the applet process, kept on FinAppProcessClient.appletProcessHandler.
 */
interface IAppletProcessHandler
