package com.syvonix.lib.applet.lifecycle

/**
 * Hears the lifecycle of the activity whose [LifecycleRegistry] it is added to. Every callback
 * does nothing unless overridden.
 */
interface LifecycleObserver {

    fun onCreate() {}

    fun onStart() {}

    fun onResume() {}

    fun onPause() {}

    fun onStop() {}

    fun onDestroy() {}
}

interface ActivityLifecycleObserver : LifecycleObserver

interface LifecycleListener : LifecycleObserver

interface ActivityStopListener : LifecycleObserver

abstract class LifecycleCallback : LifecycleObserver
