/*
 * Holds a lazily created, shared map from string keys to callbacks taking four strings and a
 * bitmap.
 */
@file:JvmName("MoreMenuCallbacksKt")

package com.syvonix.lib.applet.page.view.moremenu

import android.graphics.Bitmap

internal val miniProgramTypeMenuDataCallbacks: MutableMap<String, (String, String, String, String, Bitmap) -> Unit> by lazy {
    mutableMapOf<String, (String, String, String, String, Bitmap) -> Unit>()
}
