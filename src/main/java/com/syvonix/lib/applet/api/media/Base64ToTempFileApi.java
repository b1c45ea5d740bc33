/*
 * Turns a base64-encoded image from the request into a temporary jpg or png file and reports its
 * path through the callback. invoke writes the decoded bytes to a file named from the md5 of the
 * base64 text, reads that file back as a Bitmap, optionally crops and scales it, then recompresses
 * it over the same file. Equal input text always maps to the same file name, so a repeat call
 * overwrites the earlier file.
 */
package com.syvonix.lib.applet.api.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.syvonix.lib.applet.api.ApiListener;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.utils.FileUtil2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Api for base64 picture to temp file
 *
 * @see ApiListener
 * @see BaseApi
 */
public class Base64ToTempFileApi extends BaseApi {

    /**
     * Supplies the app config that decides where the temp file lives.
     */
    private ApiListener api;

    public Base64ToTempFileApi(Context context, @NonNull ApiListener api) {
        super(context);
        this.api = api;
    }

    /**
     * Hex-encodes the MD5 digest of the UTF-8 bytes as 32 lowercase characters, two per byte;
     * returns null if the platform has no MD5 algorithm.
     */
    private String md5(final String s) {
        try {
            // Create MD5 Hash
            byte[] bytes = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte v : bytes) {
                // Masking turns a signed byte such as -1 into 255 ("ff"); a byte of 10 gives "a",
                // so the zero added below makes it "0a" and keeps each byte two characters wide.
                int j = v & 0xFF;
                if (j < 0x10) builder.append("0");
                builder.append(Integer.toHexString(j));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public String[] apis() {
        return new String[]{"base64ToTempFilePath"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        String base64Data = param.optString("base64Data");
        // A missing fileType defaults to png; anything other than jpg or png, in any letter case,
        // fails before a file is touched.
        String fileType = param.optString("fileType", "png");
        if (!"jpg".equalsIgnoreCase(fileType) && !"png".equalsIgnoreCase(fileType)) {
            JSONObject errorMsg = new JSONObject();
            try {
                errorMsg.put("errMsg", "base64ToTempFilePath:fail - fileType must be jpg or png");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onFail(errorMsg);
            return;
        }
        String tempFileName = "tmp_" + md5(base64Data) + "." + fileType;
        File tempFile = api.getAppConfig().getMiniAppTempPendingFile(getContext(), tempFileName);
        Bitmap bitmap;
        try {
            // Invalid base64 throws IllegalArgumentException, which the outer catch turns into a
            // plain failure.
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            // The raw bytes go to disk first so BitmapFactory can decode them from the file; the
            // same file is rewritten below with the final image.
            tempFile.createNewFile();
            try (FileOutputStream stream = new FileOutputStream(tempFile)) {
                stream.write(bytes);
            }

            bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
            if (bitmap == null) {
                callback.onFail();
                return;
            }

            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();
            if (bw == 0 || bh == 0) {
                callback.onFail();
                return;
            }

            // The crop box is clamped to the image: negative offsets become 0, and width and
            // height default to, and are capped at, what lies past the offset. For a 100x80 image
            // with x=20, y=10 and no size, w=80 and h=70; with x=150, w=-50, so cropping is
            // skipped and the whole image is kept.
            int x = Math.max(0, param.optInt("x", 0));
            int y = Math.max(0, param.optInt("y", 0));
            int w = Math.min(bw - x, Math.max(0, param.optInt("width", bw - x)));
            int h = Math.min(bh - y, Math.max(0, param.optInt("height", bh - y)));
            if (w > 0 && h > 0) {
                try {
                    bitmap = Bitmap.createBitmap(bitmap, x, y, w, h);
                } catch (Throwable t) {
                    JSONObject errorMsg = new JSONObject();
                    errorMsg.put("errMsg", "base64ToTempFilePath:fail - " + t.getMessage());
                    callback.onFail(errorMsg);
                    return;
                }
            }

            if (bitmap == null) {
                callback.onFail();
                return;
            }

            // Size is read again because cropping may have replaced the bitmap.
            bw = bitmap.getWidth();
            bh = bitmap.getHeight();
            if (bw == 0 || bh == 0) {
                callback.onFail();
                return;
            }

            // Scaling happens only when both destWidth and destHeight are positive; a missing
            // value reads as 0 and leaves the size unchanged.
            int dw = Math.max(0, param.optInt("destWidth"));
            int dh = Math.max(0, param.optInt("destHeight"));
            if (dw > 0 && dh > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, dw, dh, true);
            }
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            if ("jpg".equalsIgnoreCase(fileType)) {
                format = Bitmap.CompressFormat.JPEG;
            }
            // Overwrites the decoded original with the cropped or scaled image in the requested
            // format, so the path returned below points at the final image.
            FileUtil2.saveBitmap(tempFile, bitmap, format, 100);
            JSONObject result = new JSONObject();
            result.put("errMsg", "base64ToTempFilePath:ok");
            result.put("tempFilePath", String.format("%s%s", "finfile://", tempFileName));
            callback.onSuccess(result);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            callback.onFail();
        }
    }
}
