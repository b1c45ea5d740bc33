/*
 * Receives media scanner completion callbacks and only logs the scanned path and resulting content
 * URI under the VideoPlayer tag.
 */
package com.syvonix.lib.applet.media.video

import android.media.MediaScannerConnection
import android.net.Uri

import com.syvonix.lib.applet.client.FinAppTrace

internal object MediaScanListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        FinAppTrace.d("VideoPlayer", "scanFile(path=$path, scanUri=$uri)")
    }
}
