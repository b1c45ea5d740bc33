package com.syvonix.lib.applet.interfaces

/**
 * Host-supplied applet configuration, handed to the SDK through FinAppConfig.Builder.
 */
interface IAppletConfigFactory
