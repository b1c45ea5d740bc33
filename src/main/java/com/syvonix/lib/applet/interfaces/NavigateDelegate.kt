package com.syvonix.lib.applet.interfaces

/**
 * Host-supplied navigation handling, handed to the SDK through FinAppConfig.
 */
interface NavigateDelegate
