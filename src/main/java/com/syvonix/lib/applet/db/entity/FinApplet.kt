/*
 * Holds one applet's store record as a data class of mutable properties. Every property has a
 * default, so an instance can be built with no arguments.
 */
package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.WechatLoginInfo

/**
 * One applet as the store server describes it, kept in the applet stores (stored as JSON), with
 * its local path and its usage counts.
 */
data class FinApplet(
    var id: String = "",
    var codeId: String? = null,
    var name: String? = null,
    var appletType: String? = null,
    var icon: String? = null,
    var description: String? = null,
    var url: String? = null,
    var developer: String? = null,
    var developerStatus: Int = 0,
    var groupId: String? = null,
    var groupName: String? = null,
    var path: String? = null,
    var version: String? = null,
    var versionDescription: String? = null,
    var sequence: Int = 0,
    var inGrayRelease: Boolean = false,
    var fileMd5: String? = null,
    var apiUrl: String? = null,
    var frameworkVersion: String? = null,
    var packages: List<Package>? = null,
    var info: Map<String, Any>? = null,
    var timeLastUsed: Long = 0,
    var numberUsed: Int = 0,
    var hashcode: String? = null,
    var isNeedCrt: Boolean = false,
    var createdBy: String? = null,
    var createdTime: Long = 0,
    var wechatLoginInfo: WechatLoginInfo? = null,
    var appTag: List<String>? = null,
    var privacySettingType: Int = 0
) {
    /**
     * Declared in the body rather than the constructor, so equals, hashCode, toString and copy all
     * ignore it, and a copy starts with it null.
     */
    var thumbnail: String? = null
}
