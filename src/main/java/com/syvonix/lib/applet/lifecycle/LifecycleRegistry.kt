/*
 * Records the state reached by the last reported step and passes each step to the added observers,
 * in the order they were added. moveTo sets the new state before any observer is called, so an
 * observer that reads state in its callback already sees the new value. No order of calls is
 * enforced: each call just sets its state and notifies.
 */
package com.syvonix.lib.applet.lifecycle

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The observers of one activity and the state it has reached; the activity reports each step.
 */
class LifecycleRegistry {

    /**
     * A copy-on-write list, so an observer may add or remove observers inside a callback; forEach
     * walks a snapshot, and the change counts from the next step.
     */
    private val observers = CopyOnWriteArrayList<LifecycleObserver>()

    var currentState: Lifecycle.State = Lifecycle.State.INITIALIZED
        private set

    val state: Lifecycle.State
        get() = currentState

    fun addObserver(observer: LifecycleObserver) {
        // The contains check, which uses equals, keeps each observer in the list at most once, so
        // it gets each step only once.
        if (!observers.contains(observer)) observers.add(observer)
    }

    fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    fun addListener(listener: LifecycleObserver) = addObserver(listener)

    fun removeListener(listener: LifecycleObserver) = removeObserver(listener)

    fun register(observer: LifecycleObserver) = addObserver(observer)

    fun unregister(observer: LifecycleObserver) = removeObserver(observer)

    fun onCreate() = moveTo(Lifecycle.State.CREATED) { it.onCreate() }

    fun onStart() = moveTo(Lifecycle.State.STARTED) { it.onStart() }

    fun onResume() = moveTo(Lifecycle.State.RESUMED) { it.onResume() }

    /**
     * Pause and stop step back down (RESUMED to STARTED to CREATED), so isAtLeast(RESUMED) is
     * false after onPause.
     */
    fun onPause() = moveTo(Lifecycle.State.STARTED) { it.onPause() }

    fun onStop() = moveTo(Lifecycle.State.CREATED) { it.onStop() }

    fun onDestroy() = moveTo(Lifecycle.State.DESTROYED) { it.onDestroy() }

    private fun moveTo(state: Lifecycle.State, event: (LifecycleObserver) -> Unit) {
        currentState = state
        observers.forEach(event)
    }
}
