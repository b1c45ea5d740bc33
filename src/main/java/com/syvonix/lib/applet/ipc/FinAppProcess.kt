/*
 * Describes one running applet process (process and task ids, activity name, app identity,
 * versions, store name) as a Parcelable so it can be passed between processes. writeToParcel
 * writes two ints and then seven strings in a fixed order, and the Parcel constructor reads them
 * back in that same order, so the two must change together. The companion object also decides
 * whether a process name marks an applet process.
 */
package com.syvonix.lib.applet.ipc

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import com.syvonix.lib.applet.utils.ProcessUtils

data class FinAppProcess(
    val processId: Int,
    val taskId: Int,
    val activityName: String,
    val appId: String,
    val appType: String,
    val appVersion: String,
    val appMd5: String,
    val finStoreName: String,
    val frameworkVersion: String,
    var timestamp: Long = SystemClock.elapsedRealtime()
) : Parcelable {



    companion object CREATOR : Parcelable.Creator<FinAppProcess> {
        override fun createFromParcel(parcel: Parcel): FinAppProcess {
            return FinAppProcess(parcel)
        }

        override fun newArray(size: Int): Array<FinAppProcess?> {
            return arrayOfNulls(size)
        }

        /**
         * Gets the current process name from ProcessUtils and applies the same name rule as
         * isFinAppProcessName.
         */
        fun isFinAppProcess(context: Context): Boolean {
            return isFinAppProcessName(ProcessUtils.getCurrentProcessName(context))
        }

        /**
         * This is a substring match, so a name such as "pkg:FinApp2" counts, while a null name
         * gives false.
         */
        fun isFinAppProcessName(name: String?): Boolean {
            return name != null && name.contains(":FinApp")
        }
    }

    // The timestamp is not parcelled; the receiving side stamps its own time.
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    /**
     * Field order here must mirror the reading constructor, which asserts each string non-null
     * with !!.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(processId)
            writeInt(taskId)
            writeString(activityName)
            writeString(appId)
            writeString(appType)
            writeString(appVersion)
            writeString(appMd5)
            writeString(finStoreName)
            writeString(frameworkVersion)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
