/*
 * Parcelable holder of an image path, written and read as a single string.
 */
package com.syvonix.lib.applet.media.video

import android.os.Parcel
import android.os.Parcelable

data class PlayerEnv(
  val imagePath: String
) : Parcelable {

  /**
   * A null string in the parcel becomes an empty path, so imagePath is never null.
   */
  constructor(parcel: Parcel) : this(
    parcel.readString() ?: "") {
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(imagePath)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<PlayerEnv> {
    override fun createFromParcel(parcel: Parcel): PlayerEnv {
      return PlayerEnv(parcel)
    }

    override fun newArray(size: Int): Array<PlayerEnv?> {
      return arrayOfNulls(size)
    }
  }
}
