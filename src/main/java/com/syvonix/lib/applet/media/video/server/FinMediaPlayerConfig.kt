/*
 * Holds an immutable debug flag built through Builder; because the builder's setter is private,
 * build always yields isDebugMode false.
 */
package com.syvonix.lib.applet.media.video.server

class FinMediaPlayerConfig private constructor(
    val isDebugMode: Boolean
) {
    class Builder {

        var debugMode: Boolean = false
            private set

        fun build() = FinMediaPlayerConfig(this)
    }

    private constructor(builder: Builder) : this(isDebugMode = builder.debugMode)

    companion object {
        fun newBuilder() = Builder()
    }
}
