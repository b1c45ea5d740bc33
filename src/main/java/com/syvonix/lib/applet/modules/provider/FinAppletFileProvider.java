/*
 * Produces content Uris for local files, first through the FileProvider authority formed from the
 * package name plus ".finapplet.provider". If that authority rejects the file, the config of the
 * current process decides whether FinCustomFileProvider is tried instead.
 */
package com.syvonix.lib.applet.modules.provider;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.main.AppletHolder;
import com.syvonix.lib.applet.utils.ProcessUtils;

import java.io.File;

public class FinAppletFileProvider extends FileProvider {

    public static Uri getFileUri(Context context, File file) {
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".finapplet.provider", file);
        } catch (IllegalArgumentException e) {
            FinAppConfig finAppConfig = null;
            if (ProcessUtils.isAppletProcess(context)) {
                finAppConfig = AppletHolder.AppRuntime.getFinAppConfig();
            } else if (ProcessUtils.isMainProcess(context)) {
                finAppConfig = FinAppClient.INSTANCE.getFinAppConfig();
            }
            // With no config for this process, or no product identification, the original
            // exception is rethrown.
            if (finAppConfig == null || TextUtils.isEmpty(finAppConfig.getProductIdentification())) {
                throw e;
            }
            return FinCustomFileProvider.Companion.getFileUri(context, file);
        }

    }

}
