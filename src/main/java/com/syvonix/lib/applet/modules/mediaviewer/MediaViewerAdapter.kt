package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.view.PagerAdapter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader

/**
 * The pages of [MediaViewerActivity], one per item: an image is fitted into the page, a video
 * plays in a VideoView with media controls. The urls are network urls or local file paths.
 * [mediaFileCacheDir] is the applet's store directory the viewer was opened with.
 */
class MediaViewerAdapter(
    private val activity: Activity,
    private val data: List<MediaViewerData>,
    val mediaFileCacheDir: String
) : PagerAdapter() {

    override fun getCount(): Int = data.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = data[position]
        val page = if (item.type == MediaViewerData.MEDIA_TYPE_VIDEO) {
            createVideoPage(item)
        } else {
            createImagePage(item)
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (obj as? FrameLayout)?.let { page ->
            (page.getChildAt(0) as? VideoView)?.stopPlayback()
        }
        container.removeView(obj as View)
    }

    private fun createImagePage(item: MediaViewerData): View {
        val imageView = ImageView(activity)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        ImageLoader.get(activity).load(item.url, object : BitmapCallback {
            override fun onLoadSuccess(r: Bitmap) {
                imageView.post { imageView.setImageBitmap(r) }
            }

            override fun onLoadFailure() {
            }
        })
        return FrameLayout(activity).apply {
            addView(imageView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    private fun createVideoPage(item: MediaViewerData): View {
        val videoView = VideoView(activity)
        val mediaController = MediaController(activity)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)
        videoView.setVideoURI(Uri.parse(item.url))
        return FrameLayout(activity).apply {
            addView(videoView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }
}
