/*
 * Detects screenshots by watching the internal and external MediaStore image tables.
 * startListening registers one content observer per table on a main-thread handler, and each
 * change notification queries the newest image, then runs its path, date taken and size through a
 * size-and-keyword test. Matching paths not already reported are passed to the listener. The
 * screen size and the list of reported paths are static and shared by all instances, and create,
 * startListening and stopListening must run on the main thread.
 */
package com.syvonix.lib.applet.modules.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.syvonix.xlog.FLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 监听屏幕截屏接口封装类
 */

public class ScreenShotListenManager {

    private final static String TAG = "ScreenShotListenManager";
    /**
     * Observers are built with this main-looper handler, so onChange, the query and the listener
     * callback all run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaContentObserver internalObserver;
    private MediaContentObserver externalObserver;

    private Context context;
    private ScreenShotListener listener;

    /**
     * DATA supplies the path that is keyword-matched and decoded for its size when the width and
     * height columns are absent.
     */
    private static final String[] projection = new String[]{
            MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT};
    //关键字检索库
    private final static String[] keyWords = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap"
    };

    /**
     * Computed by the first instance and reused by every later one in the process.
     */
    private static Point realScreenSize;
    //补过的屏幕或图片路径
    private final static List<String> sHasCheckPaths = new ArrayList<>();

    /**
     * 回调接口
     */
    public interface ScreenShotListener {
        void onScreenshotTaken(String screenshotPath);
    }

    private ScreenShotListenManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("The context must not be null.");
        }
        this.context = context;

        if (realScreenSize == null) {
           realScreenSize = getRealScreenSize();
            if (realScreenSize != null) {
                FLog.d(TAG, "Screen Real Size: " + realScreenSize.x + " * " + realScreenSize.y);
            }
        }
    }

    /**
     * 创建实例
     */
    public static ScreenShotListenManager create(Context context) {
        // Checks the thread before constructing, so a wrong-thread call fails without creating an
        // instance.
        checkMainThread();
        return new ScreenShotListenManager(context);
    }

    private void queryRecentMedia(Uri uri) {
        Cursor cursor = null;
        try {
            // Keeps only rows modified no later than now, in seconds; for example, 5432100 ms
            // gives the argument 5432.
            String TimeCondition = MediaStore.Images.Media.DATE_MODIFIED + "<=?";
            String[] selectionArgs = {String.valueOf(System.currentTimeMillis() / 1000L)};
            // On versions above Q, the sort order and the one-row limit go in as separate bundle
            // arguments instead of a sort string with "limit 1" appended.
            if (Build.VERSION.SDK_INT  > Build.VERSION_CODES.Q) {
                FLog.i(TAG, "query with bundle");
                Bundle queryArgs = new Bundle();
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, TimeCondition);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Images.Media.DATE_MODIFIED + " desc");
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                cursor = context.getContentResolver().query(uri, projection, queryArgs, null);
            } else {
                FLog.i(TAG, "query with sql statement");
                cursor = context.getContentResolver().query(
                        uri,
                        projection,
                        TimeCondition,
                        selectionArgs,
                        MediaStore.Images.Media.DATE_MODIFIED + " desc limit 1");
            }

            if (cursor == null) {
                FLog.i(TAG, "cursor is null");
                return;
            }
            if (!cursor.moveToFirst()) {
                FLog.i(TAG, "cursor is empty");
                return;
            }
            // getColumnIndex returns -1 for an absent column; only width and height are checked
            // before use.
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
            int widthIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
            int heightIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);

            String data = cursor.getString(dataIndex);
            long dateTaken = cursor.getLong(dateTakenIndex);
            int width;
            int height;
            if (widthIndex >= 0 && heightIndex >= 0) {
                width = cursor.getInt(widthIndex);
                height = cursor.getInt(heightIndex);
            } else {
                // 没有宽高字段时，需要手动读图片的宽高
                Point size = readImageSize(data);
                width = size.x;
                height = size.y;
            }

            handleMediaChange(data, dateTaken, width, height);
        } catch (Exception e) {
            FLog.e(TAG, e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private Point readImageSize(String data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding bounds only reads the dimensions without allocating pixels; if the file can't
        // be decoded, outWidth and outHeight are left at -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(data, options);
        return new Point(options.outWidth, options.outHeight);
    }

    private void handleMediaChange(String data, long dateTaken, int width, int height) {
        if (isScreenshot(data, dateTaken, width, height)) {
            FLog.i(TAG, "ScreenShot: path = " + data + "; ts = " + dateTaken);
            // A screenshot found with no listener set is only logged and not delivered.
            if (listener == null){
                FLog.w(TAG,"mListener is null.");
            }
            if (this.listener != null && !checkPrivacy(data)) {
                FLog.i(TAG,"result: "+data);
                listener.onScreenshotTaken(data);
            }
        } else {
            FLog.w(TAG, "Media content changed, but not screenshot: path = " + data + "; ts = " + dateTaken);
        }
    }

    /**
     * 判断是否为一個截屏
     */
    private boolean isScreenshot(String path, long dateTaken, int width, int height) {
        // An image is rejected only if it fits the screen in neither orientation; for a 1080x2400
        // screen, a 2400x1080 image passes, while a 1440x2560 image exceeds it both ways and is
        // rejected.
        if (realScreenSize != null
                && (width > realScreenSize.x || height > realScreenSize.y)
                && (height > realScreenSize.x || width > realScreenSize.y)) {
            FLog.i(TAG, "如果图片尺寸超出屏幕");
            return false;
        }
        if (TextUtils.isEmpty(path)) {
            FLog.i(TAG, "路径判断为空");
            return false;
        }
        // Lowercasing first lets paths such as "Screenshot_1.png" match the lowercase keywords.
        path = path.toLowerCase();
        //判断图片路径是否含有指定的关键字之一，如果有，则认为当前截屏了
        for (String keyWork : keyWords) {
            if (path.contains(keyWork)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for a path already recorded, so repeated notifications that find the same
     * newest image are reported only once; once 20 paths are stored, the oldest 5 are dropped
     * before adding, leaving 16.
     */
    private boolean checkPrivacy(String path) {
        //忽略补过的
        if (sHasCheckPaths.contains(path )) {
            return true;
        } else if (sHasCheckPaths.size() >= 20) {
            sHasCheckPaths.subList(0, 5).clear();
        }
        sHasCheckPaths.add(path);
        return false;
    }

    // 获得实际屏幕分辨率
    private Point getRealScreenSize() {
        // The Point is created before the lookup, so a failure later in the try returns it at 0 by
        // 0 rather than null.
        Point screenSize = null;
        try {
            screenSize = new Point();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = windowManager.getDefaultDisplay();
            defaultDisplay.getRealSize(screenSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenSize;
    }

    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            String caller = null;
            // The caller is read from a fixed depth of the current stack and only serves the
            // exception message.
            if (trace.length >= 4)
                caller = trace[3].toString();
            throw new IllegalStateException(
                    "Call the method must be in main thread: " + caller);
        }
    }

    public void startListening() {
        checkMainThread();
        System.currentTimeMillis();
        internalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler);
        externalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler);

        // On Q and later, changes to individual item URIs under each table also notify the
        // observers.
        boolean notifyForDescendants = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        context.getApplicationContext().getContentResolver().registerContentObserver(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI, notifyForDescendants, internalObserver
        );
        context.getApplicationContext().getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, notifyForDescendants, externalObserver
        );
    }

    public void stopListening() {
        checkMainThread();
        // Each observer is unregistered on its own, and finally nulls it even if unregistering
        // throws; a second call finds both null and only clears the listener.
        if (internalObserver != null) {
            try {
                context.getApplicationContext().getContentResolver().unregisterContentObserver(internalObserver);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                internalObserver = null;
            }
        }
        if (externalObserver != null) {
            try {
                context.getApplicationContext().getContentResolver().unregisterContentObserver(externalObserver);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                externalObserver = null;
            }
        }
        // Clearing the listener means setListener must be called again before a restarted session
        // reports anything.
        listener = null;
    }

    public void setListener(ScreenShotListener listener) {
        this.listener = listener;
    }

    /**
     * 监听ContentProvider的变化
     */
    private class MediaContentObserver extends ContentObserver {

        private Uri uri;

        MediaContentObserver(Uri contentUri, Handler handler) {
            super(handler);
            uri = contentUri;
        }

        /**
         * Ignores selfChange and always re-queries the table this observer was built for.
         */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            FLog.i(TAG, "MediaContentObserver onChange");
            queryRecentMedia(uri);
        }
    }
}
