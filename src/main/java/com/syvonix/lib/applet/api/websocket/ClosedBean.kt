/*
 * Holds a close code and reason to report for one socket.
 */
package com.syvonix.lib.applet.api.websocket

data class ClosedBean(val code: Int,
                      val reason: String)
