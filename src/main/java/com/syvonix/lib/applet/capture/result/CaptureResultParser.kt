/*
 * Turns a camera result Intent into a Photo. It picks the captured path, probes the file as a
 * video and falls back to reading image bounds. It then renames the file to a timestamped name and
 * builds the Photo from the final file.
 */
package com.syvonix.lib.applet.capture.result

import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.models.album.entity.Photo
import com.syvonix.lib.applet.thirdparty.capture.camera.result.mime.MimeTypes
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CaptureResultParser {

    @JvmStatic
    fun parse(intent: Intent?): Photo? {
        // A non-empty video path wins, otherwise the image path is used. If the Intent or that
        // path is null, parse returns null.
        val path: String = intent?.let {
            val videoPath = it.getStringExtra("extraResultCaptureVideoPath")
            val imagePath = it.getStringExtra("extraResultCaptureImagePath")
            if (videoPath != null && videoPath.isNotEmpty()) videoPath else imagePath
        } ?: return null

        var file = File(path)
        val photo: Photo
        var mimeType: String
        var width: Int
        var height: Int
        var isVideo: Boolean

        val mediaMetadataRetriever = MediaMetadataRetriever()
        // Any failure here sends the file to the image branch, such as setDataSource rejecting an
        // image or parseInt receiving a null width.
        try {
            mediaMetadataRetriever.setDataSource(file.absolutePath)
            mimeType = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
            width = Integer.parseInt(
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
            height = Integer.parseInt(
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
            isVideo = true
        } catch (e: Exception) {
            e.printStackTrace()
            // not a video: read only the image bounds
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, options)
            mimeType = options.outMimeType
            width = options.outWidth
            height = options.outHeight
            isVideo = false
        } finally {
            // Release errors are caught on their own so they cannot replace the values already
            // read.
            try {
                mediaMetadataRetriever.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val dateFormat = SimpleDateFormat("yyyyMMdd_HH:mm:ss", Locale.getDefault())
        val dotIndex = file.name.lastIndexOf(".")
        val suffix = file.name.substring(dotIndex)
        val itemPrefix = if (isVideo) "VIDEO" else "IMG"
        // The suffix keeps its dot, so clip.mp4 read as a video becomes VIDEO_ plus the formatted
        // time plus .mp4.
        val fileName = String.format("$itemPrefix" + "_%s" + suffix, dateFormat.format(Date()))
        val newFile = File(file.parentFile, fileName)
        // The rename is skipped if the target name exists, and if renameTo fails the original file
        // is kept.
        if (!newFile.exists() && file.renameTo(newFile)) {
            file = newFile
        }

        // lastModified is in milliseconds, so dividing by 1000 stores seconds. Both the path-based
        // MIME type and the probed one are passed.
        photo = Photo(
            file.name,
            file.absolutePath,
            file.lastModified() / 1000,
            width,
            height,
            file.length(),
            MimeTypes.getMimeType(file.absolutePath),
            mimeType
        )

        return photo
    }

}
