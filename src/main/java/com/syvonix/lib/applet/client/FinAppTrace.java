/*
 * Wraps android.util.Log with static d, w and e methods that write only while debug mode is on.
 * Every call checks isLogEnable at that moment, which uses the debug flag of the applet container
 * on top of the applet process and otherwise falls back to the client-wide flag. The exception
 * overloads first turn the throwable and its cause chain into one block of text and then log it at
 * error level.
 */
package com.syvonix.lib.applet.client;

import android.app.Activity;
import android.util.Log;

import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.FinAppletContainer;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FinAppTrace {

    private static final String TAG = "FinAppTrace";

    private FinAppTrace() {
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (isLogEnable()) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable throwable) {
        if (isLogEnable()) {
            Log.d(tag, msg, throwable);
        }
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (isLogEnable()) {
            Log.w(tag, msg);
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (isLogEnable()) {
            Log.e(tag, msg);
        }
    }

    public static void e(Exception e) {
        e(TAG, e);
    }

    public static void e(String tag, Exception e) {
        e(tag, getAllStackInformation(e));
    }

    /**
     * Prints e's trace, then follows getCause until it reaches null, printing each cause's trace
     * into the same buffer. Closing the PrintWriter flushes it into the StringWriter before the
     * text is read. If anything throws, the error is logged through e(String), which does not call
     * back into this method, and fixed text is returned instead.
     */
    private static String getAllStackInformation(Throwable e) {
        try {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            Throwable cause = e.getCause();
            while (cause != null) {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
            printWriter.close();
            return stringWriter.toString();
        } catch (Throwable err) {
            FinAppTrace.e("class FinAppTrace.java - method getAllStackInformation(Throwable) catch error " + err);
            return "unknown: get stack information error";
        }
    }

    /**
     * When the top applet activity is FinAppHomeActivity, only its container's config decides, and
     * a missing container or config turns logging off without falling back. Any other activity, or
     * null, which fails instanceof, uses FinAppClient's debug flag.
     */
    public static boolean isLogEnable() {
        Activity topActivity = FinAppProcessClient.INSTANCE.getAppletProcessActivity();
        if (topActivity instanceof FinAppHomeActivity) {
            FinAppletContainer finAppletContainer = ((FinAppHomeActivity) topActivity).finAppletContainer;
            if (finAppletContainer == null) {
                return false;
            } else {
                FinAppConfig finAppConfig = finAppletContainer.mFinAppConfig;
                if (finAppConfig != null) {
                    return finAppConfig.isDebugMode();
                }
                return false;
            }
        }
        return FinAppClient.INSTANCE.isDebugMode();
    }
}
