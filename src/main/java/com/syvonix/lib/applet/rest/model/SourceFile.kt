package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/**
 * 小程序源文件信息：文件名、URL、文件MD5、基础包版本及分包
 */
data class SourceFile(
    /** 文件名 */
    @SerializedName("name")
    val name: String?,
    /** 文件下载地址 */
    @SerializedName("url") val url: String?,
    /** 文件MD5 */
    @SerializedName("fileMd5") val fileMd5: String?,
    /** 小程序基础包版本 */
    @SerializedName("basicPackVer")
    val basicPackVer: String?,

    @SerializedName("packages") val packages: List<Package>?
)
