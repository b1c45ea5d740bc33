/*
 * Static colour helpers that parse colour strings with a fallback, darken a colour by an alpha
 * amount, and classify a colour as light or dark by its luma.
 */
package com.syvonix.lib.applet.utils;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.text.TextUtils;

public class ColorUtils {

    public static int parseColor(String colorString) {
        return parseColor(colorString, Color.TRANSPARENT);
    }

    /**
     * Empty or unparseable input returns defaultColor instead of throwing; the one-argument form
     * falls back to transparent.
     */
    public static int parseColor(String colorString, int defaultColor) {
        if (TextUtils.isEmpty(colorString)) {
            return defaultColor;
        }

        // The short form doubles each digit, so "#F7E" becomes "#FF77EE".
        if (colorString.charAt(0) == '#' && colorString.length() == 4) {
            // support #rgb(#F7E) 转为 #rrggbb(#FF77EE)
            char chR = colorString.charAt(1);
            char chG = colorString.charAt(2);
            char chB = colorString.charAt(3);

            try {
                return Color.parseColor("#" + chR + chR + chG + chG + chB + chB);
            } catch (Exception e) {
                return defaultColor;
            }
        }

        try {
            return Color.parseColor(colorString);
        } catch (Exception e) {
            return defaultColor;
        }
    }

    /**
     * 计算前景色与背景色按照alpha混合后的颜色
     */
    public static int applyAlpha(@ColorInt int foreground, int alpha) {
        if (alpha == 0) {
            return foreground;
        }

        // Each channel is scaled by 1 - alpha/255, rounded, and the result is forced opaque. Alpha
        // 51 gives a factor of 0.8, so red 200 becomes 160.
        float factor = 1 - (float) alpha / 255;
        return 0xff000000 | // 忽略背景色（通常黑色）叠加alpha的情况
                ((int) ((Color.red(foreground) * factor) + 0.5) << 16) |
                ((int) ((Color.green(foreground) * factor) + 0.5) << 8) |
                ((int) ((Color.blue(foreground) * factor) + 0.5));
    }

    /**
     * 判断一个颜色是不是接近白色
     */
    public static boolean isLightColor(@ColorInt int color) {
        // A colour counts as light when its weighted luma is above half. Pure green scores 0.587
        // (darkness 0.413, light) and pure red scores 0.299 (darkness 0.701, dark).
        double darkness = 1 - (0.299 * Color.red(color) +
                0.587 * Color.green(color) +
                0.114 * Color.blue(color)) / 255;
        return darkness < 0.5;
    }
}
