/*
 * Null counts as neither true nor false, so isNotFalse(null) and isNotTrue(null) both return true.
 */
package com.syvonix.lib.applet.ext.screen

fun isFalse(boolValue: Boolean?): Boolean {
    return boolValue == false
}

fun isNotFalse(boolValue: Boolean?): Boolean {
    return boolValue != false
}

fun isNotTrue(boolValue: Boolean?): Boolean {
    return boolValue != true
}
