/*
 * Builds the on-disk layout for applets under the app's private files directory, rooted at
 * "finapplet". Each store has an archives tree holding packages by appId, type, version and md5,
 * plus a framework path. Each store also has a js/environment-<frameworkVersion> tree with the
 * framework and per-app source, store, temp and userdata directories. Most getters that return a
 * File create the directory with mkdirs. Path-string getters such as getStoreDirPath or
 * getJsDirPath only concatenate names, although each passes through getRootDir, which creates the
 * root. The file also checks that the required framework and applet files exist, and it persists
 * unpacked-package info as JSON through Gson.
 */
package com.syvonix.lib.applet.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppDataSource;
import com.syvonix.lib.applet.model.FinAppUnzippedInfo;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * 该类用于获取小程序相关文件目录的操作方法
 */
public class FinAppFileUtil {

    /**
     * The returned path always ends with a separator, so callers append names directly. It is
     * returned even if mkdirs did not manage to create the directory.
     */
    public static String getRootDir(Context context) {
        String path = context.getFilesDir().getAbsolutePath() + File.separator +
                "finapplet" + File.separator;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        return path;
    }

    /**
     * For store "s" this gives <filesDir>/finapplet/s/. Only the root is created; the store
     * directory itself is not.
     */
    public static String getStoreDirPath(Context context, @NonNull String storeName) {
        return getRootDir(context) +
                storeName + File.separator;
    }

    public static String getArchivesDirPath(Context context, @NonNull String storeName) {
        return getStoreDirPath(context, storeName) +
                "archives" + File.separator;
    }

    private static File getAppDir(Context context, @NonNull String storeName) {
        // Yields <root>/<store>/archives/app/, the parent of every per-app version tree and of the
        // getStoreSubDir directories.
        File file = new File(getArchivesDirPath(context, storeName) +
                "app" + File.separator);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getStoreSubDir(Context context, @NonNull String storeName, String type) {
        File appParentDir = getAppDir(context, storeName);
        // `type` is used as a single child name under the archives app directory, and that child
        // is created when missing.
        File file = new File(appParentDir, type);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 获取小程序app目录的绝对路径
     */
    public static String getAppDirPath(@NonNull Context context, @NonNull FinAppInfo appInfo) {
        // Same directory as getAppInfoDir with a trailing separator. Calling it also creates the
        // directory as a side effect.
        return getAppInfoDir(context, appInfo).getAbsolutePath() + File.separator;
    }

    public static String getVersionDirPath(@NonNull Context context, @NonNull String storeName,
                                           @NonNull String appId, @NonNull String appType,
                                           @NonNull String appVersion, @NonNull String md5) {
        // String form of getVersionDir with a trailing separator; the directory is created by that
        // call.
        return getVersionDir(context, storeName, appId, appType, appVersion, md5).getAbsolutePath() +
                File.separator;
    }

    /**
     * 获取小程序的AppInfo目录
     */
    public static File getAppInfoDir(@NonNull Context context, @NonNull FinAppInfo appInfo) {
        // Takes the store name from the app's store config and passes the app's id, type, version
        // and md5 to getVersionDir.
        return getVersionDir(context, appInfo.getFinStoreConfig().getStoreName(), appInfo.getAppId(),
                appInfo.getAppType(), appInfo.getAppVersion(), appInfo.getMd5());
    }

    public static File getVersionDir(@NonNull Context context, @NonNull String storeName,
                                     @NonNull String appId, @NonNull String appType,
                                     @NonNull String appVersion, @NonNull String md5) {
        // Builds .../archives/app/<appId>/<appType>/<appVersion>/<md5>, and one mkdirs creates
        // every missing level. A change in any of these values leads to a separate directory, so
        // packages with different md5 values sit side by side.
        File appDir = getAppDir(context, storeName);
        File appIdDir = new File(appDir, appId);
        File appTypeDir = new File(appIdDir, appType);
        File appVersionDir = new File(appTypeDir, appVersion);
        File md5Dir = new File(appVersionDir, md5);
        if (!md5Dir.exists()) {
            md5Dir.mkdirs();
        }

        return md5Dir;
    }

    public static String getFrameworkDirPath(Context context, @NonNull String storeName) {
        // Path under archives only, not created here. It differs from getFrameworkDir, which lives
        // under js/environment-<version>.
        return getArchivesDirPath(context, storeName) +
                "framework" + File.separator;
    }

    public static String getJsDirPath(Context context, @NonNull String storeName) {
        return getStoreDirPath(context, storeName) +
                "js" + File.separator;
    }

    public static String getEnvironmentDirPath(Context context, @NonNull String storeName,
                                               @NonNull String frameworkVersion) {
        // The version is joined with '-' into one directory name. For example, version "2.1" gives
        // <root>/<store>/js/environment-2.1/.
        return getJsDirPath(context, storeName) +
                "environment" + "-" + frameworkVersion + File.separator;
    }


    public static File getFrameworkDir(Context context, @NonNull String storeName,
                                       @NonNull String frameworkVersion) {
        File frameworkDir = new File(getEnvironmentDirPath(context, storeName,
                frameworkVersion), "framework");
        // Checks isDirectory as well as existence before calling mkdirs, which creates the whole
        // environment chain if needed.
        if (!frameworkDir.exists() || !frameworkDir.isDirectory()) {
            frameworkDir.mkdirs();
        }
        return frameworkDir;
    }

    public static File getScriptDir(Context context, @NonNull String storeName,
                                    @NonNull String frameworkVersion) {
        // Only the framework directory is ensured; "script" itself is not created here.
        return new File(getFrameworkDir(context, storeName, frameworkVersion),
                "script");
    }

    public static File getServiceHtmlFile(Context context, @NonNull String storeName,
                                          @NonNull String frameworkVersion) {
        // Returns the path only; the file may not exist.
        return new File(getScriptDir(context, storeName, frameworkVersion), "service.html");
    }

    public static String getEnvAppDirPath(Context context, @NonNull String storeName,
                                          @NonNull String frameworkVersion) {
        // Per-environment app parent: <root>/<store>/js/environment-<version>/app/.
        return getEnvironmentDirPath(context, storeName,
                frameworkVersion) + "app" + File.separator;
    }

    // 环境相关的app目录
    public static File getEnvAppDir(Context context, @NonNull String storeName,
                                    @NonNull String frameworkVersion, String appId) {
        // Per-app directory for one framework version, created on demand. The source, store, temp
        // and userdata directories and finAppUnZippedInfo.json all live inside it.
        File appDir = new File(getEnvAppDirPath(context, storeName, frameworkVersion),
                appId);
        if (!appDir.exists() || !appDir.isDirectory()) {
            appDir.mkdirs();
        }
        return appDir;
    }

    // js层小程序的source目录
    public static File getSourceDir(Context context, @NonNull String storeName, @NonNull String frameworkVersion, String appId) {
        File sourceDir = new File(getEnvAppDir(context, storeName, frameworkVersion, appId),
                "source");
        if (!sourceDir.exists() || !sourceDir.isDirectory()) {
            sourceDir.mkdirs();
        }
        return sourceDir;
    }

    // 存储目录
    public static File getStoreDir(Context context, @NonNull String storeName, @NonNull String frameworkVersion, String appId) {
        // The two-level name "store/<user>" keeps each user's data apart, and mkdirs creates both
        // levels.
        File storeDir = new File(getEnvAppDir(context, storeName, frameworkVersion, appId),
                "store/" + getUserDirName());
        if (!storeDir.exists() || !storeDir.isDirectory()) {
            storeDir.mkdirs();
        }
        return storeDir;
    }

    // 临时文件目录
    public static File getTempDir(Context context, @NonNull String storeName, @NonNull String frameworkVersion, String appId) {
        // Unlike store and userdata, temp is not split by user, so all users of an app share it.
        File tempDir = new File(getEnvAppDir(context, storeName, frameworkVersion, appId),
                "temp");
        if (!tempDir.exists() || !tempDir.isDirectory()) {
            tempDir.mkdirs();
        }
        return tempDir;
    }

    // UserDataDir
    public static File getUserDataDir(Context context, @NonNull String storeName, @NonNull String frameworkVersion, String appId) {
        // Per-user like getStoreDir, under "userdata/<user>".
        File userDataDir = new File(getEnvAppDir(context, storeName, frameworkVersion, appId),
                "userdata/" + getUserDirName());
        if (!userDataDir.exists() || !userDataDir.isDirectory()) {
            userDataDir.mkdirs();
        }
        return userDataDir;
    }

    // 获取用户目录名字，未设置userId时为finapplet
    private static String getUserDirName() {
        // An empty or null user id maps to "finapplet". Otherwise the id is hashed by Md5Util into
        // 32 hex characters, so the raw id never appears in the path.
        if (TextUtils.isEmpty(FinAppDataSource.INSTANCE.getFinAppConfig().getUserId())) {
            return "finapplet";
        } else {
            return Md5Util.md5OfString(FinAppDataSource.INSTANCE.getFinAppConfig().getUserId());
        }
    }

    /**
     * Returns true only if the source directory holds <appId>.js, <appId>_subPackageConfig.json
     * and view.html. Only names are checked, not contents.
     */
    public static boolean hasRequiredFiles(Context context, @NonNull FinAppInfo appInfo, String appId) {
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        // The directory comes from appInfo's own id while the file names use the appId argument.
        // Calling this creates the source directory if it is missing.
        File sourceDir = getSourceDir(context, appInfo.getFinStoreConfig().getStoreName(), appInfo.getFrameworkVersion(), appInfo.getAppId());
        File[] jsCodeFiles = sourceDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return (appId + ".js").equals(name);
            }
        });
        // listFiles returns null on an I/O error or when the path is not a directory, and either
        // that or no match means false.
        if (jsCodeFiles == null || jsCodeFiles.length < 1) {
            return false;
        }

        File[] subPackageConfigs = sourceDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return (appId + "_subPackageConfig.json").equals(name);
            }
        });
        if (subPackageConfigs == null || subPackageConfigs.length < 1) {
            return false;
        }

        File[] htmlFiles = sourceDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return "view.html".equals(name);
            }
        });
        if (htmlFiles == null || htmlFiles.length < 1) {
            return false;
        }
        return true;
    }

    public static File getGlobalTempDir(Context context) {
        // Sits directly under filesDir, outside the finapplet root, and is not scoped by store or
        // app.
        File tempDir = new File(context.getFilesDir(), "temp");
        if (!tempDir.exists() || !tempDir.isDirectory()) {
            tempDir.mkdirs();
        }
        return tempDir;
    }

    public static boolean isFrameworkValid(Context context, @NonNull String storeName, @NonNull String frameworkVersion) {
        File frameworkFile = getFrameworkDir(context, storeName, frameworkVersion);
        // getFrameworkDir has just tried mkdirs, so this is false only when creation failed.
        if (!frameworkFile.exists()) {
            return false;
        }
        File[] formatFiles = frameworkFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                // "css" is accepted whether it is a file or a directory, but "script" must be a
                // directory. Both are needed, so fewer than two matches fails.
                if ("css".equals(name) || ("script".equals(name) && pathname.isDirectory())) {
                    return true;
                }
                return false;
            }
        });
        if (formatFiles == null || formatFiles.length < 2) {
            return false;
        }
        for (File file : formatFiles) {
            final String name = file.getName();
            if ("css".equals(name)) {
                // If "css" is a plain file, listFiles returns null and validation fails.
                File[] cssFiles = file.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return "index.css".equals(name);
                    }
                });
                if (cssFiles == null || cssFiles.length < 1) {
                    return false;
                }
            }
            if ("script".equals(name)) {
                File[] scriptFiles = file.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return ("view.js".equals(name) || "service.js".equals(name));
                    }
                });
                // Both view.js and service.js must be present, so the count must reach 2.
                if (scriptFiles == null || scriptFiles.length < 2) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void clearTempDir(Context context, @NonNull String storeName,
                                    @NonNull String frameworkVersion, String appId) {
        File tempDir = getTempDir(context, storeName, frameworkVersion, appId);
        // Only direct children are listed, and File.delete does not recurse, so non-empty
        // subdirectories remain.
        File[] files = tempDir.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }

        for (File file : files) {
            file.delete();
        }
    }

    public static String getImageLoaderDirPath(Context context) {
        // Path only, not created here.
        return getRootDir(context) +
                "imageloader" + File.separator;
    }

    /**
     * 存放finAppUnZippedInfo信息
     */
    public static void saveUnzippedInfo(@NonNull Context context, @NonNull String storeName, @NonNull String frameworkVersion,
                                        @NonNull String appId, @NonNull FinAppUnzippedInfo unzippedInfo) {
        File appDir = getEnvAppDir(context, storeName, frameworkVersion, appId);
        File infoFile = new File(appDir, "finAppUnZippedInfo.json");
        // writeText replaces any previous contents with the full Gson serialisation.
        FilesKt.writeText(infoFile, CommonKt.getGSon().toJson(unzippedInfo), Charsets.UTF_8);
    }

    public static FinAppUnzippedInfo loadUnzippedInfo(@NonNull Context context, @NonNull String storeName, @NonNull String frameworkVersion,
                                                      @NonNull String appId) {
        File appDir = getEnvAppDir(context, storeName, frameworkVersion, appId);
        File infoFile = new File(appDir, "finAppUnZippedInfo.json");
        // Returns null for a missing file, empty contents or JSON that Gson cannot map. I/O errors
        // from readText are not caught here.
        if (!infoFile.exists()) {
            return null;
        }

        String jsonData = FilesKt.readText(infoFile, Charsets.UTF_8);
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        } else {
            try {
                return CommonKt.getGSon().fromJson(jsonData, FinAppUnzippedInfo.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
