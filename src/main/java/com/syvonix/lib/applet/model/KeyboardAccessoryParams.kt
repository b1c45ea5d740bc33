/*
 * Immutable value linking an accessory id to an input id, with an optional style.
 */
package com.syvonix.lib.applet.model

data class KeyboardAccessoryParams(val id: String,
                                   val inputId: Long,
                                   val style: KeyboardAccessoryStyle?)
