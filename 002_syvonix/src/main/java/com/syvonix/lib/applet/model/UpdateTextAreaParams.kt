package com.syvonix.lib.applet.model

/**
 * Only inputId is non-null; every other field may be absent from an update.
 */
data class UpdateTextAreaParams(
    val value: String?,
    val placeholderStyle: PlaceholderStyle?,
    val inputId: Long,
    val adjustPosition: Boolean?,
    val style: Style?,
    val holdKeyboard: Boolean?,
    val disableDefaultPadding: Boolean?,
    val fixed: Boolean?,
    val showConfirmBar: Boolean?,
    val autoHeight: Boolean?,
    val defaultValue: String?
) {
}
