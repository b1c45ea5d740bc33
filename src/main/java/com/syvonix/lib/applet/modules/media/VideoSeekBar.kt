/*
 * A compound view that inflates a seek bar layout and shows the bar's maximum and progress as time
 * labels. Call setMax before setProgress, because setProgress clamps to the bar's current max. The
 * listener goes straight to the inner SeekBar.
 */
package com.syvonix.lib.applet.modules.media

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import com.syvonix.lib.applet.R

class VideoSeekBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {

        /**
         * Takes milliseconds: 75000 gives 01:15, while 3725000, which is over an hour, gives
         * 01:02:05.
         */
        private fun formatTime(time: Long): String {
            val seconds = time / DateUtils.SECOND_IN_MILLIS
            return if (time < DateUtils.HOUR_IN_MILLIS) {
                String.format("%02d:%02d", seconds / 60, seconds % 60)
            } else {
                String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60)
            }
        }

    }

    /**
     * Inflating into this FrameLayout is what lets the findViewById lookups below find the child
     * views.
     */
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.fin_applet_video_player_seek_bar, this)
    }

    fun setMax(max: Int) {
        val seekBar = findViewById<SeekBar>(R.id.seekBar)
        seekBar.max = max
        val tvMax = findViewById<TextView>(R.id.tvMax)
        tvMax.text = formatTime(max.toLong())
    }

    fun setProgress(progress: Int) {
        val seekBar = findViewById<SeekBar>(R.id.seekBar)
        // Clamps to the current max, so a progress of 90000 with a max of 60000 shows 01:00.
        val progress = minOf(progress, seekBar.max)
        seekBar.progress = progress
        val tvProgress = findViewById<TextView>(R.id.tvProgress)
        tvProgress.text = formatTime(progress.toLong())
    }

    fun setOnSeekBarChangeListener(listener: SeekBar.OnSeekBarChangeListener) {
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(listener)
    }

}
