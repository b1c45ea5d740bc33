/*
 * Backs Kotlin properties with shared preferences. Reads pick the getter by the default's runtime
 * type, writes pick the putter by the new value's type, and any other type throws
 * IllegalArgumentException. Writes go through apply, so later reads in the process see them at
 * once.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the SDK's shared preferences under [key]; [default] decides the stored type
 * (String, Int, Long, Float or Boolean) and is read back while nothing is stored.
 */
class SharedPrefDelegate<T>(
    context: Context,
    private val key: String,
    private val default: T,
    preferencesName: String = PREFERENCES_NAME
) : ReadWriteProperty<Any?, T> {

    /**
     * Taken from the application context, so the delegate never holds on to an activity that was
     * passed in.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // A null default falls to the else branch and throws, and a key stored under a different
        // type makes the typed getter throw ClassCastException.
        return when (default) {
            is String -> preferences.getString(key, default)
            is Int -> preferences.getInt(key, default)
            is Long -> preferences.getLong(key, default)
            is Float -> preferences.getFloat(key, default)
            is Boolean -> preferences.getBoolean(key, default)
            else -> throw IllegalArgumentException("Unsupported preference type for $key")
        } as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = preferences.edit()
        // A null value matches no branch and throws before anything is stored.
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> throw IllegalArgumentException("Unsupported preference type for $key")
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "fin_applet_preferences"
    }
}

typealias PreferenceDelegate<T> = SharedPrefDelegate<T>
