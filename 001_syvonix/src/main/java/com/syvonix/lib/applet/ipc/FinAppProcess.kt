/*
 * Parcelable record of one process that hosts an applet: its process and task ids, activity,
 * applet identity and version fields, store name, framework version and single-task flag, plus a
 * creation timestamp. writeToParcel and the Parcel constructor move the fields in one fixed order,
 * and CREATOR rebuilds instances from that stream. The timestamp is not parceled, so the reading
 * side stamps its own SystemClock.elapsedRealtime(). equals and hashCode cover every field,
 * timestamp included, so a rebuilt copy normally differs from its source. The companion also tells
 * applet processes apart by their process name.
 */
package com.syvonix.lib.applet.ipc

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import com.syvonix.lib.applet.utils.ProcessUtils

class FinAppProcess(
        val processId: Int,
        val taskId: Int,
        val activityName: String,
        val appId: String,
        val appType: String,
        val appVersion: String,
        val appMd5: String,
        val finStoreName: String,
        val frameworkVersion: String,
        val isSingleTask: Boolean,
        val timestamp: Long = SystemClock.elapsedRealtime()
) : Parcelable {

    /**
     * Reads in exactly the order writeToParcel writes; each `!!` throws if a string comes back
     * null, and any non-zero byte becomes true.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readByte() != 0.toByte()
    )

    /**
     * Changing this order or adding a field needs the same change in the Parcel constructor, or
     * every later field is read misaligned.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(processId)
        parcel.writeInt(taskId)
        parcel.writeString(activityName)
        parcel.writeString(appId)
        parcel.writeString(appType)
        parcel.writeString(appVersion)
        parcel.writeString(appMd5)
        parcel.writeString(finStoreName)
        parcel.writeString(frameworkVersion)
        parcel.writeByte(if (isSingleTask) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "FinAppProcess(processId=$processId, taskId=$taskId, activityName=$activityName, appId=$appId, appType=$appType, appVersion=$appVersion, appMd5=$appMd5, finStoreName=$finStoreName, frameworkVersion=$frameworkVersion, isSingleTask=$isSingleTask, timestamp=$timestamp)"
    }

    /**
     * Folds fields in with multiplier 31 over the same fields equals compares, so equal objects
     * hash alike.
     */
    override fun hashCode(): Int {
        var result = processId
        result = 31 * result + taskId
        result = 31 * result + activityName.hashCode()
        result = 31 * result + appId.hashCode()
        result = 31 * result + appType.hashCode()
        result = 31 * result + appVersion.hashCode()
        result = 31 * result + appMd5.hashCode()
        result = 31 * result + finStoreName.hashCode()
        result = 31 * result + frameworkVersion.hashCode()
        result = 31 * result + (if (isSingleTask) 1 else 0)
        result = 31 * result + timestamp.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FinAppProcess) return false

        if (processId != other.processId) return false
        if (taskId != other.taskId) return false
        if (activityName != other.activityName) return false
        if (appId != other.appId) return false
        if (appType != other.appType) return false
        if (appVersion != other.appVersion) return false
        if (appMd5 != other.appMd5) return false
        if (finStoreName != other.finStoreName) return false
        if (frameworkVersion != other.frameworkVersion) return false
        if (isSingleTask != other.isSingleTask) return false
        if (timestamp != other.timestamp) return false

        return true
    }

    companion object CREATOR : Parcelable.Creator<FinAppProcess> {
        override fun createFromParcel(parcel: Parcel): FinAppProcess {
            return FinAppProcess(parcel)
        }

        override fun newArray(size: Int): Array<FinAppProcess?> {
            return arrayOfNulls(size)
        }

        /**
         * For example "com.host:FinApp1" gives true and the main process "com.host" gives false.
         */
        fun isFinAppProcess(context: Context): Boolean = isFinAppProcess(ProcessUtils.getCurrentProcessName(context))

        fun isFinAppProcess(processName: String?): Boolean {
            // A null name gives false; the marker may sit anywhere in the name, not only at its
            // end.
            return processName != null && processName.contains(":FinApp")
        }
    }

}
