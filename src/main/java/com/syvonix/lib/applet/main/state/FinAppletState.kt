/*
 * Lifecycle contract for applet states: a name used in state logging and six container lifecycle
 * callbacks.
 */
package com.syvonix.lib.applet.main.state

interface FinAppletState {

    /**
     * State Name
     */
    val name: String

    fun onContainerCreate()

    fun onContainerStart()

    fun onContainerResume()

    fun onContainerPause()

    fun onContainerStop()

    fun onContainerDestroy()

    companion object Holder
}
