/*
 * Shows a document viewer screen by inflating its layout, and counts how often onCreate runs on
 * this instance; the companion's FileDownloader is shared by all instances and built on first
 * access.
 */
package com.syvonix.lib.applet.modules.documentviewer

import android.os.Bundle
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.utils.FileDownloader
import com.syvonix.uniplugins_mopsdk.R

class DocumentViewerActivity : BaseActivity() {

    companion object {
        private val fileDownloader by lazy { FileDownloader() }
    }

    /**
     * Per-instance counter, so a recreated activity starts again from zero.
     */
    private var createCount = 0

    private fun incrementCount() {
        createCount++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_document_viewer)
        incrementCount()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
