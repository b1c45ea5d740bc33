/*
 * Holds the settings of one cover view, lets a later partial set of settings be merged into it,
 * and carries it across Android components as a Parcelable. The parcel constructor and
 * writeToParcel must list the fields in the same order, because a Parcel stores values by position
 * and not by name. The nested label, position and style objects are merged through their own
 * update methods.
 */
package com.syvonix.lib.applet.page.components.coverview.model

import android.os.Parcel
import android.os.Parcelable

/**
 * parentId, viewId and type are val, so update never changes them. viewId is the only property
 * that cannot be null.
 */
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
    val type: String?
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering one side without the
     * other shifts every later value. The !! on viewId throws if that slot holds null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readNullableBoolean(),
            parcel.readString(),
            parcel.readString(),
            parcel.readNullableBoolean(),
            parcel.readString(),
            parcel.readNullableBoolean(),
            parcel.readNullableBoolean(),
            parcel.readNullableBoolean(),
            parcel.readParcelable(Label::class.java.classLoader),
            parcel.readNullableBoolean(),
            parcel.readString(),
            parcel.readParcelable(Position::class.java.classLoader),
            parcel.readString(),
            parcel.readParcelable(Style::class.java.classLoader),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readNullableInt(),
            parcel.readString()
    ) {
    }

    // null 可以更新为某个值,但是某个值的子属性不能更新为 null
    fun update(coverParams: CoverParams) {
        // Each non-null incoming value overwrites the current one, and a null incoming value
        // leaves the current one untouched. For example, merging clickable = null over clickable =
        // true keeps true.
        coverParams.accessibility?.also { accessibility = it }
        coverParams.ariaLabel?.also { ariaLabel = it }
        coverParams.ariaRole?.also { ariaRole = it }
        coverParams.clickable?.also { clickable = it }
        coverParams.data?.also { data = it }
        coverParams.fixed?.also { fixed = it }
        coverParams.gesture?.also { gesture = it }
        coverParams.inKeyboardAccessory?.also { inKeyboardAccessory = it }
        // If a label already exists, the incoming one is merged into it. Otherwise the incoming
        // object itself is stored, so both CoverParams then refer to the same instance.
        coverParams.label?.also { this.label?.update(it) ?: run { this.label = it } }
        coverParams.notCoverRect?.also { notCoverRect = it }
        coverParams.position?.also { this.position?.update(it) ?: run { this.position = it } }
        coverParams.sendTo?.also { sendTo = it }
        coverParams.style?.also { this.style?.update(it) ?: run { this.style = it } }
        coverParams.url?.also { url = it }
        coverParams.zIndex?.also { zIndex = it }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue stores a type tag before the value, so a null Boolean or Int survives the
        // round trip and is not turned into false or 0.
        parcel.writeValue(accessibility)
        parcel.writeString(ariaLabel)
        parcel.writeString(ariaRole)
        parcel.writeValue(clickable)
        parcel.writeString(data)
        parcel.writeValue(fixed)
        parcel.writeValue(gesture)
        parcel.writeValue(inKeyboardAccessory)
        parcel.writeParcelable(label, flags)
        parcel.writeValue(notCoverRect)
        parcel.writeString(parentId)
        parcel.writeParcelable(position, flags)
        parcel.writeString(sendTo)
        parcel.writeParcelable(style, flags)
        parcel.writeString(url)
        parcel.writeString(viewId)
        parcel.writeValue(zIndex)
        parcel.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion object is named CREATOR because Android looks up that field to rebuild a
     * CoverParams from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<CoverParams> {
        /**
         * readValue returns an untyped value; the as? cast returns the Boolean, or null when null
         * was written.
         */
        private fun Parcel.readNullableBoolean(): Boolean? {
            return readValue(java.lang.Boolean::class.java.classLoader) as? Boolean
        }

        private fun Parcel.readNullableInt(): Int? {
            return readValue(java.lang.Integer::class.java.classLoader) as? Int
        }

        override fun createFromParcel(parcel: Parcel): CoverParams {
            return CoverParams(parcel)
        }

        override fun newArray(size: Int): Array<CoverParams?> {
            return arrayOfNulls(size)
        }
    }


}
