/*
 * Returns a file's length in bytes. If the file does not exist, it creates it empty, logs a trace
 * and returns 0. @SneakyThrows lets IOExceptions from opening or creating the file escape without
 * being declared.
 */
package com.syvonix.lib.applet.utils;

import com.syvonix.lib.applet.client.FinAppTrace;

import java.io.File;
import java.io.FileInputStream;

import lombok.SneakyThrows;

public class FileUtil {

    /**
     * 获取指定文件大小
     *
     * @param file File
     * @return long
     */
    @SneakyThrows
    public static long getFileSize(File file) {
        long size = 0;
        if (file.exists()) {
            // The stream is opened and closed without being read; an existing file that cannot be
            // opened throws here instead of reporting its length.
            try (FileInputStream fis = new FileInputStream(file)) {
                size = file.length();
            }
        } else {
            file.createNewFile();
            FinAppTrace.e("获取文件大小", "文件不存在!");
        }
        return size;
    }
}
