/*
 * Wraps an inflated layout holding a SeekBar and two TextViews, keeping the bar, the elapsed-time
 * label and the total-time label in step. Values are milliseconds. Call setMax before setProgress,
 * because setProgress clamps against the bar's current max.
 */
package com.syvonix.lib.applet.modules.media

import android.content.Context
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import com.syvonix.uniplugins_mopsdk.R

class VideoSeekBar @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_video_player_seek_bar, this)
    }

    fun setMax(max: Int) {
        findViewById<SeekBar>(R.id.seekBar).max = max
        findViewById<TextView>(R.id.tvMax).text = formatTime(max.toLong())
    }

    fun setProgress(progress: Int) {
        val maxProgress = findViewById<SeekBar>(R.id.seekBar).max
        // Clamps to the max: with max 5000, progress 7000 becomes 5000, and both the bar and the
        // label show 5000.
        val actualProgress = Math.min(progress, maxProgress)
        findViewById<SeekBar>(R.id.seekBar).progress = actualProgress
        findViewById<TextView>(R.id.tvProgress).text = formatTime(actualProgress.toLong())
    }

    fun setOnSeekBarChangeListener(listener: SeekBar.OnSeekBarChangeListener) {
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(listener)
    }

    companion object {

        /**
         * Uses minutes:seconds below one hour, e.g. 125000 gives "02:05", and
         * hours:minutes:seconds from one hour up, e.g. 3725000 gives "01:02:05".
         */
        private fun formatTime(time: Long): String {
            return if (time < 60 * 60 * 1000) {
                String.format("%02d:%02d", time / 60000, time / 1000 % 60)
            } else {
                String.format("%02d:%02d:%02d", time / 3600000, time / 60000 % 60, time / 1000 % 60)
            }
        }
    }
}
