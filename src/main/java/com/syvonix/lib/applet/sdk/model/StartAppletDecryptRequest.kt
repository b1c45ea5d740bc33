package com.syvonix.lib.applet.sdk.model

/**
 * The encrypted start info carried by an applet QR code (its "info" query parameter).
 */
data class StartAppletDecryptRequest(val info: String?)
