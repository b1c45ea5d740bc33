/*
 * Shows or hides the soft keyboard through InputMethodManager, for a given EditText or, when
 * hiding, for an Activity's focused view.
 */
@file:JvmName("KeyboardUtils")

package com.syvonix.lib.applet.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

@SuppressLint("WrongConstant")
fun showKeyboard(et: EditText) {
    // Focusability is enabled first so that requestFocus can succeed before showSoftInput is
    // called.
    et.setFocusable(true)
    et.setFocusableInTouchMode(true)
    et.requestFocus()
    val imm = et.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(et, 0)
}

/**
 * 隐藏键盘方法
 * @param editText 用来拿到windowToken，请提供显示键盘的时候的那个editText；
 * 为空时使用Activity当前获得焦点的View
 */
@SuppressLint("WrongConstant")
fun hideKeyboard(context: Context, editText: EditText? = null) {
    // 清除焦点并隐藏软键盘
    val hide: (Context, View) -> Unit = { _, view ->
        try {
            // The Context argument is ignored; the service comes from the view's own context.
            val imm: InputMethodManager =
                    view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            view.clearFocus()
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    // A given editText is hidden and the function returns early. Otherwise only an Activity's
    // focused view is handled, and any other context does nothing.
    editText?.let {
        hide(context, editText)
        return
    }
    if (context is Activity) {
        context.currentFocus?.let {
            hide(context, it)
        }
    }
}
