/*
 * Describes one applet permission scope for display: its scope key, a display name, a description
 * and a mutable enable flag. The companion object holds the known scope keys and lists them in
 * CONSTANTS_SCOPE_LIST. getBean builds a bean for a key, reading the description from string
 * resources through the given Context and starting with enable set to false.
 */
package com.syvonix.lib.applet.modules.applet_scope.bean

import android.content.Context
import com.syvonix.uniplugins_mopsdk.R

data class AppletScopeBean(
    val scope:String,
    val name:String,
    val desc:String,
    var enable:Boolean = false
) {
    companion object{
        const val SCOPE_USERINFO = "scope.userInfo"         // 用户信息
        const val SCOPE_USER_LOCATION = "scope.userLocation" // 地理位置
        const val SCOPE_RECORD = "scope.record"             // 麦克风  == 录音
        const val SCOPE_WRITE_PHOTOS_ALBUM = "scope.writePhotosAlbum" // 添加到相册
        const val SCOPE_CAMERA = "scope.camera"             // 摄像机
        const val SCOPE_BLUETOOTH = "scope.bluetooth"       // 蓝牙权限

        @JvmStatic
        val CONSTANTS_SCOPE_LIST = listOf<String>(
            SCOPE_USERINFO,
            SCOPE_USER_LOCATION ,
            SCOPE_RECORD,
            SCOPE_WRITE_PHOTOS_ALBUM,
            SCOPE_CAMERA,
            SCOPE_BLUETOOTH,
        )

        @JvmStatic
        fun getBean(context: Context,scope:String): AppletScopeBean? {
            // Any key outside the six cases, such as an empty or misspelled one, returns null, so
            // callers must check. For example, getBean(ctx, "scope.camera") returns a bean with
            // the camera tip text as desc.
            when(scope){
                SCOPE_USERINFO ->{
                    val desc  = context.getString(R.string.fin_applet_permission_tip_user_info)
                    // Display names are fixed literals, while desc follows the Context's
                    // resources.
                    return AppletScopeBean(scope, "用户信息",desc, false)
                }
                SCOPE_USER_LOCATION ->{
                    val desc = context.getString(R.string.fin_applet_permission_tip_location)
                    return AppletScopeBean(scope, "地理位置",desc,false)
                }
                SCOPE_RECORD ->{
                    val desc = context.getString(R.string.fin_applet_permission_tip_record)
                    return AppletScopeBean(scope, "麦克风",desc,false)
                }
                SCOPE_WRITE_PHOTOS_ALBUM ->{
                    val desc = context.getString(R.string.fin_applet_permission_tip_storage_write)
                    return AppletScopeBean(scope, "添加到相册",desc,false)
                }
                SCOPE_CAMERA ->{
                    val desc = context.getString(R.string.fin_applet_permission_tip_camera)
                    return AppletScopeBean(scope, "摄像头",desc,false)
                }
                SCOPE_BLUETOOTH ->{
                    val desc = context.getString(R.string.fin_applet_permission_tip_bluetooth)
                    return AppletScopeBean(scope, "蓝牙",desc,false)
                }
                else -> return null
            }
        }
    }
}
