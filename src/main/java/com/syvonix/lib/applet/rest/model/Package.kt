/*
 * One package file's URL, MD5, name and pages, with every field nullable.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class Package(
    @SerializedName("fileMd5")
    val fileMd5: String?,
    @SerializedName("fileUrl")
    var fileUrl: String?,
    @SerializedName("filename")
    val filename: String?,
    @SerializedName("independent")
    val independent: Boolean?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("pages")
    val pages: List<String>?,
    @SerializedName("root")
    val root: String? // 分包路径
)
