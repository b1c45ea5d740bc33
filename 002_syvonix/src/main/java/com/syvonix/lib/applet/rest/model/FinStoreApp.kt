/*
 * Turns an applet record received as JSON into the locally stored FinApplet entity. toFinApplet
 * resolves relative logo and package addresses against apiUrl. It takes the path, usage counters
 * and a fallback hashcode from any applet AppletCacheStore already holds under the same id, and
 * keeps the whole record as a JSON string. Package file URLs are rewritten on the record itself,
 * so the call changes this object.
 */
package com.syvonix.lib.applet.rest.model

import android.webkit.URLUtil
import com.syvonix.lib.applet.filestore.AppletCacheStore
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.ext.screen.orZero
import com.syvonix.lib.applet.modules.common.gSon
import com.google.gson.annotations.SerializedName

/**
 * When the JSON has no developerStatus, Gson leaves this non-null Int at 0, which matches none of
 * the status codes below.
 */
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
        // 核心应用导读
        @SerializedName("coreDescription")
        val coreDescription: String?,
        // logo地址
        @SerializedName("logo")
        val logo: String?,
        // 组编码
        @SerializedName("groupId")
        val groupId: String?,
        @SerializedName("groupName")
        val groupName: String?,
        // 是否灰度发布展示
        @SerializedName("inGrayRelease")
        val inGrayRelease: Boolean?,
        // 是否临时程序
        @SerializedName("isTemp")
        val isTemp: Boolean?,
        // 是否获取CRT
        @SerializedName("needCrt")
        val needCrt: Boolean?
) {

    /**
     * toFinApplet checks none of these codes and copies developerStatus through unchanged.
     */
    companion object {
        const val STATUS_NORMAL: Int = 1 //正常
        const val STATUS_BLOCK: Int = 2 //已停用
        const val STATUS_DELAY: Int = 3 //延期维护
    }

    fun toFinApplet(appletStore: AppletCacheStore,
                    appType: String,
                    apiUrl: String,
                    hashcode: String? = null): FinApplet {
        // A null appId becomes an empty string, used both for the cache lookup and as the entity
        // id.
        val appId = appId ?: ""
        // Only the first source file is used; a null or empty list leaves sourcePackage null, so
        // url, md5, base version and packages all come out null.
        val sourcePackage = customData?.sourceFile?.takeIf {
            it.isNotEmpty()
        }?.get(0)

        val url = sourcePackage?.url?.let {
            if (!URLUtil.isNetworkUrl(it)) {
                apiUrl + it
            } else {
                it
            }
        }

        // Unlike url and logo, each package fileUrl is prefixed with no scheme check; null entries
        // are skipped.
        sourcePackage?.packages?.forEach {
            it?.let {
                it.fileUrl = apiUrl + it.fileUrl
            }
        }

        val applet = appletStore.getApplet(appId)
        // This map is built after the package rewrite, so the stored JSON already holds the
        // prefixed file URLs.
        val finStoreAppJson = HashMap<String, String>().apply {
            set("finStoreApp", gSon.toJson(this@FinStoreApp))
        }

        return FinApplet(appId,
                codeId,
                name,
                appType,
                logo?.let {
                    if (!URLUtil.isNetworkUrl(it)) {
                        apiUrl + it
                    } else {
                        it
                    }
                },
                customData?.detailDescription,
                url,
                developerId,
                developerStatus,
                groupId,
                groupName,
                applet?.path ?: "",
                version,
                customData?.versionDescription ?: "",
                sequence.orZero(),
                inGrayRelease ?: false,
                sourcePackage?.fileMd5,
                apiUrl,
                sourcePackage?.basicPackVer,
                sourcePackage?.packages,
                finStoreAppJson,
                applet?.timeLastUsed.orZero(),
                applet?.numberUsed.orZero(),
                // falls back to the cached applet's hashcode
                hashcode ?: applet?.hashcode,
                needCrt ?: false,
                createdBy,
                created.orZero())
    }
}
