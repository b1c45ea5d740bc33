package com.syvonix.lib.applet.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Error(val title: String,
                 val message: String) : Parcelable
