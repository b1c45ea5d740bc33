/*
 * Groups eleven string values into one immutable value; as a data class, equality, hashing, copy
 * and toString use all eleven fields.
 */
package com.syvonix.lib.applet.rest.model

data class UserMessageType(
        val userMes: String,
        val locationMes: String,
        val microphone: String,
        val camera: String,
        val equipmentMes: String,
        val addressBook: String,
        val photoAlbum: String,
        val calendar: String,
        val operationLog: String,
        val bluetooth: String,
        val others: String
)
