/*
 * Reads a file's size; when the file does not exist it creates an empty file and returns 0.
 */
package com.syvonix.lib.applet.utils;

import com.syvonix.lib.applet.client.FinAppTrace;

import java.io.File;
import java.io.FileInputStream;

public class FileUtils {

    public static long getFileSize(File file) {
        long size = 0;

        try {
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    size = file.length();
                }
            } else {
                file.createNewFile();
                FinAppTrace.e("获取文件大小", "文件不存在!");
            }
        } catch (Throwable e) {
            // Any failure, checked or unchecked, propagates unchanged without being declared.
            throw sneakyThrow(e);
        }

        return size;
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable escapes as it is.
        throw (T) thrown;
    }
}
