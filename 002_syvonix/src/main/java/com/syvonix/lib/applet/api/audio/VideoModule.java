/*
 * Serves three applet calls: chooseVideo, previewVideo and saveVideoToPhotosAlbum. For chooseVideo
 * a bottom sheet leads to the document picker (request 1019) or the camera (request 1020), and
 * onActivityResult hands the file to processVideoFile on a background thread, which copies it to
 * the temp directory, writes a cover and replies. previewVideo opens the media viewer, and
 * saveVideoToPhotosAlbum checks the writePhotosAlbum scope and storage permissions before copying
 * a temp video out.
 */
package com.syvonix.lib.applet.api.audio;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.syvonix.lib.applet.api.ApiListener;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.d.screen.JsonUtilsKt;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet;
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppDataSource;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.FileInfo;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData;
import com.syvonix.lib.applet.modules.permission.PermissionKt;
import com.syvonix.lib.applet.pagecore.AppletPageView;
import com.syvonix.lib.applet.utils.FileUtil2;
import com.syvonix.lib.applet.utils.Md5Util;
import com.syvonix.uniplugins_mopsdk.R;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoModule extends BaseApi {

    /**
     * Used only on SDK 29 and up, where the copy reads the video through its content uri rather
     * than its path.
     */
    private ContentResolver contentResolver;
    Activity activity;
    /**
     * Written by CameraPermissionGranted just before the camera starts and read when request 1020
     * returns; nothing here clears it.
     */
    FileInfo pendingFile;
    private ApiListener appletRuntime;
    /**
     * One worker thread, so processVideoFile calls run one at a time in arrival order and never
     * use the shared retriever at the same time.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private MediaMetadataRetriever retriever;

    public VideoModule(Activity context, @NonNull ApiListener service) {
        super(context);
        this.activity = context;
        this.contentResolver = context.getContentResolver();
        this.appletRuntime = service;

        retriever = new MediaMetadataRetriever();
    }


    @Override
    public String[] apis() {
        return new String[]{"chooseVideo", "previewVideo", "saveVideoToPhotosAlbum"};
    }

    @Override
    public void invoke(@NonNull final String event, final JSONObject param, @NonNull final ICallback callback) {
        FinAppTrace.d("VideoModule", "invoke event=" + event + " param=" + param);
        if ("chooseVideo".equals(event)) {
            showSourceTypeSheet(event, param, callback);
        } else if ("previewVideo".equals(event)) {
            previewVideo(param, callback);
        } else if ("saveVideoToPhotosAlbum".equals(event)) {
            // The scope comes first: a missing scope definition answers invalidScope at once, a
            // refusal answers authDeny, and only an allow goes on to saveVideoToAlbum.
            String appId = FinAppDataSource.INSTANCE.getAppConfig().getAppId();
            AppletScopeManager appletScopeManager = new AppletScopeManager(getContext(), appId);
            final AppletScopeBean scopeBean = AppletScopeBean.getBean(getContext(), "scope.writePhotosAlbum");
            if (scopeBean == null) {
                CallbackHandlerKt.invalidScope(callback, event);
                return;
            }
            appletScopeManager.requestScope(scopeBean, new AppletScopeRequestCallback() {
                @Override
                public void allow(boolean allow) {
                    if (allow) {
                        saveVideoToAlbum(event, param, callback);
                    } else {
                        CallbackHandlerKt.authDeny(callback, event);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data, @NonNull final ICallback callback) {
        // A non-OK result cancels before the request code is looked at; an OK result with a code
        // other than 1019 or 1020 gets no reply here.
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
            return;
        }

        if (requestCode == 1019) {
            if (data == null) {
                callback.onFail();
                return;
            }
            Uri videoUri;
            // The picker's choice may come back as ClipData or as plain data; with ClipData the
            // first non-null item is taken, and a clip with no items fails.
            ClipData item = data.getClipData();
            if (item == null) {
                videoUri = data.getData();
            } else {
                int count = item.getItemCount();
                if (count < 1) {
                    callback.onFail();
                    return;
                }
                // 取第一个非空项
                ClipData.Item clipItem = null;
                for (int i = 0; i < count; i++) {
                    clipItem = item.getItemAt(i);
                    if (clipItem != null) {
                        break;
                    }
                }
                if (clipItem == null) {
                    callback.onFail();
                    return;
                }
                videoUri = clipItem.getUri();
            }

            // Both a uri and a non-empty path are required, because processVideoFile names its
            // copy after the path and falls back to that path when copying fails.
            String path = FileUtil2.getPath(activity, videoUri);
            if (videoUri == null || TextUtils.isEmpty(path)) {
                callback.onFail();
                return;
            }

            final FileInfo info = new FileInfo(videoUri, path);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    processVideoFile(info, callback);
                }
            });
        } else if (requestCode == 1020) {
            // The camera wrote to the uri held in pendingFile, so the returned intent is not read;
            // with no pending file there is nothing to process.
            if (pendingFile == null) {
                callback.onFail();
                return;
            }

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    processVideoFile(pendingFile, callback);
                }
            });
        }
    }

    /**
     * Copies a chosen or recorded video into the applet temp directory, saves a quarter-size PNG
     * of one frame beside it, and replies with tempFilePath, coverImagePath, duration, size, width
     * and height. Loading and the final reply go through HANDLER, and any exception in the try
     * block, such as a null frame or a missing duration, ends in onFail with the loading hidden.
     */
    private void processVideoFile(FileInfo info, final ICallback callback) {
        final Uri uri = info.getUri();
        final String path = info.getPath();

        if (uri == null || TextUtils.isEmpty(path)) {
            callback.onFail();
            return;
        }

        // Assumes activity is a FinAppHomeActivity; the page is taken once so the same page is
        // shown loading and later hidden, and both steps are skipped when there is none.
        final AppletPageView page = ((FinAppHomeActivity) activity).getCurrentPage();
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                JsonObject json = new JsonObject();
                json.addProperty("title", "加载中");
                json.addProperty("image", "loading");
                if (page != null) {
                    page.showLoading(true, json.toString());
                }
            }
        });

        try {
            retriever.setDataSource(activity, uri);
            String filename = "chooseVideo_" + path;
            String md5 = Md5Util.md5(filename);
            String videoPath;
            // Copy and cover share one name from the md5 of chooseVideo_ plus the source path: the
            // copy is tmp_, the hash and the suffix FileUtil2.getFileSuffix gives, and the cover
            // is tmp_, the hash and .png, so choosing the same path again writes over the earlier
            // files.
            String dstFilename = "tmp_" + md5 + FileUtil2.getFileSuffix(path);
            String tempDir = appletRuntime.getAppConfig().getMiniAppTempPath(activity);
            File dst = new File(tempDir, dstFilename);
            if (Build.VERSION.SDK_INT >= 29) {
                InputStream is = contentResolver.openInputStream(uri);
                if (FileUtil2.copyStream(is, dst.getAbsolutePath())) {
                    videoPath = "finfile://" + dstFilename;
                } else {
                    videoPath = "file:" + path;
                }
            } else {
                if (FileUtil2.copyFile(path, dst.getAbsolutePath())) {
                    videoPath = "finfile://" + dstFilename;
                } else {
                    videoPath = "file:" + path;
                }
            }

            // width and height report the full frame, while the cover uses integer quarter sizes:
            // a 1920x1080 frame gives a 480x270 PNG, and a frame under 4 pixels on a side gives a
            // zero size, which throws and lands in the catch.
            Bitmap bitmap = retriever.getFrameAtTime(-1);
            int outWidth = bitmap.getWidth();
            int outHeight = bitmap.getHeight();
            Bitmap out = Bitmap.createScaledBitmap(bitmap, outWidth / 4, outHeight / 4, false);

            String thumbName = "tmp_" + md5 + ".png";
            File thumbPath = new File(tempDir, thumbName);
            FileUtil2.saveBitmap(thumbPath, out, Bitmap.CompressFormat.PNG, 50);

            final String coverPicPath = "finfile://" + thumbName;

            final JSONObject result = new JSONObject();
            result.put("tempFilePath", videoPath);
            result.put("coverImagePath", coverPicPath);
            // Duration is the retriever's millisecond string parsed as an int, and size is taken
            // from whichever file tempFilePath points to.
            result.put("duration", Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            result.put("size", FileUtil2.getFileSize(videoPath.startsWith("finfile://") ? dst.getAbsolutePath() : path));
            result.put("width", outWidth);
            result.put("height", outHeight);
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                    if (page != null) {
                        page.hideLoading();
                    }
                }
            });
        } catch (Exception e) {
            FinAppTrace.e("VideoModule", "chooseVideo assemble result exception!");
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFail();
                    if (page != null) {
                        page.hideLoading();
                    }
                }
            });
        }
    }

    /**
     * Builds the chooseVideo source sheet; null or empty params, or a missing or empty sourceType
     * array, fail before anything is shown.
     */
    private void showSourceTypeSheet(final String event, final JSONObject param, final ICallback callback) {
        if (param == null || JsonUtilsKt.isEmpty(param)) {
            callback.onFail();
            return;
        }

        JSONArray sourceTypes = param.optJSONArray("sourceType");
        if (sourceTypes == null) {
            callback.onFail();
            return;
        }

        int count = sourceTypes.length();
        if (count < 1) {
            callback.onFail();
            return;
        }

        List<BottomSheetMenuItem> menuItems = new ArrayList<BottomSheetMenuItem>();
        // Row ids are indexes into sourceType and unknown entries are skipped without renumbering,
        // so ["x", "album", "camera"] gives album id 1, camera id 2 and cancel id 3; duplicate
        // types make duplicate rows, and with no known types only Cancel appears.
        for (int i = 0; i < count; i++) {
            String type = sourceTypes.optString(i);
            if ("album".equals(type)) {
                menuItems.add(new BottomSheetMenuItem(getContext(), i, activity.getString(R.string.fin_applet_album), null));
            } else if ("camera".equals(type)) {
                menuItems.add(new BottomSheetMenuItem(getContext(), i, activity.getString(R.string.fin_applet_camera), null));
            }
        }
        // Cancel always comes last with an id equal to the array length; SheetListener matches
        // rows by title, so these ids don't decide the action.
        menuItems.add(new BottomSheetMenuItem(getContext(), count, activity.getString(R.string.fin_applet_cancel), null));

        new BottomSheet.Builder(getContext()).setMenuItems(menuItems)
                .setListener(new SheetListener(this, callback, event, param)).show();
    }

    private void previewVideo(JSONObject param, ICallback callback) {
        if (param == null || JsonUtilsKt.isEmpty(param)) {
            callback.onFail();
            return;
        }
        String urlString = param.optString("url", "");
        if (TextUtils.isEmpty(urlString)) {
            FinAppTrace.w("VideoModule", "urls is null");
            callback.onFail();
            return;
        }
        param.optBoolean("autoplay", false);
        if (urlString.startsWith("finfile://")) {
            if (urlString.startsWith("finfile://usr/")) {
                urlString = appletRuntime.getAppConfig().getUserDataFileAbsolutePath(activity, urlString);
            } else if (urlString.startsWith("finfile://")) {
                urlString = appletRuntime.getAppConfig().getFinFileAbsolutePath(activity, urlString);
            }

            File file = new File(urlString);
            if (!file.exists()) {
                FinAppTrace.d("VideoModule", "The url(" + urlString + ") is not exists.");
                callback.onFail();
                return;
            }
        }
        List<MediaViewerData> datas = new ArrayList<MediaViewerData>();
        datas.add(new MediaViewerData(2, urlString));
        MediaViewerActivity.Companion.start(activity, datas, 0, null, appletRuntime.getAppConfig().getMiniAppStorePath(activity));
        callback.onSuccess(null);
    }

    /**
     * Runs only after the scope is allowed, and the params are read only inside the granted
     * handler, so a permission denial replies unauthorized or disableAuthorized before any param
     * is checked.
     */
    private void saveVideoToAlbum(final String event, final JSONObject param, final ICallback callback) {
        PermissionKt.checkPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        if (param == null || JsonUtilsKt.isEmpty(param)) {
                            callback.onFail();
                            return null;
                        }
                        String filePath = param.optString("filePath");
                        if (TextUtils.isEmpty(filePath)) {
                            callback.onFail();
                            return null;
                        }
                        if (!filePath.startsWith("finfile://")) {
                            callback.onFail();
                            return null;
                        }
                        File file = appletRuntime.getAppConfig().getLocalFile(activity, filePath);
                        if (!file.exists()) {
                            callback.onFail();
                            return null;
                        }
                        // The mime type comes from the local file's uri, and anything not starting
                        // with video/ fails.
                        String mimeType = FileUtil2.getMimeType(activity, Uri.fromFile(file));
                        if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("video/")) {
                            // The video goes to the public Downloads directory, created when
                            // absent, under the current time in milliseconds plus the source
                            // suffix; the result of FileUtil2.saveToPublicDirectory decides the
                            // reply.
                            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            if (!directory.exists()) {
                                directory.mkdirs();
                            }
                            String name = System.currentTimeMillis() + FileUtil2.getFileSuffix(filePath);
                            boolean success = FileUtil2.saveToPublicDirectory(activity, file, directory, name, mimeType);
                            if (success) {
                                callback.onSuccess(null);
                            } else {
                                callback.onFail();
                            }
                        } else {
                            callback.onFail();
                        }
                        return null;
                    }
                }, null, new Function1<String[], Unit>() {
                    @Override
                    public Unit invoke(String[] strings) {
                        CallbackHandlerKt.unauthorized(callback, event, strings);
                        return null;
                    }
                }, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        CallbackHandlerKt.disableAuthorized(callback, event);
                        return null;
                    }
                });
    }

}
