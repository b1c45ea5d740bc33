/*
 * Holds one scope: its key, a display name, a tip text read from string resources, and an enable
 * flag that can change. The companion lists the eight scope keys it recognises and builds a bean
 * for each of them with enable left false. The setting screen filters beans by that list, and the
 * adapter flips enable in place when a switch changes.
 */
package com.syvonix.lib.applet.modules.applet_scope.bean

import android.content.Context
import com.syvonix.lib.applet.R

data class AppletScopeBean(
    val scope: String,
    val name: String,
    val desc: String,
    var enable: Boolean = false
) {
    companion object {

        const val SCOPE_USERINFO = "scope.userInfo"
        const val SCOPE_USER_LOCATION = "scope.userLocation"
        const val SCOPE_RECORD = "scope.record"
        const val SCOPE_WRITE_PHOTOS_ALBUM = "scope.writePhotosAlbum"
        const val SCOPE_CAMERA = "scope.camera"
        const val SCOPE_BLUETOOTH = "scope.bluetooth"
        const val SCOPE_CONTACT = "scope.contact"
        const val SCOPE_PHONE_NUMBER = "scope.getPhoneNumber"

        @JvmStatic
        val CONSTANTS_SCOPE_LIST = listOf(
            SCOPE_USERINFO,
            SCOPE_USER_LOCATION,
            SCOPE_RECORD,
            SCOPE_WRITE_PHOTOS_ALBUM,
            SCOPE_CAMERA,
            SCOPE_BLUETOOTH,
            SCOPE_CONTACT,
            SCOPE_PHONE_NUMBER
        )

        /**
         * Builds a new bean for a scope key, with a fixed label as name and a desc resolved from
         * resources through context; enable stays false. A key outside the eight, such as
         * "scope.foo", returns null. Each call creates a fresh object, so changes to one bean are
         * not shared with another.
         */
        @JvmStatic
        fun getBean(context: Context, scope: String): AppletScopeBean? {
            when (scope) {
                SCOPE_USERINFO -> return AppletScopeBean(
                    scope,
                    "用户信息",
                    context.getString(R.string.fin_applet_permission_tip_user_info)
                )

                SCOPE_USER_LOCATION -> return AppletScopeBean(
                    scope,
                    "地理位置",
                    context.getString(R.string.fin_applet_permission_tip_location)
                )

                SCOPE_RECORD -> return AppletScopeBean(
                    scope,
                    "麦克风",
                    context.getString(R.string.fin_applet_permission_tip_record)
                )

                SCOPE_WRITE_PHOTOS_ALBUM -> return AppletScopeBean(
                    scope,
                    "添加到相册",
                    context.getString(R.string.fin_applet_permission_tip_storage_write)
                )

                SCOPE_CAMERA -> return AppletScopeBean(
                    scope,
                    "摄像头",
                    context.getString(R.string.fin_applet_permission_tip_camera)
                )

                SCOPE_BLUETOOTH -> return AppletScopeBean(
                    scope,
                    "蓝牙",
                    context.getString(R.string.fin_applet_permission_tip_bluetooth)
                )

                SCOPE_CONTACT -> return AppletScopeBean(
                    scope,
                    "通讯录",
                    context.getString(R.string.fin_applet_permission_tip_contact)
                )

                SCOPE_PHONE_NUMBER -> return AppletScopeBean(
                    scope,
                    "获取手机号",
                    context.getString(R.string.fin_applet_permission_tip_phone_number)
                )

                else -> return null
            }
        }
    }
}
