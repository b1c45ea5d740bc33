/*
 * Holds a video player's configuration, with almost every field nullable, and turns it into
 * concrete values for the view: View.VISIBLE or GONE flags, times in milliseconds, fit mode and
 * play-button defaults, and resolved file paths. An unset flag falls back per getter: some
 * controls default to shown (only false hides them), others to hidden (only true shows them).
 * getSource resolves src to a web URL or an existing local file path; otherwise it reports
 * onVideoError through the page's subscribeHandler and skips the callback. The initial time is
 * applied once: setInitialTimeWillWork must run before getInitialTimeInMillSeconds delivers
 * anything, and a callback returning true disarms it.
 */
package com.syvonix.lib.applet.model

import android.util.Patterns
import android.view.View
import com.syvonix.lib.applet.ext.screen.isFileMissing
import com.syvonix.lib.applet.ext.screen.isFinFile
import com.syvonix.lib.applet.ext.screen.orDefault
import com.syvonix.lib.applet.pagecore.PageView
import org.json.JSONObject

data class PlayerOptions(
        /** 是否显示默认控件 */
        var controls: Boolean?,
        /** 是否显示弹幕按钮，不能动态变化 */
        val danmuBtn: Boolean?,
        /** 是否显示弹幕 */
        val enableDanmu: Boolean?,
        /** 是否自动播放 */
        var autoplay: Boolean?,
        /** 弹幕内容 */
        var danmuList: List<DanmuItem>?,
        /** 是否循环播放 */
        var loop: Boolean?,
        /** 是否静音播放 */
        var muted: Boolean?,
        /** 初始时间 单位：秒 */
        var initialTime: Float?,
        /** 全屏时的方向 */
        var direction: Int?,
        /** 是否显示进度条 */
        var showProgress: Boolean?,
        /** 是否显示全屏按钮 */
        var showFullscreenBtn: Boolean?,
        /** 是否显示播放按钮 */
        var showPlayBtn: Boolean?,
        /** 是否显示视频中间的播放按钮 */
        var showCenterPlayBtn: Boolean?,
        /** 是否开启拖动改变进度 */
        var enableProgressGesture: Boolean?,
        /** 视频填充和缩放模式 */
        var objectFit: String?,
        /** 播放器封面 */
        var poster: String?,
        /** 是否显示静音按钮 */
        var showMuteBtn: Boolean?,
        /** 播放器标题 */
        var title: String?,
        /** 播放按钮的位置 */
        var playBtnPosition: String?,
        /** 是否支持播放器手势 */
        var enablePlayGesture: Boolean?,
        /** 跳转到其他页面时是否暂停播放 */
        var autoPauseIfNavigate: Boolean?,
        /** 打开原生页面时是否暂停播放 */
        var autoPauseIfOpenNative: Boolean?,
        /** 是否开启控制音量/亮度的手势 */
        var vslideGesture: Boolean?,
        /** 是否开启全屏模式下控制音量/亮度的手势 */
        var vslideGestureInFullscreen: Boolean?,
        /** 是否显示投屏按钮 */
        var showCastingButton: Boolean?,
        /** 进入小窗模式功能 */
        var pictureInPictureMode: Array<String>?,
        /** 小窗模式是否显示进度条 */
        var pictureInPictureShowProgress: Boolean?,
        /** 是否开启自动旋转 */
        var enableAutoRotation: Boolean?,
        /** 是否显示锁屏按钮 */
        var showScreenLockButton: Boolean?,
        /** 是否显示截屏按钮 */
        var showSnapshotButton: Boolean?,
        /** 是否显示后台播放按钮 */
        var showBackgroundPlaybackButton: Boolean?,
        /** 切换后台时的视频封面 */
        var backgroundPoster: String?,
        /** 初始位置 */
        var position: com.syvonix.lib.applet.page.components.coverview.model.Position?,

        /** 组件id, 以string作为唯一标识 */
        var videoPlayerId: String,
        /** 视频url或本地路径 */
        var src: String?,
        /** 是否隐藏 */
        var hide: Boolean?,
        /** 初始化Player的时候就使用的时长参数 */
        var duration: Float?
) {
    companion object {
        private const val TAG = "PlayerOptions"
        /**
         * Maps a show flag to VISIBLE or GONE, never INVISIBLE, so hidden controls take no layout
         * space.
         */
        private fun visibility(show: Boolean): Int {
            return if (show) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    /** 初始时间只生效一次 */
    private var willInitialTimeWork: Boolean? = null

    fun getDanmuBtnVisibility() = visibility(danmuBtn == true)

    fun getDanmuViewVisibility() = visibility(enableDanmu == true)

    /**
     * Null counts as shown; only an explicit false hides the fullscreen button.
     */
    fun getFullscreenBtnVisibility() = visibility(showFullscreenBtn != false)

    /**
     * Both flags must not be false, so controls = false hides the bottom play button even when
     * showPlayBtn is true.
     */
    fun getBottomPlayBtnVisibility() =
            visibility(showPlayBtn != false && controls != false)

    fun getCenterPlayBtnVisibility() =
            visibility(showCenterPlayBtn != false && controls != false)

    fun getMutedBtnVisibility() = visibility(showMuteBtn == true)

    /**
     * Calls callback at most once with a usable source; on failure it emits a
     * custom_event_onVideoEvent error carrying videoPlayerId and errMsg, and callback is not
     * called.
     */
    fun getSource(pageCore: PageView, callback: (String) -> Unit) {
        fun onError(msg: String) {
            val json = JSONObject().put("eventName", "onVideoError").put("videoPlayerId", videoPlayerId)
                    .put("errMsg", msg).toString()
            pageCore.subscribeHandler("custom_event_onVideoEvent", json)
        }
        // Local copy so the null check smart-casts, which a var property would not allow.
        val source = src

        if (source.isNullOrEmpty()) {
            return onError("src is null or empty")
        }
        val appConfig = pageCore.appConfig
        // Strings matching Patterns.WEB_URL are passed through untouched, with no existence check.
        if (Patterns.WEB_URL.matcher(source).matches()) {
            return callback(source)
        }
        // Anything that is not a web URL is resolved by the app config as a local file, which must
        // exist before its absolute path is handed on.
        val file = appConfig.getLocalFile(pageCore.context, source)
        if (file.isFileMissing) {
            return onError("src($source) not exists")
        }
        callback(file.absolutePath)
    }

    fun setInitialTimeWillWork() {
        willInitialTimeWork = true
    }

    /**
     * Does nothing unless armed. A null initialTime yields 0; for example, 2.5 seconds gives 2500
     * ms. If the callback returns false, the value stays armed and is offered again on the next
     * call.
     */
    fun getInitialTimeInMillSeconds(callback: (Int) -> Boolean) {
        if (willInitialTimeWork == true) {
            if (callback(((initialTime ?: 0F) * 1000).toInt())) {
                willInitialTimeWork = false
            }
        }
    }

    /**
     * toInt truncates toward zero, so 1.0009 seconds gives 1000 ms, and a null duration gives 0.
     */
    fun getDurationInMillSeconds() = ((duration ?: 0F) * 1000).toInt()

    // 弹幕是否开启
    fun isDanmuEnable() = enableDanmu == true

    // 进度手势是否开启
    fun isProgressGestureEnable() = enableProgressGesture != false

    fun isAutoRotationEnable() = enableAutoRotation == true

    fun getFitMode() = objectFit.orDefault("contain")

    /**
     * Only null falls back to bottom; an empty string is returned as is.
     */
    fun getPlayButtonPosition() = playBtnPosition ?: "bottom"

    /**
     * Only values flagged by isFinFile are rewritten through the app config to an absolute local
     * path; any other value is returned unchanged.
     */
    fun getPoster(pageCore: PageView): String? = if (poster.isFinFile()) {
        pageCore.appConfig.getLocalFileAbsolutePath(pageCore.context, poster!!)
    } else {
        poster
    }

    fun getBackgroundPoster(pageCore: PageView): String? = if (backgroundPoster.isFinFile()) {
        pageCore.appConfig.getLocalFileAbsolutePath(pageCore.context, backgroundPoster!!)
    } else {
        backgroundPoster
    }
}
