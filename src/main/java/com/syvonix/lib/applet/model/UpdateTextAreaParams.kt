/*
 * Carries the parameters for updating a text-area input found by inputId, adding text-area-only
 * flags and a default value to the shared UpdateParams fields.
 */
package com.syvonix.lib.applet.model

data class UpdateTextAreaParams(
    override val value: String?,
    override val placeholderStyle: PlaceholderStyle?,
    override val inputId: Long,
    override val adjustPosition: Boolean?,
    override val style: Style?,
    override val holdKeyboard: Boolean?,
    val disableDefaultPadding: Boolean?,
    val fixed: Boolean?,
    val showConfirmBar: Boolean?,
    val autoHeight: Boolean?,
    val defaultValue: String?
) : UpdateParams {
}
