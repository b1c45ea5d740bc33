package com.syvonix.lib.applet.main

import android.content.Intent

/**
 * Reads what the launch path needs of the activity's launch intent: the single-task flag that the
 * launcher puts in it. Each applet activity slot runs in its own process, so one value per process
 * serves the container of that slot.
 */
object LaunchIntentHandler {

    var isSingleTask = false
        private set

    /**
     * Runs in onCreate before the container is built, so the container reads the new value.
     */
    fun handleCreate(intent: Intent) {
        readIntent(intent)
    }

    fun handleNewIntent(intent: Intent) {
        readIntent(intent)
    }

    private fun readIntent(intent: Intent) {
        isSingleTask = intent.getBooleanExtra("isSingleTask", false)
    }
}
