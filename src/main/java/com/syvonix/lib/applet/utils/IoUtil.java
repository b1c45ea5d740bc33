/*
 * Closes any number of Closeables, skipping null entries, and prints an IOException instead of
 * throwing it.
 */
package com.syvonix.lib.applet.utils;

import java.io.Closeable;
import java.io.IOException;

public class IoUtil {

    /**
     * 安全关闭IO类，可以关闭多个
     *
     * @param closeables Closeable
     */
    public static void closeQuietly(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            // Each close has its own try, so one failing close does not stop the rest from being
            // closed.
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
