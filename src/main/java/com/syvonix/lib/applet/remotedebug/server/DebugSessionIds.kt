package com.syvonix.lib.applet.remotedebug.server

import android.os.Process

/**
 * Names the local socket a debug session is served on. The name carries this process id, so
 * every applet process has its own socket; [createSocketName] gives the name a client connects to.
 */
class DebugSessionIds private constructor(val socketName: String) {

    companion object {
        @JvmStatic
        fun of(suffix: String): DebugSessionIds = DebugSessionIds(createSocketName(suffix))

        @JvmStatic
        fun createSocketName(suffix: String): String = "applet_devtools_${Process.myPid()}$suffix"
    }
}
