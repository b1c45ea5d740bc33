/*
 * Stand-in for the bottom sheet library the SDK imports under this package (no usable artifact is
 * served by Maven Central): a dialog at the bottom of the screen listing menu items, one row each,
 * built with [BottomSheet.Builder]. Only the members the SDK calls.
 */
package com.syvonix.lib.applet.externallib.bottomsheet

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

class BottomSheet private constructor(
    context: Context,
    style: Int,
    private val items: List<MenuItem>,
    private val listener: BottomSheetListener?
) : Dialog(context, style) {

    private var dismissEvent = DISMISS_EVENT_CANCELED

    init {
        val density = context.resources.displayMetrics.density
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        items.forEach { item ->
            val row = TextView(context)
            row.text = item.title
            row.gravity = Gravity.CENTER
            row.minHeight = (52 * density).toInt()
            row.isEnabled = item.isEnabled
            row.setOnClickListener {
                dismissEvent = DISMISS_EVENT_ITEM_SELECTED
                listener?.onSheetItemSelected(this, item, null)
                dismiss()
            }
            list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        setContentView(list)
        setCanceledOnTouchOutside(true)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setOnShowListener { listener?.onSheetShown(this, null) }
        setOnDismissListener { listener?.onSheetDismissed(this, null, dismissEvent) }
    }

    class Builder @JvmOverloads constructor(private val context: Context, private val style: Int = 0) {

        private var items: List<MenuItem> = emptyList()
        private var listener: BottomSheetListener? = null

        fun setMenuItems(items: List<MenuItem>): Builder = apply { this.items = items }

        fun setListener(listener: BottomSheetListener?): Builder = apply { this.listener = listener }

        fun show(): BottomSheet {
            val sheet = BottomSheet(context, style, items, listener)
            sheet.show()
            return sheet
        }
    }

    companion object {
        const val DISMISS_EVENT_CANCELED = 0
        const val DISMISS_EVENT_ITEM_SELECTED = 1
    }
}
