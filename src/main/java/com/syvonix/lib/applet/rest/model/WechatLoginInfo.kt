/*
 * Holds login settings as a Gson-mapped value: each field reads and writes the JSON key named in
 * its @SerializedName, and extUrls holds a list of nested entries.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/**
 * 微信登录信息
 */
data class WechatLoginInfo(
    @SerializedName("wechatOriginId")
    val wechatOriginId: String, //微信公众号原始id
    @SerializedName("profileUrl")
    val profileUrl: String, //微信公众号内个人信息授权H5 url
    @SerializedName("phoneUrl")
    val phoneUrl: String, //微信公众号内获取手机号H5 url
    @SerializedName("paymentUrl")
    val paymentUrl: String, //微信公众号内支付授权H5 url
    @SerializedName("extUrls")
    val extUrls: List<WeChatLoginInfoExtUrls> //用户还需要更新的信息
) {
    /**
     * Each entry pairs a field name with the page URL for updating that field, both read from one
     * JSON object.
     */
    data class WeChatLoginInfoExtUrls(
        @SerializedName("fieldName")
        val fieldName: String,//用户还需要更新的字段名称
        @SerializedName("pageUrl")
        val pageUrl: String//微信公众号内用户更新后H5 url
    )
}
