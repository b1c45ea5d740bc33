/*
 * Paints a Surface opaque black through a throwaway EGL setup. Each call builds a display, config,
 * context and window surface, clears and swaps once, then tears everything down, so no state is
 * kept between calls.
 */
package com.syvonix.lib.applet.media.video

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.view.Surface

/**
 * 负责清理所给定的 Surface，使用了 EGL 的方法。
 */
object EglSurfaceClearer {

    /**
     * 准备一些必须的 egl 工具，直接使用 glClear 清理纹理的像素。
     */
    fun clearSurface(surface: Surface?) {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // The major and minor versions are written into version[0] and version[1].
        EGL14.eglInitialize(display, version, 0, version, 1)

        val configAttribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE, 0,
            EGL14.EGL_NONE
        )
        val configs: Array<EGLConfig?> = arrayOfNulls(1)
        val numConfigs = IntArray(1)
        // Asks for at most one RGBA 8-bit, ES 2 capable config and uses the first slot.
        EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, configs.size, numConfigs, 0)
        val config = configs[0]

        val contextAttribs = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE
        )
        val context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttribs, 0)

        val surfaceAttribs = intArrayOf(EGL14.EGL_NONE)
        val eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttribs, 0)

        // Binds the context to the calling thread, so the GL calls below draw into eglSurface.
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // Swapping presents the cleared frame to the Surface.
        EGL14.eglSwapBuffers(display, eglSurface)
        EGL14.eglDestroySurface(display, eglSurface)
        // Unbound before the context is destroyed and the display is terminated.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroyContext(display, context)
        EGL14.eglTerminate(display)
    }
}
