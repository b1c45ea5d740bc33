/*
 * Closes any number of resources, skipping nulls and a null array.
 */
package com.syvonix.lib.applet.utils;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    public static void closeQuietly(Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    // An IOException is printed and the loop continues, so one failing close does
                    // not leave the rest open.
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
