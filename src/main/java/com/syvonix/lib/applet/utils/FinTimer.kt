/*
 * Repeats a listener call on the main-thread Handler every interval milliseconds, either a set
 * number of times or without end. start cancels any pending tick and posts the single
 * TickRunnable, which reports, counts down and reposts itself. When the count reaches 0, the
 * runnable calls stop, which removes the tick, reports onEnd and drops the listener.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppTrace

class FinTimer {
    private val tag = "FinTimer"
    private var interval: Long = 1000

    @Volatile
    private var remainingCount = -1

    inner class TickRunnable : Runnable {

        public var listener: TimerListener? = null

        /**
         * Example: count 3 gives onRepeat(3), onRepeat(2) and onRepeat(1), one interval apart,
         * then onEnd(0) on the fourth tick. Any count at or below -1 never reaches 0, so it
         * repeats until stop is called.
         */
        override fun run() {
            if (remainingCount <= -1) {
                //规定-1为无限次数
                listener?.onRepeat(remainingCount)
            }

            if (remainingCount == 0) {
                stop()
                return
            }

            if (remainingCount > 0) {
                listener?.onRepeat(remainingCount)
                --remainingCount
            }

            ThreadUtils.getMainHandler().postDelayed(this, interval)
        }
    }

    private val ticker = TickRunnable()

    fun start(interval: Long, count: Int, timerListener: TimerListener?) {

        FinAppTrace.d(tag, "hashCode : ${this.hashCode()} startTimer ")

        ThreadUtils.getMainHandler().removeCallbacks(ticker)

        this.interval = interval
        this.remainingCount = count
        // A null listener keeps the previous one, but stop clears it, so a null passed after stop
        // leaves the timer silent.
        if (timerListener != null) {
            ticker.listener = timerListener
        }
        ThreadUtils.getMainHandler().postDelayed(ticker, interval)
    }

    fun stop() {

        FinAppTrace.d(tag, "hashCode : ${this.hashCode()} stopTimer ")

        ThreadUtils.getMainHandler().removeCallbacks(ticker)
        ticker.listener?.onEnd(remainingCount)
        ticker.listener = null
    }

    interface TimerListener {
        fun onRepeat(count: Int)
        fun onEnd(count: Int)
    }
}
