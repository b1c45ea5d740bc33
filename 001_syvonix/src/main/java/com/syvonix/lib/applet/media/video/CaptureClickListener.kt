/*
 * Captures a frame from the current player on click. If the image file exists, it toasts the
 * file's folder and shows the thumbnail in a result view sized to the capture's aspect ratio. It
 * also passes the view a 6000 ms runnable that hides it again, and makes the thumbnail a share
 * button. Nothing happens when there is no player or the file is missing.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.d.screen.postDelayWithRemember as autoHideTutorial
import com.syvonix.lib.applet.d.screen.dp2pixels

class CaptureClickListener(
    private val videoController: VideoController,
    private val context: Context
) : View.OnClickListener {

    override fun onClick(v: View?) {
        videoController.getPlayerOf()?.capture { thumb, imgFile, meta, width, height, _ ->
            if (imgFile.exists()) {
                val message = context.getString(R.string.fin_applet_media_toast_capture_result, imgFile.parent)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

                val desiredWidth = context.dp2pixels(120)
                // Height keeps the capture's aspect ratio in integer math: if dp2pixels(120)
                // returns 240, a 1920×1080 capture gives 240*1080/1920 = 135. The reported width
                // must be non-zero.
                val desiredHeight = desiredWidth * height / width

                val params = videoController.getCaptureResultViewOf().layoutParams
                params.width = desiredWidth
                params.height = desiredHeight
                videoController.getCaptureResultViewOf().requestLayout()

                videoController.getCaptureResultIvOf().setImageBitmap(thumb)
                videoController.getCaptureResultViewOf().visibility = View.VISIBLE

                videoController.getCaptureResultViewOf().autoHideTutorial(6000L, Runnable {
                    videoController.getCaptureResultViewOf().visibility = View.GONE
                    videoController.getCaptureResultIvOf().setImageDrawable(null)
                })

                // Set again on every capture, so sharing always sends the latest meta.
                videoController.getCaptureResultIvOf().setOnClickListener {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.putExtra(Intent.EXTRA_STREAM, meta)
                    intent.type = "image/jpeg"
                    context.startActivity(intent)
                }
            }
        }
    }
}
