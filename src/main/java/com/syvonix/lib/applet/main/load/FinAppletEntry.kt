/*
 * Lists the seven entry actions on an applet, each of which takes only its FinAppInfo.
 */
package com.syvonix.lib.applet.main.load

import com.syvonix.lib.applet.client.FinAppInfo

interface FinAppletEntry {

    fun startApplet(finAppInfo: FinAppInfo)

    fun restartApplet(finAppInfo: FinAppInfo)

    fun prepareApplet(finAppInfo: FinAppInfo)

    fun resumeApplet(finAppInfo: FinAppInfo)

    fun launchApplet(finAppInfo: FinAppInfo)

    fun exitApplet(finAppInfo: FinAppInfo)

    fun closeApplet(finAppInfo: FinAppInfo)
}
