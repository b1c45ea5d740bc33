/*
 * Maps an app-store record, parsed from JSON through the SerializedName keys, into a FinApplet for
 * local storage. The record's relative links for the package, sub-packages and logo are joined
 * onto the given apiUrl. Fields known only on the device are copied from the applet already held
 * in AppletCache. A JSON copy of this record is kept in the applet under "finStoreApp".
 */
package com.syvonix.lib.applet.rest.model

import android.webkit.URLUtil
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.ext.screen.orZero
import com.syvonix.lib.applet.modules.common.gSon
import com.google.gson.annotations.SerializedName
import java.util.HashMap

data class FinStoreApp(
    @SerializedName("appId")
    val appId: String?,
    @SerializedName("codeId")
    val codeId: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("sequence")
    val sequence: Int?,
    @SerializedName("developerId")
    val developerId: String?,
    @SerializedName("developerStatus")
    val developerStatus: Int,
    @SerializedName("created")
    val created: Long?,
    @SerializedName("createdBy")
    val createdBy: String?,
    @SerializedName("customData")
    val customData: CustomData?,
    @SerializedName("version")
    val version: String?,
    @SerializedName("coreDescription")
    val coreDescription: String?,
    @SerializedName("logo")
    val logo: String?,
    @SerializedName("groupId")
    val groupId: String?,
    @SerializedName("groupName")
    val groupName: String?,
    @SerializedName("inGrayRelease")
    val inGrayRelease: Boolean?,
    @SerializedName("isTemp")
    val isTemp: Boolean?,
    @SerializedName("needCrt")
    val needCrt: Boolean?,
    @SerializedName("wechatLoginInfo")
    val wechatLoginInfo: WechatLoginInfo,
    @SerializedName("appTag")
    val appTag: List<String>?,
    @SerializedName("privacySettingType")
    val privacySettingType: Int?
) {

    /**
     * Sub-package fileUrls are changed on this object itself, so calling this again with another
     * apiUrl leaves already-joined links untouched.
     */
    fun toFinApplet(
        appletStore: AppletCache,
        appType: String,
        apiUrl: String,
        hashcode: String? = null
    ): FinApplet {
        // A missing appId becomes an empty string, which is then used both as the cache lookup key
        // and as the applet's id.
        val appid = appId ?: ""
        val sourceFiles = customData?.sourceFile
        // Only the first source file is used; with none, url, fileMd5, basicPackVer and packages
        // all end up null.
        val sourceFile = if (sourceFiles.isNullOrEmpty()) null else sourceFiles[0]
        var url: String? = sourceFile?.url
        if (url != null && !URLUtil.isNetworkUrl(url)) {
            url = "${apiUrl}${url}"
        }
        // Rewrites fileUrl in place on this object's own packages; a fileUrl that is already a
        // network URL is left as it is.
        sourceFile?.packages?.forEach { subPackage ->
            subPackage?.apply {
                // 拼接subPackage文件地址
                if (!URLUtil.isNetworkUrl(fileUrl)) {
                    fileUrl = "${apiUrl}${fileUrl}"
                }
            }
        }

        // With no cached applet, path becomes "" and the last-used time and use count go through
        // orZero.
        val finApp = appletStore.getApplet(appid)
        val finStoreApp = HashMap<String, String>()
        // This runs after the sub-package rewrite, so the JSON holds the joined fileUrls.
        finStoreApp.put("finStoreApp", gSon.toJson(this))
        var logo: String? = logo
        if (logo != null && !URLUtil.isNetworkUrl(logo)) {
            logo = "${apiUrl}${logo}"
        }
        // An explicit hashcode argument takes precedence over the cached one; a null inGrayRelease
        // or needCrt counts as false, and a null privacySettingType becomes 0.
        val applet = FinApplet(
            appid, codeId, name, appType,
            logo, customData?.detailDescription, url, developerId,
            developerStatus, groupId, groupName, finApp?.path ?: "", version,
            customData?.versionDescription ?: "",
            sequence.orZero(),
            inGrayRelease == true, sourceFile?.fileMd5, apiUrl, sourceFile?.basicPackVer, sourceFile?.packages,
            finStoreApp, finApp?.timeLastUsed.orZero(),
            finApp?.numberUsed.orZero(), hashcode ?: finApp?.hashcode,
            needCrt == true, createdBy, created.orZero(),
            wechatLoginInfo, appTag, privacySettingType ?: 0
        )

        return applet
    }

    companion object {
        const val STATUS_NORMAL = 1
        const val STATUS_BLOCK = 2  //下架
        const val STATUS_DELAY = 3  //延期
    }
}
