/*
 * Stand-in for the bottom sheet library the SDK imports under this package (no usable artifact is
 * served by Maven Central): the listener of a [BottomSheet], with the members the SDK calls.
 */
package com.syvonix.lib.applet.externallib.bottomsheet

import android.view.MenuItem

interface BottomSheetListener {

    fun onSheetShown(bottomSheet: BottomSheet, tag: Any?)

    fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, tag: Any?)

    /**
     * [dismissEvent] is [BottomSheet.DISMISS_EVENT_ITEM_SELECTED] after a pick, otherwise
     * [BottomSheet.DISMISS_EVENT_CANCELED].
     */
    fun onSheetDismissed(bottomSheet: BottomSheet, tag: Any?, dismissEvent: Int)
}
