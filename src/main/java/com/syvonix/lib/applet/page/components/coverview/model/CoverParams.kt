/*
 * Holds one cover view's settings and merges partial updates into them. update copies each
 * non-null field of the argument over this instance and skips null ones, so an update can set
 * values but never clear them back to null. Nested label, position and style objects are merged
 * through their own update when one is already present here. parentId and viewId are vals and
 * never change.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class CoverParams(
        var accessibility: Boolean?,
        var ariaLabel: String?,
        var ariaRole: String?,
        var clickable: Boolean?,
        var data: String?,
        var fixed: Boolean?,
        var gesture: Boolean?,
        var inKeyboardAccessory: Boolean?,
        var label: Label?,
        var notCoverRect: Boolean?,
        val parentId: String?,
        var position: Position?,
        var sendTo: String?,
        var style: Style?,
        var url: String?,
        val viewId: String,
        var zIndex: Int?,
) {

    /**
     * The argument's viewId and parentId are ignored, so nothing stops params for a different view
     * from being merged in.
     */
    fun update(coverParams: CoverParams) {
        coverParams.accessibility?.let {
            this.accessibility = it
        }
        coverParams.ariaLabel?.let {
            this.ariaLabel = it
        }
        coverParams.ariaRole?.let {
            this.ariaRole = it
        }
        coverParams.clickable?.let {
            this.clickable = it
        }
        coverParams.data?.let {
            this.data = it
        }
        coverParams.fixed?.let {
            this.fixed = it
        }
        coverParams.gesture?.let {
            this.gesture = it
        }
        coverParams.inKeyboardAccessory?.let {
            this.inKeyboardAccessory = it
        }
        coverParams.label?.let {
            // With no label yet, the incoming object is stored by reference rather than merged, so
            // it is shared with the caller.
            if (this.label == null) {
                this.label = it
            } else {
                this.label!!.update(it)
            }
        }
        coverParams.notCoverRect?.let {
            this.notCoverRect = it
        }
        coverParams.position?.let {
            if (this.position == null) {
                this.position = it
            } else {
                this.position!!.update(it)
            }
        }
        coverParams.sendTo?.let {
            this.sendTo = it
        }
        coverParams.style?.let {
            if (this.style == null) {
                this.style = it
            } else {
                this.style!!.update(it)
            }
        }
        coverParams.url?.let {
            this.url = it
        }
        coverParams.zIndex?.let {
            this.zIndex = it
        }
    }
}
