/*
 * Renders one tab from a TabItemInfo, using an icon, a label, a badge and a dot inflated from a
 * layout. setItem stores the info and arranges the layout: top tabs hide the icon and use larger
 * text, and tabs with no icon paths hide the icon and give the label wider margins. setSelected
 * picks the normal or selected color and icon, converts CSS-style rgb and rgba strings to hex, and
 * loads the icon asynchronously through ImageLoader and IconLoadCallback. A tab therefore shows
 * its colors and icon image only after setSelected has run.
 */
package com.syvonix.lib.applet.page.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvonix.lib.applet.ext.screen.DimensionKt;
import com.syvonix.lib.applet.model.TabItemInfo;
import com.syvonix.lib.applet.modules.imageloader.ImageLoader;
import com.syvonix.lib.applet.utils.ColorUtil;
import com.syvonix.lib.applet.widget.BadgeView;
import com.syvonix.uniplugins_mopsdk.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TabItemView extends LinearLayout {

    /**
     * Package-private so that IconLoadCallback and SetBitmapRunnable can set the loaded bitmap on
     * it.
     */
    ImageView icon;
    private TabItemInfo info;
    private TextView label;
    private BadgeView badge;
    private View dot;
    /**
     * A prefix joined directly to each icon path, with no separator added.
     */
    private String iconBasePath;
    private boolean top;

    public TabItemView(Context context, String basePath) {
        super(context);
        initViews(context);
        iconBasePath = basePath;
    }

    private void initViews(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        inflate(context, R.layout.fin_applet_tab_item, this);
        icon = findViewById(R.id.item_icon);
        label = findViewById(R.id.item_name);
        badge = findViewById(R.id.item_badge);
        dot = findViewById(R.id.dot);
    }

    private void setTop(boolean top) {
        this.top = top;

        int padding;
        int size;
        // Both branches use the same padding; only the text size and icon visibility differ.
        if (top) {
            padding = getResources().getDimensionPixelSize(R.dimen.tab_bar_padding_s);
            size = getResources().getDimensionPixelSize(R.dimen.tab_bar_text_size_l);
            icon.setVisibility(GONE);
        } else {
            padding = getResources().getDimensionPixelSize(R.dimen.tab_bar_padding_s);
            size = getResources().getDimensionPixelSize(R.dimen.tab_bar_text_size_s);
            icon.setVisibility(VISIBLE);
        }

        setPadding(0, padding, 0, padding);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Turns "rgb(r, g, b)" into "#rrggbb"; for example, "rgb(255, 0, 16)" gives "#ff0010".
     * Anything that does not match the whole pattern yields #f8f8f8. Spaces are allowed after
     * commas and around parentheses, but not before commas.
     */
    private String rgbToHex(String rgb) {
        String result = "#f8f8f8";
        Pattern pattern = Pattern.compile("rgb *\\( *([0-9]+), *([0-9]+), *([0-9]+) *\\)");
        Matcher matcher = pattern.matcher(rgb);
        if (matcher.matches()) {
            result = String.format("#%02x%02x%02x", Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
        }
        return result;
    }

    /**
     * Does the same for "rgba(r, g, b, a)", with an integer alpha appended last: "rgba(255, 0, 0,
     * 128)" gives "#ff000080". A decimal alpha such as 0.5 does not match and falls back to
     * #f8f8f8.
     */
    private String rgbaToHex(String rgb) {
        String result = "#f8f8f8";
        Pattern pattern = Pattern.compile("rgba *\\( *([0-9]+), *([0-9]+), *([0-9]+), *([0-9]+) *\\)");
        Matcher matcher = pattern.matcher(rgb);
        if (matcher.matches()) {
            result = String.format("#%02x%02x%02x%02x", Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)));
        }
        return result;
    }

    public void setItem(boolean top, TabItemInfo info) {
        setTop(top);
        this.info = info;
        label.setText(info.text);
        RelativeLayout.LayoutParams labelLayoutParams = (RelativeLayout.LayoutParams) label.getLayoutParams();
        // The icon is hidden only when both paths are empty. This overrides setTop, so a bottom
        // tab with no paths hides its icon, and a top tab with paths shows its icon again.
        if (TextUtils.isEmpty(info.iconPath) && TextUtils.isEmpty(info.selectedIconPath)) {
            icon.setVisibility(GONE);
            labelLayoutParams.topMargin = DimensionKt.dipToPixel(this, 10);
            labelLayoutParams.bottomMargin = DimensionKt.dipToPixel(this, 10);
        } else {
            icon.setVisibility(VISIBLE);
            labelLayoutParams.topMargin = DimensionKt.dipToPixel(this, 5);
            labelLayoutParams.bottomMargin = DimensionKt.dipToPixel(this, 0);
        }
    }

    public TabItemInfo getInfo() {
        return info;
    }

    public String getPagePath() {
        // Returns an empty string rather than null before setItem runs, so callers always get a
        // non-null string.
        return info != null ? info.pagePath : "";
    }

    public boolean isTop() {
        return top;
    }

    void setBadge(String num) {
        badge.setText(num);
    }

    void setDot(boolean show) {
        dot.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        // The base call runs first so the view's selected state updates even when no info has been
        // set.
        super.setSelected(selected);

        if (info == null) {
            return;
        }

        String textColor;
        String iconPath;
        if (selected) {
            textColor = info.selectedColor;
            iconPath = info.selectedIconPath;
        } else {
            textColor = info.color;
            iconPath = info.iconPath;
        }

        // rgba is checked before rgb, because every rgba string also starts with "rgb".
        if (textColor.startsWith("rgba")) {
            textColor = rgbaToHex(textColor);
        } else if (textColor.startsWith("rgb")) {
            textColor = rgbToHex(textColor);
        }

        // An empty color falls back to #676767.
        if (TextUtils.isEmpty(textColor)) {
            textColor = "#676767";
        }

        label.setTextColor(ColorUtil.parseColor(textColor));
        label.setText(info.text);
        // Hidden icons skip loading. The reserved path fin_applet_default_icon_path uses a bundled
        // drawable. Other paths load from iconBasePath + iconPath, and IconLoadCallback applies
        // the bitmap later through a post to the icon.
        if (icon.getVisibility() == VISIBLE) {
            if ("fin_applet_default_icon_path".equals(iconPath)) {
                icon.setImageResource(R.drawable.fin_applet_tab_bar_item_back_to_home);
            } else {
                String path = iconBasePath + iconPath;
                ImageLoader.Companion.get(getContext()).load(path, new IconLoadCallback(this));
            }
        }
    }

}
