package com.syvonix.lib.applet.rest.model

/**
 * What EncryptInfo.decryptInfo gives back: the decrypted "data" and the "uuid" it was made for.
 */
internal data class DecryptInfo<T>(val data: T, val uuid: String)
