/*
 * Null-aware Boolean checks; isNotFalse and isNotTrue both treat null as a match.
 */
package com.syvonix.lib.applet.ui

fun Boolean?.isFalse() = this == false

fun Boolean?.isNotFalse() = this != false

fun Boolean?.isNotTrue() = this != true
