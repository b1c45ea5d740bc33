package com.syvonix.lib.applet.pagecore.components.keyboard

/**
 * A native view that sits on top of the soft keyboard (confirm bar, keyboard accessory). When the
 * keyboard height changes, the page hands the new height as the bottom margin; components that
 * place themselves otherwise keep the empty default.
 */
interface InputComponent {

    fun updateBottomMargin(bottomMargin: Int) {
    }
}
