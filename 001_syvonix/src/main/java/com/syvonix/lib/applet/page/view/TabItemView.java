/*
 * A single tab bar entry that shows one TabItemInfo as either a top-bar tab or a bottom-bar tab.
 * The constructor inflates the layout and keeps its child views. bind then stores the info,
 * decides whether the icon and title show, anchors the badge and red dot, and sets padding and
 * text size before calling setSelected. setSelected does nothing until bind has set info. After
 * that it works out the title color, draws the top-bar indicator and starts loading the icon
 * through ImageLoader with an IconLoadCallback.
 */
package com.syvonix.lib.applet.page.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.main.AppletHolder;
import com.syvonix.lib.applet.model.TabItemInfo;
import com.syvonix.lib.applet.modules.imageloader.ImageLoader;
import com.syvonix.lib.applet.utils.Base64Utils;
import com.syvonix.lib.applet.utils.ColorUtils;
import com.syvonix.lib.applet.widget.BadgeView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TabItemView extends FrameLayout {

    private View redDotView;
    ImageView icon;
    private TextView titleView;
    private BadgeView badgeView;
    private View indicatorView;

    private TabItemInfo info;
    private boolean topBar;

    public TabItemView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.fin_applet_tab_item, this);
        icon = findViewById(R.id.icon);
        titleView = findViewById(R.id.name);
        badgeView = findViewById(R.id.badge);
        redDotView = findViewById(R.id.redDot);
        indicatorView = findViewById(R.id.indicator);
    }

    /**
     * Turns strings like "rgb(66, 133, 244)" into "#4285f4"; each number must sit directly before
     * its comma, with spaces allowed only after it, and any mismatch returns "", which setSelected
     * then replaces with a default color.
     */
    private String rgbToHex(String rgb) {
        String reg = "rgb *\\( *([0-9]+), *([0-9]+), *([0-9]+) *\\)";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(rgb);
        if (matcher.matches()) {
            return String.format("#%02x%02x%02x",
                    Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3)));
        } else {
            return "";
        }
    }

    /**
     * Works like rgbToHex but adds a fourth integer last, so "rgba(0, 0, 0, 255)" gives
     * "#000000ff"; a decimal alpha such as 0.5 does not match and yields "".
     */
    private String rgbaToHex(String rgba) {
        String reg = "rgba *\\( *([0-9]+), *([0-9]+), *([0-9]+), *([0-9]+) *\\)";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(rgba);
        if (matcher.matches()) {
            return String.format("#%02x%02x%02x%02x",
                    Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3)),
                    Integer.parseInt(matcher.group(4)));
        } else {
            return "";
        }
    }

    /**
     * The top bar never shows an icon but always shows the title, while the bottom bar shows the
     * icon only when iconPath is non-empty and the title only when text is non-empty.
     */
    public void bind(boolean topBar, TabItemInfo info) {
        this.topBar = topBar;
        this.info = info;
        icon.setVisibility(topBar || TextUtils.isEmpty(this.info.iconPath) ? GONE : VISIBLE);
        titleView.setVisibility(!topBar && TextUtils.isEmpty(this.info.text) ?
                GONE : VISIBLE);
        RelativeLayout.LayoutParams badgeLp = (RelativeLayout.LayoutParams) badgeView.getLayoutParams();
        RelativeLayout.LayoutParams redLp = (RelativeLayout.LayoutParams) redDotView.getLayoutParams();
        // addRule replaces any earlier END_OF anchor, so binding again moves the badge and dot
        // between the icon and the name.
        if (icon.getVisibility() == GONE) {
            badgeLp.addRule(RelativeLayout.END_OF, R.id.name);
            redLp.addRule(RelativeLayout.END_OF, R.id.name);
        } else {
            badgeLp.addRule(RelativeLayout.END_OF, R.id.icon);
            redLp.addRule(RelativeLayout.END_OF, R.id.icon);
        }

        badgeView.setLayoutParams(badgeLp);
        redDotView.setLayoutParams(redLp);

        // A bottom tab with only a title gets the large padding and text, one with only an icon
        // gets medium padding with small text, and one showing both, or neither, gets the small
        // sizes.
        int padding;
        int textSize;
        if (topBar) {
            padding = R.dimen.top_tab_bar_padding_top_bottom;
            textSize = R.dimen.top_tab_bar_text_size;
        } else if (icon.getVisibility() == GONE && titleView.getVisibility() == VISIBLE) {
            padding = R.dimen.bottom_tab_bar_padding_top_bottom_large;
            textSize = R.dimen.bottom_tab_bar_text_size_large;
        } else if (icon.getVisibility() == VISIBLE && titleView.getVisibility() == GONE) {
            padding = R.dimen.bottom_tab_bar_padding_top_bottom_medium;
            textSize = R.dimen.bottom_tab_bar_text_size_small;
        } else {
            padding = R.dimen.bottom_tab_bar_padding_top_bottom_small;
            textSize = R.dimen.bottom_tab_bar_text_size_small;
        }
        int p = getResources().getDimensionPixelSize(padding);
        // Top tabs pad the title and push the badge and dot down by the same amount; bottom tabs
        // pad the whole item instead.
        if (topBar) {
            badgeLp.topMargin = p;
            redLp.topMargin = p;
            titleView.setPadding(titleView.getPaddingLeft(), p, titleView.getPaddingRight(), p);
        } else {
            setPadding(0, p, 0, p);
        }
        float dimension = getResources().getDimension(textSize);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension);

        // Without a selected icon, the selected state reuses the normal icon; setSelected resolves
        // this on each call.
        // Reapplies the current selection so colors, text and icon reflect the newly bound info.
        setSelected(isSelected());
    }

    public TabItemInfo getInfo() {
        return info;
    }

    /**
     * Returns "" until bind has supplied info.
     */
    public String getPagePath() {
        return info != null ? info.pagePath : "";
    }

    public boolean isTopBar() {
        return topBar;
    }

    /**
     * A null text hides the badge; in every case the red dot is hidden, so the badge and dot never
     * show together.
     */
    void setBadge(String text) {
        if (text == null) {
            badgeView.setVisibility(GONE);
        } else {
            badgeView.setVisibility(VISIBLE);
            badgeView.setText(text);
        }
        redDotView.setVisibility(GONE);
    }

    /**
     * Hiding the badge here keeps the dot and badge exclusive, as setBadge does.
     */
    void setDot(boolean showDot) {
        if (showDot) {
            redDotView.setVisibility(VISIBLE);
        } else {
            redDotView.setVisibility(GONE);
        }
        badgeView.setVisibility(GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Before bind there is nothing to draw, but the base selection state has still been
        // updated.
        if (info == null) {
            return;
        }
        String textColorString;
        String url;
        if (selected) {
            textColorString = info.selectedColor;
            url = TextUtils.isEmpty(info.selectedIconPath) ? info.iconPath : info.selectedIconPath;
        } else {
            textColorString = info.color;
            url = info.iconPath;
        }

        // The rgba check has to come first because every "rgba" string also starts with "rgb".
        if (textColorString.startsWith("rgba")) {
            textColorString = rgbaToHex(textColorString);
        } else if (textColorString.startsWith("rgb")) {
            textColorString = rgbToHex(textColorString);
        }
        // An empty value covers both an empty configured color and an rgb or rgba string that
        // failed to parse.
        if (TextUtils.isEmpty(textColorString)) {
            if (selected) {
                textColorString = "#4285F4";
            } else {
                textColorString = "#5C6169";
            }
        }
        int textColor = ColorUtils.parseColor(textColorString);
        titleView.setTextColor(textColor);
        titleView.setText(info.text);

        // Only top-bar tabs use the indicator, which takes the same color as the selected title.
        if (topBar) {
            if (selected) {
                indicatorView.setBackgroundColor(textColor);
                indicatorView.setVisibility(VISIBLE);
            } else {
                indicatorView.setVisibility(GONE);
            }
        }

        // Visibility was set by bind, so a hidden icon skips loading altogether.
        if (icon.getVisibility() == VISIBLE) {
            // Returning here leaves the title and indicator already updated.
            if (url == null) {
                return;
            }

            // This path value maps to a bundled back-to-home drawable instead of a load.
            if ("fin_applet_default_icon_path".equals(url)) {
                icon.setImageResource(R.drawable.fin_applet_tab_bar_item_back_to_home);
            } else {

                // Anything that is neither a network URL nor a base64 image is treated as a path
                // and resolved by the runtime's file manager.
                if (!URLUtil.isNetworkUrl(url) && !Base64Utils.isBase64Image(url)) {
                    url = AppletHolder.AppRuntime.getFileManager().getLocalFileAbsolutePath(getContext(), url);
                }
                // Every selection change starts a new load with a fresh callback, and a failed
                // load leaves the current image as it is.
                ImageLoader.Companion.get(getContext()).load(url, new IconLoadCallback(this));
            }
        }
    }
}
