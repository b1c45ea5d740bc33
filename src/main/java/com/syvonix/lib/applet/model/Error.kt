/*
 * Carries a title and message that an Android Parcel writes and reads back in the same order.
 */
package com.syvonix.lib.applet.model

import android.os.Parcel
import android.os.Parcelable

data class Error(val title: String,
                 val message: String) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) { dest.writeString(title); dest.writeString(message) }
    override fun describeContents() = 0
    companion object CREATOR : Parcelable.Creator<Error> {
        /**
         * Reads must match the write order, title then message; each !! throws if a read returns
         * null.
         */
        override fun createFromParcel(source: Parcel) = Error(source.readString()!!, source.readString()!!)
        override fun newArray(size: Int) = arrayOfNulls<Error>(size)
    }
}
