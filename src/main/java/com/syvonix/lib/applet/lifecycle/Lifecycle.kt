package com.syvonix.lib.applet.lifecycle

object Lifecycle {

    /**
     * In lifecycle order, so a later state "is at least" every earlier one except DESTROYED.
     */
    enum class State {
        DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED;

        fun isAtLeast(state: State): Boolean = compareTo(state) >= 0
    }
}
