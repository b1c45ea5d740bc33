/*
 * Shows the document viewer layout and counts how often onCreate has run on this instance. The
 * companion holds one FileDownloader, built on first access.
 */
package com.syvonix.lib.applet.modules.documentviewer

import android.os.Bundle
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.utils.FileDownloader

class DocumentViewerActivity : BaseActivity() {

    private var createCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_document_viewer)
        incrementCreateCount()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun incrementCreateCount() {
        createCount++
    }

    companion object {
        /**
         * FileDownloaderProvider is a Function0, so its shared instance serves directly as the
         * lazy initializer.
         */
        private val fileDownloader: FileDownloader by lazy(FileDownloaderProvider.instance)
    }
}
