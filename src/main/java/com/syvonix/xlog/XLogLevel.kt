package com.syvonix.xlog

/**
 * Lowest severity the applet log keeps; a line is written when its level is at least this one's.
 * LEVEL_NONE turns the log off.
 */
enum class XLogLevel(val level: Int) {
    LEVEL_VERBOSE(0),
    LEVEL_DEBUG(1),
    LEVEL_INFO(2),
    LEVEL_WARNING(3),
    LEVEL_ERROR(4),
    LEVEL_NONE(5)
}
