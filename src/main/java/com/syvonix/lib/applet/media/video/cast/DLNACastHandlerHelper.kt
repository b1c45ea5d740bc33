/*
 * Loads the casting library's factory class by name at runtime and caches the handler it builds.
 * When the class can't be loaded, callers get a DefaultDLNACastHandler instead, so they always
 * receive a non-null handler.
 */
package com.syvonix.lib.applet.media.video.cast

import com.syvonix.lib.applet.client.FinAppTrace

/**
 * DLNA投屏Handler的反射启用工具类
 */
internal object DLNACastHandlerHelper {
    private const val TAG = "DLNACastHandlerHelper"

    private const val clazzPath = "com.syvonix.mop.cast.apis.FinDLNACastServiceFactory"

    /**
     * The factory's handler is cached once built. A null result is not cached, so the next call
     * tries to build it again.
     */
    private var castHandler: DLNACastHandler? = null

    /**
     * 通过反射实例化投屏库的工厂并创建Handler,找不到投屏库时返回null
     */
    private fun createDLNACastHandler(): DLNACastHandler? {
        try {
            if (castHandler == null) {
                val cls = Class.forName(clazzPath)
                val factory = cls.newInstance() as? AbsFinDLNACastHandlerFactory
                castHandler = factory?.createCastService()
            }
            return castHandler
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            FinAppTrace.d(
                TAG,
                "投屏库未导入或者投屏库的类路径被篡改." +
                        "当前使用路径为：$clazzPath"
            )
        }
        return null
    }

    /**
     * 获取DLNA投屏的Handler
     */
    fun getDLNACastHandler(): DLNACastHandler {
        // When the library is missing, each call returns a new fallback object.
        return createDLNACastHandler() ?: DefaultDLNACastHandler()
    }
}
