/*
 * Shows an icon above an Indicator bar row, and stays hidden until show is called. Each
 * constructor makes this a vertical, centred layout, inflates the same layout into it, and looks
 * up the icon and indicator. show sets the image and the bar count and makes the view visible.
 * setProgress forwards to the indicator, and hide only sets GONE without resetting progress.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.support.annotation.DrawableRes
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout

import com.syvonix.uniplugins_mopsdk.R

class IndicatorView : LinearLayout {
    constructor(context: Context?) : super(context) {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        visibility = GONE

        LayoutInflater.from(context)
            .inflate(R.layout.fin_applet_layout_indicator_view, this, true)

        icon = findViewById(R.id.icon)
        indicator = findViewById(R.id.indicator)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        visibility = GONE

        LayoutInflater.from(context)
            .inflate(R.layout.fin_applet_layout_indicator_view, this, true)

        icon = findViewById(R.id.icon)
        indicator = findViewById(R.id.indicator)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        visibility = GONE

        LayoutInflater.from(context)
            .inflate(R.layout.fin_applet_layout_indicator_view, this, true)

        icon = findViewById(R.id.icon)
        indicator = findViewById(R.id.indicator)
    }

    /**
     * Assigned in every constructor after inflation, so the layout must hold an ImageView with id
     * icon and an Indicator with id indicator.
     */
    private var icon: ImageView
    private var indicator: Indicator

    /**
     * max is the bar count; passing the current count again changes nothing in the Indicator.
     */
    fun show(@DrawableRes resId: Int, max: Int) {
        icon.setImageResource(resId)
        indicator.setMax(max)
        visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }

    fun setProgress(progress: Int) {
        indicator.setProgress(progress)
    }
}
