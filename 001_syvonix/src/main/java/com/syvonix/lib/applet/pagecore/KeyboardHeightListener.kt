/*
 * Debounces keyboard height reports from a KeyboardHeightProvider: each report cancels any queued
 * callback and reposts it 50 ms later on the main handler, so only the last height in a burst
 * reaches onKeyboardShown or onKeyboardHidden. attach registers with a provider, and detach
 * cancels the queued callback and unregisters.
 */
package com.syvonix.lib.applet.pagecore

import com.syvonix.lib.applet.utils.ThreadUtils

open class KeyboardHeightListener : KeyboardHeightObserver {
    private var provider: KeyboardHeightProvider? = null
    private var pendingUpdate = false
    private var pendingHeight = -1
    private val updateRunnable = object : Runnable {
        override fun run() {
            // A height of zero or below, including the initial -1, is reported as hidden.
            if (pendingHeight > 0) {
                onKeyboardShown(pendingHeight)
            } else {
                onKeyboardHidden(pendingHeight)
            }
            pendingUpdate = false
        }
    }

    override fun onKeyboardHeightChanged(height: Int, orientation: Int, keyboardShown: Boolean) {
        if (pendingUpdate) {
            ThreadUtils.getMainHandler().removeCallbacks(updateRunnable)
        }
        ThreadUtils.getMainHandler().postDelayed(updateRunnable, 50)
        pendingUpdate = true
        pendingHeight = height
    }

    fun attach(provider: KeyboardHeightProvider) {
        this.provider = provider
        provider.addObserver(this)
    }

    fun detach() {
        ThreadUtils.getMainHandler().removeCallbacks(updateRunnable)
        pendingUpdate = false
        this.provider?.removeObserver(this)
        this.provider = null
    }

    open fun onKeyboardShown(height: Int) {
        throw NullPointerException()
    }

    open fun onKeyboardHidden(height: Int) {
        throw NullPointerException()
    }
}
