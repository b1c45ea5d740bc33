package com.syvonix.lib.applet.modules.applet_scope

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The scopes (user info, location, camera, ...) one applet has asked for, with the user's answer
 * for each, kept per appId in shared preferences. A scope is asked for once: later requests get
 * the stored answer, which the settings screen can change.
 */
class AppletScopeManager(private val context: Context, private val appId: String) {

    private val preferences by lazy {
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    @get:JvmName("appletScopeListValue")
    val appletScopeList: List<AppletScopeBean>
        get() = getAppletScopeList()

    fun getAppletScopeList(): MutableList<AppletScopeBean> {
        val json = preferences.getString(appId, null) ?: return mutableListOf()
        return try {
            Gson().fromJson<MutableList<AppletScopeBean>>(json, object : TypeToken<MutableList<AppletScopeBean>>() {}.type)
                ?: mutableListOf()
        } catch (e: Exception) {
            e.printStackTrace()
            mutableListOf()
        }
    }

    /**
     * Stores the bean's answer, replacing the stored one of the same scope.
     */
    fun updateAppletScope(bean: AppletScopeBean) {
        val list = getAppletScopeList()
        list.removeAll { it.scope == bean.scope }
        list.add(bean)
        preferences.edit().putString(appId, Gson().toJson(list)).apply()
    }

    /**
     * The bean of a known scope name, or null when the name is not a scope.
     */
    fun isScopeValid(context: Context, scope: String?): AppletScopeBean? {
        if (scope.isNullOrBlank()) {
            return null
        }
        return AppletScopeBean.getBean(context, scope)
    }

    fun requestScope(bean: AppletScopeBean, callback: AppletScopeRequestCallback?) {
        val stored = getAppletScopeList().find { it.scope == bean.scope }
        if (stored != null) {
            callback?.allow(stored.enable)
            return
        }
        Handler(Looper.getMainLooper()).post {
            AppletScopeDialog(context, bean, object : AppletScopeRequestCallback {
                override fun allow(allow: Boolean) {
                    bean.enable = allow
                    updateAppletScope(bean)
                    callback?.allow(allow)
                }
            }).show()
        }
    }

    /**
     * An unknown scope name is answered as refused.
     */
    fun requestScope(scope: String, callback: (Boolean) -> Unit) {
        val bean = AppletScopeBean.getBean(context, scope)
        if (bean == null) {
            callback(false)
            return
        }
        requestScope(bean, object : AppletScopeRequestCallback {
            override fun allow(allow: Boolean) {
                callback(allow)
            }
        })
    }

    /**
     * Asks for the scopes one after another; granted only when every one is allowed. The first
     * refusal ends the requests.
     */
    fun requestScope(beans: Array<AppletScopeBean>, callback: (Boolean) -> Unit) {
        fun request(index: Int) {
            if (index >= beans.size) {
                callback(true)
                return
            }
            requestScope(beans[index], object : AppletScopeRequestCallback {
                override fun allow(allow: Boolean) {
                    if (allow) {
                        request(index + 1)
                    } else {
                        callback(false)
                    }
                }
            })
        }
        request(0)
    }

    companion object {
        private const val PREFERENCES_NAME = "fin_applet_scope"
    }
}
