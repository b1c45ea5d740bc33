/*
 * A service that only logs its creation; onBind returns null, so binding to it gives no interface.
 */
package com.syvonix.lib.applet.main

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class Service1 : Service() {
    override fun onCreate() {
        super.onCreate()
        Log.d("Service1", "onCreate")
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
