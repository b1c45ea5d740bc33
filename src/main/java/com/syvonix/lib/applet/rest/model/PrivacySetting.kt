/*
 * Holds one applet's privacy settings: the agreement type, SDK data-collection notes, contact
 * details, storage-time rules, a supplementary document and save and timing fields, with no
 * behaviour of its own.
 */
package com.syvonix.lib.applet.rest.model

data class PrivacySetting(
    // 小程序id
    val appId: String,
    // 隐私协议
    val userMessageType: UserMessageType,
    // sdk信息收集隐私描述
    val sdkMessage: List<SdkMessage>,
    // 联系方式
    val contactInfo: ContactInfo,
    // 固定时间存储
    val fixedStorageTime: Long,
    // 是否保持最短时间
    val isShortestTime: Boolean,
    // 权益规则补充文档名称
    val additionalDocName: String,
    val additionalDocNetDiskId: String,
    // 是否首次保存
    val isFirstSave: Boolean,
    // 生效时间
    val effectiveTime: Long,
    // 更新时间
    val updateTime: Long
)
