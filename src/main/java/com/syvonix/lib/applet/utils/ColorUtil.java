/*
 * Parses colour strings into ARGB ints, first expanding three-digit "#rgb" shorthand and falling
 * back to a default on failure. Also darkens a colour toward black by an alpha amount, and
 * classifies a colour by its weighted red, green and blue brightness.
 */
package com.syvonix.lib.applet.utils;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.text.TextUtils;

/**
 * 该类是用于操作ColorUtil的方法。
 */
public class ColorUtil {

    /**
     * 将指定颜色字符串解析成颜色值，当参数格式错误或者不合法，则默认返回0颜色值
     * 适配解析不符合标准的颜色字符串的情况，如：#063格式会被改为#006633
     * @param color 颜色字符串
     * @return 颜色值
     */
    public static int parseColor(String color) {
        return parseColorOrDefault(color, 0);
    }

    /**
     * 将指定颜色字符串解析成颜色值，失败返回默认值
     * 适配解析不符合标准的颜色字符串的情况，如：#063格式会被改为#006633
     * @param color 颜色字符串
     * @return 颜色值
     */
    public static int parseColorOrDefault(String color, int defaultValue) {
        if (TextUtils.isEmpty(color)) {
            return defaultValue;
        }

        char firstChar = color.charAt(0);
        // Only a '#' plus exactly three characters is expanded. Other shapes, such as "#0633", go
        // to Color.parseColor unchanged and end in the default.
        if (firstChar == '#' && color.length() == 4) {
            char c1 = color.charAt(1);
            char c2 = color.charAt(2);
            char c3 = color.charAt(3);
            color = "#" + c1 + c1 + c2 + c2 + c3 + c3;
        }

        // Color.parseColor throws for unknown names or bad hex, and the catch turns that into
        // defaultValue.
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int applyAlpha(@ColorInt int color, int alpha) {
        if (alpha == 0) {
            return color;
        }
        // Each channel is scaled by 1 - alpha/255 and rounded, so a higher alpha gives a darker
        // result. For example, alpha 51 gives a ratio of 0.8, and red 200 becomes (int)(160 + 0.5)
        // = 160. Alpha 255 gives opaque black, and alpha 0 returns the input including its own
        // alpha.
        float ratio = 1 - alpha / 255f;

        // The result is always fully opaque, so the input's alpha byte is discarded whenever alpha
        // is non-zero.
        int a = 0xff000000;
        int r = (int) (((color >> 16) & 0xff) * ratio + 0.5);
        int g = (int) (((color >> 8) & 0xff) * ratio + 0.5);
        int b = (int) ((color & 0xff) * ratio + 0.5);

        return a | r << 16 | g << 8 | b;
    }

    public static boolean isDarkColor(@ColorInt int colorInt) {
        // Weights red, green and blue by 0.299, 0.587 and 0.114, then subtracts the normalised
        // brightness from 1. The method returns true when that value is below 0.5: white gives 0
        // and returns true, black gives 1 and returns false.
        double darkness = 1 - (0.299 * Color.red(colorInt) + 0.587 * Color.green(colorInt)
                + 0.114 * Color.blue(colorInt)) / 255;
        return darkness < 0.5;
    }
}
