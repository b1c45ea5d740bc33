/*
 * Builds the about screen for the applet currently held in AppletHolder by reading its appInfo
 * once and filling the title, account subject, description, version, tags and privacy statement.
 * Long texts get an expand arrow when their measured width exceeds the screen width minus 160 dp,
 * and a tap lifts the line limit. The privacySettingType value picks one of two privacy sentences,
 * each with a complaint link to the feedback page, or hides the section entirely. In the first
 * sentence, PrivacyLinkSpan fetches the privacy document over the network and hands itself to
 * PrivacyDocCallback, which uses the span's activity and info to open the HTML in WebViewActivity
 * or show a toast.
 */
package com.syvonix.lib.applet.modules.about

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinAppTrace
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.network.api.RequestFactory
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivacyDoc
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.ui.SpanUtils
import com.syvonix.lib.applet.ui.ToastUtils
import com.syvonix.lib.applet.ui.getFloatAppScreenWidth
import com.syvonix.lib.applet.ext.screen.dipToPixel as dipToPx
import com.syvonix.lib.applet.utils.ThemeUtil

class AboutAppletActivity : BaseActivity() {

    /**
     * Night mode is applied before the layout is inflated, and init runs before initStatusBar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeUtil.applyNightMode(delegate, AppletHolder.appConfig.uiConfig)
        setContentView(R.layout.fin_applet_activity_about_applet)
        configFloatWindow(findViewById<LinearLayout>(R.id.root))
        init()
        initStatusBar()
    }

    private fun init() {
        findViewById<NavigationBar>(R.id.navigationBar).setTitle(getString(R.string.fin_applet_about))
        try {
            // If loading the icon throws, the activity finishes and returns before any text is
            // filled in.
            AppletHolder.loadIcon(this, findViewById<ImageView>(R.id.ivIcon))
        } catch (e: Exception) {
            finish()
            return
        }
        val info = AppletHolder.appInfo

        //小程序名称的展示
        findViewById<TextView>(R.id.tvTitle).text = info.appTitle ?: ""

        // The group name is set as is, with no null fallback as the title has.
        findViewById<TextView>(R.id.tvAccountSubject).text = info.groupName

        //展示小程序的简介
        val description = info.appDescription
        // A null or empty description hides the whole row, so no arrow check is needed for it.
        findViewById<LinearLayout>(R.id.llDesc).visibility = if (description.isNullOrEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tvDescription).text = info.appDescription
        //文案超过一行显示
        if (!description.isNullOrEmpty() && findViewById<TextView>(R.id.tvDescription).paint.measureText(description)
                        > getFloatAppScreenWidth(this) - dipToPx(this, 160)
        ) {
            // This is reached only when the text is wider than the screen minus 160 dp; for
            // example, on a 1080 px screen where 160 dp converts to 480 px, the limit is 600 px,
            // so a description measuring 650 px shows the arrow.
            findViewById<ImageView>(R.id.ivArrowDesc).visibility = View.VISIBLE
            // Setting maxLines to Int.MAX_VALUE removes whatever line limit the layout gives, and
            // hiding the arrow keeps it from being tapped again.
            findViewById<ImageView>(R.id.ivArrowDesc).setOnClickListener {
                findViewById<TextView>(R.id.tvDescription).maxLines = Int.MAX_VALUE
                findViewById<ImageView>(R.id.ivArrowDesc).visibility = View.GONE
            }
            // The text itself is also tappable, so either view expands the description.
            findViewById<TextView>(R.id.tvDescription).setOnClickListener {
                findViewById<TextView>(R.id.tvDescription).maxLines = Int.MAX_VALUE
                findViewById<ImageView>(R.id.ivArrowDesc).visibility = View.GONE
            }
        }

        //版本展示
        findViewById<TextView>(R.id.tvVersion).text = info.appVersion
        findViewById<TextView>(R.id.tvVersionDescription).text = info.appVersionDescription
        val versionDescription = info.appVersionDescription
        // The version description follows the same width rule, but its row is never hidden, while
        // tvVersion is always filled.
        if (!versionDescription.isNullOrEmpty() && findViewById<TextView>(R.id.tvVersionDescription).paint.measureText(versionDescription)
                        > getFloatAppScreenWidth(this) - dipToPx(this, 160)
        ) {
            findViewById<ImageView>(R.id.ivArrowVersion).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivArrowVersion).setOnClickListener {
                findViewById<TextView>(R.id.tvVersionDescription).maxLines = Int.MAX_VALUE
                findViewById<ImageView>(R.id.ivArrowVersion).visibility = View.GONE
            }
            findViewById<TextView>(R.id.tvVersionDescription).setOnClickListener {
                findViewById<TextView>(R.id.tvVersionDescription).maxLines = Int.MAX_VALUE
                findViewById<ImageView>(R.id.ivArrowVersion).visibility = View.GONE
            }
        }
        //标签分类展示
        val appTag = info.appTag?.joinToString("、")
        findViewById<LinearLayout>(R.id.llTag).visibility = if (appTag.isNullOrEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tvAppTag).text = appTag
        //文案超过一行显示
        if (!appTag.isNullOrEmpty() && findViewById<TextView>(R.id.tvAppTag).paint.measureText(appTag)
                        > getFloatAppScreenWidth(this) - dipToPx(this, 160)
        ) {
            // For tags only the arrow expands the text, since no listener is set on tvAppTag.
            findViewById<ImageView>(R.id.ivArrowTag).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivArrowTag).setOnClickListener {
                findViewById<TextView>(R.id.tvAppTag).maxLines = Int.MAX_VALUE
                findViewById<ImageView>(R.id.ivArrowTag).visibility = View.GONE
            }
        }
        //隐私展示
        val privacy = info.privacySettingType
        // Value 2 builds a sentence with two links, the guide link and the complaint link.
        if (privacy == 2) {
            val privacyStatement = SpannableStringBuilder()
            privacyStatement.append("开发者严格按照")
            SpanUtils.appendSpan(
                    privacyStatement, "《" + info.appTitle + "隐私保护指引》", PrivacyLinkSpan(this, info),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            privacyStatement.append("处理你的个人信息，如果你发现开发者对你的隐私信息进行不当处理，可进行")
            // The complaint link does nothing when no applet process activity is available.
            SpanUtils.appendSpan(privacyStatement, "投诉", object : ClickableSpan() {
                override fun onClick(widget: View) {
                    FinAppProcessClient.appletProcessActivity?.let {
                        MoreMenuHelper.goToFeedbackPage(it)
                    }
                }

                // Overriding updateDrawState without calling super sets only the color, so the
                // link is drawn without the default underline.
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = ContextCompat.getColor(this@AboutAppletActivity, R.color.color_4285f4)
                }
            }, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            privacyStatement.append("。")
            // Without LinkMovementMethod the TextView would not dispatch taps to the
            // ClickableSpans.
            findViewById<TextView>(R.id.tvPrivacyStatement).movementMethod = LinkMovementMethod.getInstance()
            findViewById<TextView>(R.id.tvPrivacyStatement).text = privacyStatement
        } else if (privacy == 1) {
            val privacyStatement = SpannableStringBuilder()
            privacyStatement.append("本小程序开发者承诺并保证，未以任何方式处理用户的任何信息。如后续有处理用户信息，会及时更新《小程序隐私保护指引》，")
            privacyStatement.append("如果你发现开发者对你的隐私信息进行不当处理，可进行")
            SpanUtils.appendSpan(privacyStatement, "投诉", object : ClickableSpan() {
                override fun onClick(widget: View) {
                    FinAppProcessClient.appletProcessActivity?.let {
                        MoreMenuHelper.goToFeedbackPage(it)
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = ContextCompat.getColor(this@AboutAppletActivity, R.color.color_4285f4)
                }
            }, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            privacyStatement.append("。")
            findViewById<TextView>(R.id.tvPrivacyStatement).movementMethod = LinkMovementMethod.getInstance()
            findViewById<TextView>(R.id.tvPrivacyStatement).text = privacyStatement
        } else {
            // Any other value, including values other than 1 and 2, hides both the privacy title
            // and the statement.
            findViewById<TextView>(R.id.tvPrivacyStatementTitle).visibility = View.GONE
            findViewById<TextView>(R.id.tvPrivacyStatement).visibility = View.GONE
        }
    }

    /**
     * Holds the activity and the applet info so the callback can reach them through this span.
     */
    class PrivacyLinkSpan(private val activity: AboutAppletActivity, private val info: FinAppInfo) : ClickableSpan() {
        override fun onClick(widget: View) {
            // Every tap sends a new request, with the store config serialized to JSON by gSon and
            // the applet id.
            RequestFactory.getRequestSender().getPrivacyProtectGuide(gSon.toJson(info.finStoreConfig), info.appId)
                    .enqueue(PrivacyDocCallback(this))
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = ContextCompat.getColor(activity, R.color.color_4285f4)
        }

        /**
         * Reports its results to the user only through WebViewActivity or a toast, using the
         * activity kept in the span.
         */
        internal class PrivacyDocCallback(private val span: PrivacyLinkSpan) :
                Callback<ApiResponse<PrivacyDoc>> {
            override fun onResponse(
                    call: Call<ApiResponse<PrivacyDoc>>,
                    response: Response<ApiResponse<PrivacyDoc>>
            ) {
                // In Retrofit, isSuccessful means an HTTP status in the 200 range.
                if (response.isSuccessful) {
                    val body = response.body() as ApiResponse<PrivacyDoc>
                    // The page title is the applet title followed by the guide string resource,
                    // and the HTML is passed as data, which is null when the response has no data.
                    WebViewActivity.start(
                            span.activity,
                            "",
                            span.info.appTitle + span.activity.getString(R.string.fin_applet_privacy_protect_guide),
                            "default",
                            data = body.data?.htmlStr
                    )
                } else {
                    // For a non-2xx response, the message is the body's error field when it is not
                    // blank and otherwise the raw error body, and the user sees the same toast as
                    // on failure.
                    FinAppTrace.d("RestUtil", "response is not successful:$response")
                    val errorBody = response.errorBody()?.string()
                    val error = getResponseError(errorBody)?.error?.takeIf { it.isNotBlank() } ?: errorBody
                    // The error is only built here, it is not reported anywhere
                    Throwable(error)
                    ToastUtils.show(span.activity, "隐私信息不存在")
                }
            }

            /**
             * Network or conversion failures are logged with their message and shown as the same
             * toast.
             */
            override fun onFailure(call: Call<ApiResponse<PrivacyDoc>>, t: Throwable) {
                FinAppTrace.d("RestUtil", "request onFailure:" + t.localizedMessage)
                ToastUtils.show(span.activity, "隐私信息不存在")
            }

        }
    }

}
