/*
 * Gives binding clients a PlayerBinder for this service; START_STICKY asks the system to restart
 * it after it is killed.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Service
import android.content.Intent
import android.os.IBinder

class PlayerService : Service() {
    override fun onBind(intent: Intent): IBinder = PlayerBinder(this)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }
}
