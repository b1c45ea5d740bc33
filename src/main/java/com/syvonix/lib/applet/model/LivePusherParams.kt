package com.syvonix.lib.applet.model

/**
 * 小程序 LivePusher 参数
 */
data class LivePusherParams(
        val url: String,                                    //推流地址
        val mode: String,
        val autopush: String,                               //是否自动推流
        val muted: Boolean,                                 //是否静音
        val enableCamera: Boolean,
        val autoFocus: Boolean,
        val orientation: String,
        val beauty: Int,
        val whiteness: Int,
        val aspect: String,
        val minBitrate: Int,
        val maxBitrate: Int,
        val audioQuality: String,
        val waitingImage: String,
        val waitingImageHash: String,
        val zoom: Boolean,
        val devicePosition: String,
        val backgroundMute: Boolean,
        val mirror: Boolean,
        val remoteMirror: Boolean,
        val localMirror: Boolean,
        val audioReverbType: Int,
        val enableMic: Boolean,
        val enableAgc: Boolean,
        val enableAns: Boolean,
        val audioVolumeType: String,
        val videoWidth: Int,
        val videoHeight: Int,
        val beautyStyle: String,
        val filter: String)
