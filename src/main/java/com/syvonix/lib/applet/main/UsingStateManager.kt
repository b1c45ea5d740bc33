package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.page.view.UsageType

/**
 * Keeps which device features (UsageType) the applet is using in the background, with the state
 * each was last reported with. cancelUsing takes the UsageType's ordinal and forgets that feature.
 */
class UsingStateManager {

    private val usingStates = HashMap<UsageType, Int>()

    @Synchronized
    fun notifyUsing(state: Int, usageType: UsageType) {
        usingStates[usageType] = state
        FinAppTrace.d(TAG, "notifyUsing $usageType, state: $state")
    }

    @Synchronized
    fun cancelUsing(usageType: Int) {
        val type = UsageType.values().getOrNull(usageType) ?: return
        usingStates.remove(type)
        FinAppTrace.d(TAG, "cancelUsing $type")
    }

    companion object {
        private const val TAG = "UsingStateManager"
    }
}
