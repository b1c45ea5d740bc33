/*
 * Helpers for building and launching Android intents. The flag helpers add flags to the intent in
 * place and return that same intent, so calls can be chained. newIntent copies key/value pairs
 * into extras, choosing the putExtra overload from each value's runtime type.
 */
package com.syvonix.lib.applet.ext.screen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/**
 * Flags are added only when predicate returns true. Either way the same intent is returned for
 * chaining.
 */
fun Intent.addFlagsIf(flags: Int, predicate: () -> Boolean): Intent {
    if (predicate()) {
        addFlags(flags)
    }
    return this
}

/**
 * A context that is not an Activity has no task to launch into, so NEW_TASK is added only then. An
 * Activity caller keeps its own task.
 */
fun Intent.startBy(context: Context) = context.startActivity(addFlagsIf(Intent.FLAG_ACTIVITY_NEW_TASK) {
    context !is Activity
})

/**
 * Adds NEW_TASK, SINGLE_TOP and CLEAR_TOP. Flags are OR-ed together, so the chaining order has no
 * effect.
 */
fun Intent.singleTask(): Intent = newTask().singleTop().clearTop()

fun Intent.newTask(): Intent {
    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return this
}

fun Intent.clearTop(): Intent {
    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    return this
}

fun Intent.singleTop(): Intent {
    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    return this
}

fun <T> newIntent(ctx: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent {
    val intent = Intent(ctx, clazz)
    // An empty params array adds no extras at all.
    if (params.isNotEmpty()) intent.putExtras(params)
    return intent
}

private fun Intent.putExtras(pairs: Array<out Pair<String, Any?>>) {
    pairs.forEach {
        // Branch order matters: specific types are tested before Serializable, which boxed
        // primitives also match. A value that matches no branch, including an array of another
        // element type, throws IllegalArgumentException.
        when (val value = it.second) {
            // The cast picks one putExtra overload, so a null value is stored as a null
            // Serializable.
            null -> putExtra(it.first, null as Serializable?)
            is Int -> putExtra(it.first, value)
            is Long -> putExtra(it.first, value)
            is CharSequence -> putExtra(it.first, value)
            is String -> putExtra(it.first, value)
            is Float -> putExtra(it.first, value)
            is Double -> putExtra(it.first, value)
            is Char -> putExtra(it.first, value)
            is Short -> putExtra(it.first, value)
            is Boolean -> putExtra(it.first, value)
            is Serializable -> putExtra(it.first, value)
            is Bundle -> putExtra(it.first, value)
            is Parcelable -> putExtra(it.first, value)
            is Array<*> -> when {
                value.isArrayOf<CharSequence>() ->
                    putExtra(it.first, value)
                value.isArrayOf<String>() ->
                    putExtra(it.first, value)
                value.isArrayOf<Parcelable>() ->
                    putExtra(it.first, value)
                else -> throw IllegalArgumentException("Intent extra ${it.first} has wrong type ${value.javaClass.name}")
            }
            is IntArray -> putExtra(it.first, value)
            is LongArray -> putExtra(it.first, value)
            is FloatArray -> putExtra(it.first, value)
            is DoubleArray -> putExtra(it.first, value)
            is CharArray -> putExtra(it.first, value)
            is ShortArray -> putExtra(it.first, value)
            is BooleanArray -> putExtra(it.first, value)
            else -> throw IllegalArgumentException("Intent extra ${it.first} has wrong type ${value.javaClass.name}")
        }
    }
}
