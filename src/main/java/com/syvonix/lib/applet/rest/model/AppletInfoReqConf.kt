package com.syvonix.lib.applet.rest.model

/**
 * One page setting asked for with an applet's info (AppletInfoReq.confList). The SDK always sends
 * an empty list, so the class names the entry only.
 */
internal class AppletInfoReqConf
