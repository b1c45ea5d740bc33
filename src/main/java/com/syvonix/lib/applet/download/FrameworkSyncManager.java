/*
 * Extracts a framework zip archive into a fixed directory under the app's files dir, then reports
 * whether that directory ended up non-empty. syncFramework creates the target directory and runs
 * the extraction on AsyncTask's thread pool. The outcome reaches the caller only through
 * SyncCallback, never through the task's own result. isFrameworkReady rebuilds the same path to
 * check for extracted content, so both paths must stay in step.
 */
package com.syvonix.lib.applet.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.utils.ZipCallback;
import com.syvonix.lib.applet.utils.ZipUtils;

import java.io.File;

import org.jetbrains.annotations.Nullable;

// framework 解压管理类
public class FrameworkSyncManager {
    public interface SyncCallback {
        void onResult(boolean success);
    }

    /**
     * 解压任务
     */
    private static class UnzipTask extends AsyncTask<String, Void, Boolean> {
        private String zipPath;
        private String unzipDir;
        private SyncCallback callback;

        UnzipTask(Context context, String zipPath, SyncCallback callback) {
            // The directory is created up front on the calling thread, so the extractor writes
            // into a folder that already exists; this path must match the one built in
            // isFrameworkReady.
            this.unzipDir = context.getFilesDir().getAbsolutePath() +
                    File.separator + "finapplet/" +
                    FinStoreConfig.Companion.getLOCAL_FIN_STORE_NAME_MD5() +
                    "/js/environment-0.0.0/framework/";
            File unzipDirFile = new File(unzipDir);
            if (!unzipDirFile.exists()) {
                unzipDirFile.mkdirs();
            }
            this.zipPath = zipPath;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(String... voids) {
            // 解压zip包
            try {
                ZipUtils.unzip(zipPath, unzipDir, null, null, new ZipCallback() {
                    @Override
                    public void onStarted() {

                    }

                    @Override
                    public void onSuccess() {
                        File frameworkFile = new File(unzipDir);
                        // A success callback from the extractor is not enough on its own:
                        // listFiles returns null when the path is not a readable directory, and an
                        // extraction that produced no entries is still reported as false.
                        boolean result = frameworkFile.exists() && frameworkFile.listFiles() != null && frameworkFile.listFiles().length > 0;
                        Log.d("FrameworkSyncManager", "unzip task is done: true && " + result);

                        if (callback != null){
                            callback.onResult(result);
                        }
                    }

                    @Override
                    public void onFailure(@Nullable String errorCode) {
                        if (callback != null){
                            callback.onResult(false);
                        }
                    }
                });
            } catch (Exception e) {
                // In this branch the callback runs on the background thread.
                FinAppTrace.e("FrameworkSyncManager", e.getMessage());
                if (callback != null){
                    callback.onResult(false);
                }
            }

            // Always true, and onPostExecute ignores it, so callers learn the outcome only from
            // SyncCallback.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {}
    }

    /**
     * 同步并解压文件
     */
    public static void syncFramework(Context context, String zipPath, SyncCallback callback) {
        // The thread pool executor lets several extractions run at once instead of queuing behind
        // other AsyncTasks.
        new UnzipTask(context, zipPath, callback)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 判断framework文件是否存在
     */
    public static boolean isFrameworkReady(Context context) {
        String frameworkPath = context.getFilesDir().getAbsolutePath() +
                File.separator + "finapplet/" +
                FinStoreConfig.Companion.getLOCAL_FIN_STORE_NAME_MD5() +
                "/js/environment-0.0.0/framework/";

        File frameworkFile = new File(frameworkPath);
        return frameworkFile.exists() && frameworkFile.listFiles() != null && frameworkFile.listFiles().length > 0;
    }
}
