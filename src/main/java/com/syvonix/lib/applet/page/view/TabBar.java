/*
 * Builds a tab bar: a one-pixel border line, then a horizontal row with one TabItemView per tab,
 * each getting an equal share of the screen width. A top bar also gets a bottom border. Both
 * constructors run setupTabs, and the AppConfig path also hides the bar when a custom tab bar is
 * configured. After construction, callers restyle or update tabs by index, mark the selected tab
 * by page path and recompute widths on rotation. Clicks arrive through OnTabClickListener. Methods
 * that reach tabs depend on tabContainer, which stays null when no tab items were given.
 */
package com.syvonix.lib.applet.page.view;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.ext.screen.ScreenKt;
import com.syvonix.lib.applet.main.FinAppDataSource;
import com.syvonix.lib.applet.model.TabItemInfo;
import com.syvonix.lib.applet.utils.ColorUtil;
import com.syvonix.uniplugins_mopsdk.R;

import java.util.List;

public class TabBar extends LinearLayout {

    private OnTabClickListener tabListener;
    private LinearLayout tabContainer;
    /**
     * The last tab matched in selectTab. It stays null until a page path matches.
     */
    private TabItemView currentTab;

    public TabBar(Context context, AppConfig config) {
        super(context);
        applyConfig(context, config);
    }

    public TabBar(Context context, boolean isTop, String borderStyle, String backgroundColor, List<TabItemInfo> list, String miniAppSourcePath) {
        super(context);
        setupTabs(context, isTop, borderStyle, backgroundColor, list, miniAppSourcePath);
    }

    private void applyConfig(Context context, AppConfig config) {
        setupTabs(context,
                config.isTopTabBar(),
                config.getTabBarBorderStyle(),
                config.getTabBarBackgroundColor(),
                config.getTabItemList(),
                config.getMiniAppSourcePath(context));

        if (config.isCustomTabBar()) {
            // The views are still built before the bar is hidden, so later calls such as setColors
            // or selectTab act on them.
            TabBar.this.setVisibility(GONE);
        }
    }

    private void setupTabs(Context context, boolean isTop, String tabBarBorderStyle, String tabBarBackgroundColor, List<TabItemInfo> tabItemList, String miniAppSourcePath) {
        setOrientation(VERTICAL);

        // Normalizes the background. "black" and "white" map to hex. Null, or any value not
        // starting with "#" such as "rgb(0,0,0)", falls back to #f8f8f8.
        if (tabBarBackgroundColor != null) {
            if ("black".equals(tabBarBackgroundColor)) {
                tabBarBackgroundColor = "#000000";
            } else if ("white".equals(tabBarBackgroundColor)) {
                tabBarBackgroundColor = "#ffffff";
            } else {
                if (!tabBarBackgroundColor.startsWith("#")) {
                    tabBarBackgroundColor = "#f8f8f8";
                }
            }
        } else {
            tabBarBackgroundColor = "#f8f8f8";
        }

        // With no items, the bar stays an empty vertical LinearLayout with no background set, and
        // tabContainer remains null.
        if (tabItemList == null || tabItemList.isEmpty()) {
            return;
        }

        setBackgroundColor(ColorUtil.parseColor(tabBarBackgroundColor));

        View border = new View(context);
        border.setBackgroundColor(ColorUtil.parseColor(tabBarBorderStyle));
        // The id lets setColors find this border again through findViewById.
        border.setId(R.id.border);
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        addView(border, params);

        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(HORIZONTAL);
        final int tabCount = tabItemList.size();
        int screenWidth = ScreenKt.getFloatScreenWidth(context);
        // Integer division leaves a remainder, which is split into side padding to center the
        // tabs. For example, a width of 1080 with 7 tabs gives tabs of 154 px, and 1080 % 7 = 2
        // leaves 1 px of padding on each side.
        int padding = (screenWidth % tabCount) / 2;
        int width = screenWidth / tabCount;
        tabContainer.setPadding(padding, 0, padding, 0);
        LinearLayout.LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(tabContainer, contentParams);
        for (int i = 0; i < tabCount; i++) {
            final TabItemInfo tabInfo = tabItemList.get(i);
            TabItemView itemView = new TabItemView(context, miniAppSourcePath);
            itemView.setItem(isTop, tabInfo);
            // Copied into a final local so the click listener captures this tab's index rather
            // than the loop variable.
            final int tabIndex = i;
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabItemView pressTabView = (TabItemView) v;
                    String pagePath = pressTabView.getPagePath();
                    if (tabListener != null)
                        tabListener.onTabClick(tabIndex, tabInfo); //  调用tabBar监听
                }
            });

            tabContainer.addView(itemView, new LayoutParams(width, LayoutParams.MATCH_PARENT));
        }

        // A top bar gets a second one-pixel line below the tabs, in the same border color.
        if (isTop) {
            View bottomBorder = new View(context);
            bottomBorder.setBackgroundColor(ColorUtil.parseColor(tabBarBorderStyle));
            addView(bottomBorder, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        }
    }

    /**
     * A null or empty argument leaves that part unchanged. Text colors are written into each tab's
     * TabItemInfo, and setItem reapplies that info while keeping the tab's top or bottom layout.
     * setItem sets no colors itself, so the new colors appear when setSelected next runs on each
     * tab.
     */
    public void setColors(String color, String selectedColor, String bgColor, String borderStyle) {
        if (bgColor != null && !bgColor.isEmpty()) {
            setBackgroundColor(ColorUtil.parseColor(bgColor));
        }

        View border = findViewById(R.id.border);
        if (borderStyle != null && !borderStyle.isEmpty() && border != null) {
            border.setBackgroundColor(ColorUtil.parseColor(borderStyle));
        }

        if (tabContainer == null) {
            return;
        }

        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            TabItemView itemView = (TabItemView) tabContainer.getChildAt(i);
            if (itemView == null) {
                continue;
            }

            TabItemInfo itemInfo = itemView.getInfo();
            if (itemInfo == null) {
                continue;
            }

            if (color != null && !color.isEmpty()) {
                itemInfo.color = color;
            }

            if (selectedColor != null && !selectedColor.isEmpty()) {
                itemInfo.selectedColor = selectedColor;
            }

            itemView.setItem(itemView.isTop(), itemInfo);
        }
    }

    /**
     * Updates one tab by its position in the row. A null text keeps the old label, but an empty
     * text clears it, and empty icon paths are ignored. An out-of-range index returns without
     * change, because getChildAt returns null for it.
     */
    public void setItemInfo(int index, String text, String iconPath, String selectedIconPath) {
        if (tabContainer == null) {
            return;
        }

        TabItemView itemView = (TabItemView) tabContainer.getChildAt(index);
        if (itemView == null) {
            return;
        }

        TabItemInfo itemInfo = itemView.getInfo();
        if (itemInfo == null) {
            return;
        }

        if (text != null) {
            itemInfo.text = text;
        }

        if (iconPath != null && !iconPath.isEmpty()) {
            itemInfo.iconPath = iconPath;
        }

        if (selectedIconPath != null && !selectedIconPath.isEmpty()) {
            itemInfo.selectedIconPath = selectedIconPath;
        }

        // setItem recomputes icon visibility and label margins from the updated paths. The icon
        // image itself reloads on the next setSelected call.
        itemView.setItem(itemView.isTop(), itemInfo);
    }

    public void setTabDot(int index, boolean visible) {
        if (tabContainer == null) {
            return;
        }

        // As in setTabBadge, an index past the last tab gives null and the call does nothing.
        TabItemView itemView = (TabItemView) tabContainer.getChildAt(index);
        if (itemView == null) {
            return;
        }
        itemView.setDot(visible);
    }

    public void setTabBadge(int index, String num) {
        if (tabContainer == null) {
            return;
        }

        TabItemView itemView = (TabItemView) tabContainer.getChildAt(index);
        if (itemView == null) {
            return;
        }

        itemView.setBadge(num);
    }

    /**
     * Selects every tab whose page path equals pagePath and deselects the rest. With duplicate
     * paths, all matches are selected and currentTab ends at the last one. TextUtils.equals treats
     * two nulls as equal.
     */
    public void selectTab(String pagePath) {
        int childCount = tabContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TabItemView itemView = (TabItemView) tabContainer.getChildAt(i);
            if (TextUtils.equals(pagePath, itemView.getPagePath())) {
                itemView.setSelected(true);
                currentTab = itemView;
            } else {
                itemView.setSelected(false);
            }
        }
    }

    public interface OnTabClickListener {
        void onTabClick(int viewIndexOnTab, TabItemInfo tabInfo);
    }

    public void setTabBarListener(OnTabClickListener listener) {
        this.tabListener = listener;
    }

    /**
     * Recomputes the per-tab width with the same remainder-as-padding rule as setupTabs. Outside
     * float mode, landscape adds the status bar height to the float screen width.
     */
    public void resizeTabs(int orientation) {
        int childCount = tabContainer.getChildCount();
        int screenWidth = FinAppDataSource.INSTANCE
                .getFinAppConfig()
                .isFloatModel() ? ScreenKt.getFloatScreenWidth(getContext())
                : (orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ScreenKt.getFloatScreenWidth(getContext()) + ScreenKt.getStatusBarHeightInPixel(getContext())
                : ScreenKt.getFloatScreenWidth(getContext())
        );
        int padding = (screenWidth % childCount) / 2;
        int width = screenWidth / childCount;
        tabContainer.setPadding(padding, 0, padding, 0);
        for (int i = 0; i < childCount; i++) {
            final TabItemView itemView = (TabItemView) tabContainer.getChildAt(i);
            // Changes each tab's existing params in place. The new widths apply on the row's next
            // layout.
            LayoutParams params = (LayoutParams) itemView.getLayoutParams();
            params.width = width;
        }
    }

    public TabItemView getCurrentTabItemView() {
        return currentTab;
    }


}
