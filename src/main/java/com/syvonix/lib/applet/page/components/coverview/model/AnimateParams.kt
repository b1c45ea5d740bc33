/*
 * Carries one animation request: duration, easing name, optional final style and view id.
 */
package com.syvonix.lib.applet.page.components.coverview.model

internal data class AnimateParams(val duration: Long, val easing: String,
                                  val finalStyle: FinalStyle?, val viewId: String)
