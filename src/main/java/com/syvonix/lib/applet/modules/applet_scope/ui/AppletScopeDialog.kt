/*
 * Shows a bottom-sheet prompt that asks the user to grant an applet scope, and merges requests for
 * the same scope that arrive while a prompt is already open. show() adds the caller's callback to
 * a per-scope list in the companion map, and only the first caller opens a RealDialog. The other
 * callers wait for that dialog. When the user taps allow or deny, every queued callback gets the
 * same answer and the list is emptied. onStop then removes the scope entry so the next request
 * opens a new dialog. The dialog also fills in applet details from AppletHolder, can switch to a
 * privacy notice whose link fetches a privacy document over Retrofit, and in onStart sets a
 * full-width bottom layout with immersive mode in landscape.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.getScreenOrientation
import com.syvonix.lib.applet.ui.SpanUtils.appendSpan as setSpan
import com.syvonix.lib.applet.ext.screen.showToast
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.network.api.getAppletApi
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivacyDoc
import com.syvonix.lib.applet.rest.model.UserMessageType
import com.syvonix.lib.applet.rest.model.getResponseError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds one scope request; the callback may be null, and null callbacks are still queued but
 * skipped when the answer is delivered.
 */
class AppletScopeDialog(
        private val context: Context,
        val scopeBean: AppletScopeBean,
        var requestCallback: AppletScopeRequestCallback?
) {
    companion object {
        /**
         * Shared by every instance and keyed by the scope string, so callers for the same scope
         * share one pending list and one visible dialog.
         */
        private val requestScopeMap by lazy { mutableMapOf<String, MutableList<AppletScopeRequestCallback?>>() }
    }

    fun show() {
        val scopeList = requestScopeMap[scopeBean.scope] ?: mutableListOf()
        scopeList.add(requestCallback);
        requestScopeMap[scopeBean.scope] = scopeList
        // For example, the first request for "scope.camera" leaves the list at size 1 and opens
        // the dialog; a second request while it is open makes the size 2 and returns, and its
        // callback is answered by the dialog that is already showing.
        if (scopeList.size > 1) {
            //仍有权限请求未处理,无需重复弹框
            return
        }
        RealDialog(context, scopeBean).show()
    }

    /**
     * An inner class, so its click handlers and onStop reach the same shared map; its own
     * scopeBean parameter shadows the outer property with the same value.
     */
    inner class RealDialog(context: Context, val scopeBean: AppletScopeBean) :
            Dialog(context, R.style.FinAppletTheme_BottomSheet) {
        /**
         * These lookups are lazy, so they run only on first use, after the init block below has
         * set the content view.
         */
        private val ivAvatar by lazy { findViewById<ImageView>(R.id.ivAvatar) }
        private val tvTitle by lazy { findViewById<TextView>(R.id.tvTitle) }
        private val tvAppType by lazy { findViewById<TextView>(R.id.tvAppType) }
        private val ivAuthInfo by lazy { findViewById<ImageView>(R.id.ivAuthInfo) }
        private val ivBack by lazy { findViewById<ImageView>(R.id.ivBack) }
        private val llScope by lazy { findViewById<View>(R.id.llScope) }
        private val rlAuthNotice by lazy { findViewById<View>(R.id.rlAuthNotice) }
        private val tvAuthNotice by lazy { findViewById<TextView>(R.id.tvAuthNotice) }
        private val tvDesc by lazy { findViewById<TextView>(R.id.tvDesc) }
        private val tvDetail by lazy { findViewById<TextView>(R.id.tvDetail) }
        private val tvDeny by lazy { findViewById<TextView>(R.id.tvDeny) }
        private val tvAllow by lazy { findViewById<TextView>(R.id.tvAllow) }

        init {
            setContentView(R.layout.fin_applet_applet_scope_dialog)
            initDialog()
        }

        private fun initDialog() {
            // The dialog cannot be dismissed with back or an outside tap, so the queued callbacks
            // are released only through the allow or deny buttons.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }

        private fun setAppType() {
            // The type label is hidden for "release" builds and for any blank type text; it is
            // shown only when getAppTypeText returns something non-blank.
            if (AppletHolder.getAppInfo().appType == "release") {
                tvAppType.visibility = View.GONE
                tvAppType.text = ""
            } else {
                val type = AppletHolder.getAppInfo().getAppTypeText(context)
                if (type.isNullOrBlank()) {
                    tvAppType.visibility = View.GONE
                    tvAppType.text = ""
                } else {
                    tvAppType.visibility = View.VISIBLE
                    tvAppType.text = type
                }
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            AppletHolder.loadAvatar(context, ivAvatar)

            val title: String = AppletHolder.getAppInfo().appTitle ?: ""
            // A null or empty app title falls back to the generic label.
            if (title.isEmpty()) {
                tvTitle.text = "小程序"
            } else {
                tvTitle.text = title
            }

            setAppType()

            ivAuthInfo.apply {
                // The info icon is shown only when privacySettingType is 2; every other value
                // hides it.
                if (AppletHolder.getAppInfo().privacySettingType == 2) {
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }

            // Tapping the info icon swaps the scope panel for the notice panel, and the back icon
            // swaps them again. The notice text is rebuilt on each tap.
            ivAuthInfo.setOnClickListener {
                llScope.visibility = View.GONE
                rlAuthNotice.visibility = View.VISIBLE
                ivBack.setOnClickListener {
                    rlAuthNotice.visibility = View.GONE
                    llScope.visibility = View.VISIBLE
                }

                // The notice text has three parts: text that names the scope, then a clickable
                // guide title passed with a ClickableSpan to the SpanUtils helper imported as
                // setSpan, then the closing sentence appended below.
                val fill = SpannableStringBuilder("你授权后，小程序开发者、代开发服务商的开发者、小程序引用的插件开发者将收集你的${scopeBean.name}，为你提供相关服务。开发者严格按照")
                setSpan(fill, "《${AppletHolder.getAppInfo().appTitle}隐私保护指引》", object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val appInfo = AppletHolder.getAppInfo()
                        // Clicking the link requests the privacy document, sending the store
                        // config serialized with the shared Gson instance and the app id.
                        getAppletApi()
                            .getPrivacyDoc(gSon.toJson(appInfo.finStoreConfig), appInfo.appId)
                            .enqueue(object : Callback<ApiResponse<PrivacyDoc>> {
                                override fun onResponse(
                                    call: Call<ApiResponse<PrivacyDoc>>,
                                    response: Response<ApiResponse<PrivacyDoc>>
                                ) {
                                    // On an HTTP success, the document's HTML string opens in
                                    // WebViewActivity, titled with the app title followed by the
                                    // guide string resource.
                                    if (response.isSuccessful) {
                                        (response.body() as ApiResponse<PrivacyDoc>).let {
                                            val titleText = appInfo.appTitle + context.getString(R.string.fin_applet_privacy_protect_guide)
                                            WebViewActivity.start(context, "", titleText, "default", data = it.data?.htmlStr)
                                        }
                                    } else {
                                        // On a non-success status, the error body is read and
                                        // parsed for a non-blank error message, falling back to
                                        // the raw body. The user then sees only the generic "not
                                        // found" toast.
                                        FinAppTrace.d(
                                            "RestUtil",
                                            "response is not successful:$response"
                                        )
                                        val errorBodyRaw = response.errorBody()?.string()
                                        val errorBody = getResponseError(errorBodyRaw)
                                        val errMessage = errorBody?.error?.let {
                                            if (it.isNotBlank()) it else errorBodyRaw
                                        } ?: errorBodyRaw
                                        val throwable = Throwable(errMessage)
                                        showToast(context, "隐私信息不存在")
                                    }
                                }

                                // Network or conversion failures are logged and show the same
                                // toast as an HTTP error.
                                override fun onFailure(call: Call<ApiResponse<PrivacyDoc>>, t: Throwable) {
                                    FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                                    showToast(context, "隐私信息不存在")
                                }
                            })
                    }

                    // Only the colour is set here, so the link keeps the default paint apart from
                    // its colour.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.apply {
                            color = ContextCompat.getColor(context, R.color.color_4285f4)
                        }
                    }
                }, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                fill.append("处理你的个人信息，如你发现开发者不当处理你的个人信息，可进行投诉。")
                // A ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
                tvAuthNotice.movementMethod = LinkMovementMethod.getInstance()
                tvAuthNotice.text = fill
            }
            tvDesc.text = scopeBean.desc

            // Picks the notice text matching the requested scope
            fun getText(messageType: UserMessageType): String? {
                return when (scopeBean.scope) {
                    "scope.userInfo" -> {
                        return messageType.userMes
                    }
                    "scope.userLocation" -> {
                        return messageType.locationMes
                    }
                    "scope.record" -> {
                        return messageType.microphone
                    }
                    "scope.camera" -> {
                        return messageType.camera
                    }
                    "scope.writePhotosAlbum" -> {
                        return messageType.photoAlbum
                    }
                    "scope.contact" -> {
                        return messageType.addressBook
                    }
                    "scope.bluetooth" -> {
                        return messageType.bluetooth
                    }
                    else -> {
                        null
                    }
                }
            }
            // Loads the privacy setting stored for the current user id, using an empty id when
            // there is none. If nothing is stored or it has no userMessageType, the detail text is
            // set to null.
            tvDetail.text =
                StoreManager.getInstance(context.applicationContext as Application).privacySettingStore
                    .load(AppletHolder.getUserId() ?: "")?.userMessageType?.let {
                        getText(it)
                    }
            // Deny answers false to every callback queued for this scope, including ones added
            // after the dialog opened, then clears the list before cancelling.
            tvDeny.setOnClickListener {
                val scopeList = requestScopeMap[scopeBean.scope] ?: mutableListOf()
                scopeList.forEach { it?.allow(false) }
                scopeList.clear()

                cancel()
            }
            // Allow does the same as deny with true, so all waiting callers receive one shared
            // decision.
            tvAllow.setOnClickListener {
                val scopeList = requestScopeMap[scopeBean.scope] ?: mutableListOf()
                scopeList.forEach { it?.allow(true) }
                scopeList.clear()

                cancel()
            }
        }

        override fun onStart() {
            super.onStart()
            val window = window
            window?.apply {
                // Stretches the window to full width, sized to its content and pinned to the
                // bottom, to match the bottom-sheet theme.
                setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
                setGravity(Gravity.BOTTOM)
                // In landscape, the fullscreen flag and immersive system UI flags hide the status
                // and navigation bars while the dialog is shown.
                if (getScreenOrientation(this@RealDialog.context) == Configuration.ORIENTATION_LANDSCAPE) {
                    val flag = WindowManager.LayoutParams.FLAG_FULLSCREEN
                    setFlags(flag, flag)
                    decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
                }
                // From Android P onward, the window may extend into a display cutout on the short
                // edges.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    attributes = attributes
                            .apply { layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES }
                }
            }
        }

        override fun onStop() {
            super.onStop()
            // Removing the entry, not just the cleared list, lets the next show() for this scope
            // start a new list and open a new dialog.
            requestScopeMap.remove(scopeBean.scope)
        }
    }
}
