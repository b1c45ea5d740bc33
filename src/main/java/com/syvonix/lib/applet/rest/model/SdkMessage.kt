package com.syvonix.lib.applet.rest.model

/**
 * One entry of a privacy setting's "sdkMessage" list. Nothing in the SDK reads its fields, so the
 * class names the entry only.
 */
class SdkMessage
