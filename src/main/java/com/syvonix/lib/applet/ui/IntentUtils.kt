/*
 * Creates an intent for a class from a context and name/value pairs, and adds flags to an intent
 * only when a predicate returns true.
 */
package com.syvonix.lib.applet.ui

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.ext.screen.addFlagsIf
import com.syvonix.lib.applet.ext.screen.newIntent

object IntentUtils {

    @JvmStatic
    fun <T> createIntent(context: Context, clazz: Class<out T>, vararg params: Pair<String, Any?>): Intent =
        newIntent(context, clazz, params)

    @JvmStatic
    fun addFlagsIf(intent: Intent, flags: Int, predicate: () -> Boolean): Intent = intent.addFlagsIf(flags, predicate)
}
