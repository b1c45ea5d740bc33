package com.syvonix.lib.applet.api.finstore;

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

public class Base64ToTempFileApi extends BaseApi {

    private ApiListener api;

    public Base64ToTempFileApi(Context context, @NonNull ApiListener api) {
        super(context);
        this.api = api;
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
        // fileType defaults to png and is matched case-insensitively, but its original casing is
        // kept in the file name, e.g. "JPG" gives tmp_<hash>.JPG.
        String fileType = param.optString("fileType", "png");
        if ("jpg".equalsIgnoreCase(fileType) || "png".equalsIgnoreCase(fileType)) {
            String tmpPath = this.api.getAppConfig().getMiniAppTempPath(getContext());
            // Hashing the base64 text makes the name deterministic, so two calls with the same
            // data reuse and overwrite one file.
            String fileName = "tmp_" + md5Hex(base64Data) + "." + fileType;
            File fileToSave = new File(tmpPath, fileName);
            byte[] bytes;
            try {
                // Malformed base64 makes Base64.decode throw IllegalArgumentException, answered
                // with a plain failure before any file is touched.
                bytes = Base64.decode(base64Data, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                callback.onFail();
                return;
            }
            Bitmap bitmap;
            try {
                // The result of createNewFile is ignored; if the file already exists, the
                // non-appending FileOutputStream below truncates it before writing.
                fileToSave.createNewFile();
                try (FileOutputStream fileOutputStream = new FileOutputStream(fileToSave)) {
                    fileOutputStream.write(bytes);
                }
                // A null bitmap means the written bytes are not an image that BitmapFactory can
                // read, which includes an empty or missing base64Data.
                bitmap = BitmapFactory.decodeFile(fileToSave.getAbsolutePath());
                if (bitmap == null) {
                    callback.onFail();
                    return;
                }
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                if (width != 0 && height != 0) {
                    int x = Math.max(0, param.optInt("x", 0));
                    int y = Math.max(0, param.optInt("y", 0));
                    // Crop size defaults to the rest of the image past the offset: a 200x100 image
                    // with x=50 and no width gives destWidth 150. If x exceeds the width, the
                    // default goes negative, is clamped to 0, and cropping is skipped.
                    int destWidth = Math.max(0, param.optInt("width", width - x));
                    int destHeight = Math.max(0, param.optInt("height", height - y));
                    if (destWidth > 0 && destHeight > 0) {
                        try {
                            // createBitmap throws when the rectangle leaves the image, e.g. x=150
                            // with width=100 on a 200-wide image; the exception message is
                            // returned in errMsg.
                            bitmap = Bitmap.createBitmap(bitmap, x, y, destWidth, destHeight);
                        } catch (Throwable throwable) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("errMsg", "base64ToTempFilePath:fail - " + throwable.getMessage());
                            callback.onFail(jsonObject);
                            return;
                        }

                    }
                    if (bitmap == null) {
                        callback.onFail();
                        return;
                    }
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                    if (width != 0 && height != 0) {
                        // Scaling runs after cropping and only when both destWidth and destHeight
                        // are positive; missing keys read as 0 and keep the cropped size.
                        destWidth = Math.max(0, param.optInt("destWidth"));
                        destHeight = Math.max(0, param.optInt("destHeight"));
                        if (destWidth > 0 && destHeight > 0) {
                            bitmap = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
                        }
                        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
                        if ("jpg".equalsIgnoreCase(fileType)) {
                            compressFormat = Bitmap.CompressFormat.JPEG;
                        }
                        // The processed bitmap is written back over the same file that held the
                        // decoded bytes, at quality 100.
                        FileUtil2.saveBitmap(fileToSave, bitmap, compressFormat, 100);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("errMsg", "base64ToTempFilePath:ok");
                        jsonObject.put("tempFilePath", String.format("%s%s", "finfile://", fileName));
                        callback.onSuccess(jsonObject);
                    } else {
                        callback.onFail();
                    }
                } else {
                    callback.onFail();
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                callback.onFail();
            }
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("errMsg", "base64ToTempFilePath:fail - fileType must be jpg or png");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onFail(jsonObject);
        }
    }

    /**
     * Each digest byte is masked to 0..255 and written as two zero-padded hex digits: byte -1
     * becomes 255, giving "ff", and byte 10 gives "0a", so the result has 32 characters. Returns
     * null if MD5 is unavailable.
     */
    private String md5Hex(String input) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                int i = b & 0xFF;
                if (i < 16)
                    stringBuilder.append("0");
                stringBuilder.append(Integer.toHexString(i));
            }
            return stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
