/*
 * Shows a picture or animated GIF inside a cover. onAttach adds a GifImageView that fills the
 * content view, and onApplyParams resolves the cover's url and passes it to ImageLoader with a
 * CoverImageLoadCallback. The callback reads the loaded file's bytes and either plays them as a
 * GIF or decodes them as a bitmap. It then sizes the view on the UI thread and reports the
 * content's pixel size through notifyCoverChanged; a failed load reports 0x0. setImageSize writes
 * into the layout params that onAttach gives the view, so onAttach must run before any load result
 * arrives.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.runOnUiThread
import com.syvonix.lib.applet.ext.screen.orZero
import com.syvonix.lib.applet.gifview.GifImageView
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.utils.BitmapUtil
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.PathUtil
import java.io.File

class CoverImageAdapter(
    context: Context,
    private val coverImage: CoverView
) : BaseCover(context, coverImage, coverImage) {

    companion object {

        private const val TAG = "CoverImageAdapter"
    }

    /**
     * Created on first use. FIT_XY stretches the picture to the view's bounds without keeping its
     * aspect ratio.
     */
    private val imageView: GifImageView by lazy {
        GifImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
        }
    }

    private val appConfig by lazy {
        FinAppDataSource.appConfig
    }

    /**
     * Changes the existing params object in place and does not request a layout itself.
     */
    private fun setImageSize(width: Int, height: Int) {
        val lp = imageView.layoutParams
        lp.width = width
        lp.height = height
    }

    override fun onAttach(contentView: FrameLayout) {
        with(contentView) {
            addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Reads the url from iCover.coverParams rather than the argument. A null url starts no load
     * and leaves the shown image as it is. An http or https address is loaded unchanged, while a
     * bare path such as "img/a.png" is first turned into an absolute local path.
     */
    override fun onApplyParams(coverParams: CoverParams) {
        var url = iCover.coverParams.url
        if (url != null) {
            // Paths that are neither network URLs nor already resolved point into the applet's local files
            if (!URLUtil.isNetworkUrl(url) && !PathUtil.isResolvedPath(url)) {
                url = appConfig.getLocalFileAbsolutePath(context, url)
            }
            ImageLoader.get(context).load(url, CoverImageLoadCallback(url))
        }
    }

    /**
     * The url is kept only for the log lines.
     */
    inner class CoverImageLoadCallback(private val url: String?) : FileCallback {
        override fun onLoadSuccess(file: File) {
            FinAppTrace.d(TAG, "onLoadSuccess $url")
            val bytes = FileUtil2.readFileBytes(file)
            // bytes!! below assumes readFileBytes returned bytes whenever isGif matched.
            if (FileUtil2.isGif(bytes)) {
                context.runOnUiThread {
                    setImageSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    // Clears any earlier still bitmap so it does not stay visible under the GIF.
                    imageView.setImageBitmap(null)
                    imageView.setGif(bytes!!)
                    imageView.reset()
                    // The GIF's own dimensions are only read after setGif has run.
                    coverImage.notifyCoverChanged(imageView.gifWidth, imageView.gifHeight)
                }

            } else {
                // Decoding runs on the callback's thread, and only the view updates go to the UI
                // thread. If decoding throws, the trace is printed and no size is reported.
                try {
                    val bitmap = BitmapUtil.decodeFile(file, null)
                    context.runOnUiThread {
                        setImageSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        imageView.stop()
                        imageView.setImageBitmap(bitmap)
                        // A null bitmap reports 0x0 through orZero.
                        coverImage.notifyCoverChanged(bitmap?.width.orZero(), bitmap?.height.orZero())
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }

        override fun onLoadFailure() {
            FinAppTrace.d(TAG, "onLoadFailure $url")
            context.runOnUiThread {
                // Collapses the view so nothing stale stays visible after a failed load.
                setImageSize(0, 0)
                imageView.setImageBitmap(null)
                imageView.stop()
                coverImage.notifyCoverChanged(0, 0)
            }
        }
    }
}
