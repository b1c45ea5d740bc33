/*
 * Builds a tab bar as a vertical LinearLayout holding an optional one-pixel border and a
 * horizontal row of TabItemView children, one per TabItemInfo, each given an equal fixed width
 * taken from the screen width. Clicks are reported to the registered TabBarListener with the
 * item's index. The update, badge, dot and selection methods find children of that row by index or
 * page path and refresh them in place. With no tab items the row is never created.
 */
package com.syvonix.lib.applet.page.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.ui.WindowUtils;
import com.syvonix.lib.applet.model.TabItemInfo;
import com.syvonix.lib.applet.utils.ColorUtils;

import java.util.List;

@SuppressLint("ViewConstructor")
public class TabBarView extends LinearLayout {

    /**
     * Created only when there are tab items; updateColors, updateItem, setItemDot and setItemBadge
     * return early while it is null.
     */
    private LinearLayout tabContainer;
    private TabBarListener tabBarListener;
    /**
     * The last tab matched by selectPage; null until a match occurs.
     */
    private TabItemView selectedItemView;

    public TabBarView(Context context, AppConfig appConfig) {
        super(context);

        applyConfig(context, appConfig);
    }

    public TabBarView(Context context, boolean topTabBar, String tabBarBorderStyle, String tabBarBackgroundColor, List<TabItemInfo> tabItems) {
        super(context);

        setupTabs(context, topTabBar, tabBarBorderStyle, tabBarBackgroundColor, tabItems);
    }

    /**
     * A custom tab bar is still built, but it is hidden.
     */
    private void applyConfig(Context context, AppConfig appConfig) {
        setupTabs(
                context,
                appConfig.isTopTabBar(), appConfig.getTabBarBorderStyle(), appConfig.getTabBarBackgroundColor(), appConfig.getTabItemList());

        if (appConfig.isCustomTabBar()) {
            setVisibility(GONE);
        }
    }

    private void setupTabs(Context context, boolean topTabBar, String tabBarBorderStyle, String tabBarBackgroundColor, List<TabItemInfo> tabItems) {

        setOrientation(VERTICAL);

        // Normalises the background: "black" and "white" become hex, while null and any other
        // value not starting with # become #f8f8f8. Values starting with # pass through unchanged.
        if (null != tabBarBackgroundColor) {
            if ("black".equals(tabBarBackgroundColor)) {
                tabBarBackgroundColor = "#000000";
            } else if ("white".equals(tabBarBackgroundColor)) {
                tabBarBackgroundColor = "#ffffff";
            } else if (!tabBarBackgroundColor.startsWith("#")) {
                tabBarBackgroundColor = "#f8f8f8";
            }
        } else {
            tabBarBackgroundColor = "#f8f8f8";
        }

        if (tabItems != null && !tabItems.isEmpty()) {

            // root view background
            this.setBackgroundColor(ColorUtils.parseColor(tabBarBackgroundColor));


            // border
            if (!topTabBar) {
                // The border sits above the row only for a bottom bar; its id lets updateColors
                // find it later.
                View border = new View(context);
                border.setBackgroundColor(ColorUtils.parseColor(tabBarBorderStyle));
                border.setId(R.id.border);
                addView(border, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
            }

            tabContainer = new LinearLayout(context);
            tabContainer.setOrientation(HORIZONTAL);

            int tabCount = tabItems.size();

            // The context must be an Activity. Each tab gets width / count pixels, and half the
            // remainder pads each side. For example, 1080 px with 7 tabs gives 154 px tabs and a
            // remainder of 2, so padding is 1.
            int weightPerTab = WindowUtils.getFloatAppScreenWidth((Activity) context) / tabCount;
            int padding = WindowUtils.getFloatAppScreenWidth((Activity) context) % tabCount / 2;
            tabContainer.setPadding(padding, 0, padding, 0);
            addView(tabContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            for (int i = 0; i < tabCount; i++) {
                // Copied into finals so each click listener reports its own index and item.
                final int itemIndex = i;
                final TabItemInfo tabItem = tabItems.get(i);
                TabItemView tabItemView = new TabItemView(context, "");
                tabItemView.setItem(topTabBar, tabItem);

                tabItemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tabBarListener != null) {
                            tabBarListener.onTabSelected(itemIndex, tabItem);
                        }
                    }
                });

                // width 根据tabItems的数量
                tabContainer.addView(tabItemView, new LayoutParams(weightPerTab, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Null or empty arguments leave the matching setting unchanged. Colors are written into each
     * item's TabItemInfo and reapplied through setItem, keeping the item's top or bottom mode.
     */
    public void updateColors(String color, String selectedColor, String backgroundColor, String borderStyle) {
        if (backgroundColor != null && !backgroundColor.isEmpty()) {
            setBackgroundColor(ColorUtils.parseColor(backgroundColor));
        }

        if (borderStyle != null && !borderStyle.isEmpty()) {
            View border = findViewById(R.id.border);
            // The style passes through AppConfig before parsing. With no border view, as on a top
            // bar, the color is computed but not applied.
            int borderColor = ColorUtils.parseColor(AppConfig.getTabBarBorderStyle(borderStyle));
            if (border != null) {
                border.setBackgroundColor(borderColor);
            }
        }

        if (tabContainer == null) {
            return;
        }

        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            TabItemView tabItemView = (TabItemView) tabContainer.getChildAt(i);
            if (null == tabItemView) {
                continue;
            }

            final TabItemInfo tabItem = tabItemView.getInfo();
            if (tabItem == null) {
                continue;
            }

            if (color != null && !color.isEmpty()) {
                tabItem.color = color;
            }

            if (selectedColor != null && !selectedColor.isEmpty()) {
                tabItem.selectedColor = selectedColor;
            }

            tabItemView.setItem(tabItemView.isTop(), tabItem);
        }
    }

    /**
     * A null text keeps the old text but an empty one clears it, whereas icon paths are replaced
     * only by non-empty values. An index outside the row makes getChildAt return null, and nothing
     * changes.
     */
    public void updateItem(final int index, String text, String iconPath, String selectedIconPath) {
        if (tabContainer == null) {
            return;
        }



        TabItemView tabItemView = (TabItemView) tabContainer.getChildAt(index);
        if (null == tabItemView) {
            return;
        }

        final TabItemInfo tabItem = tabItemView.getInfo();
        if (tabItem == null) {
            return;
        }

        if (text != null) {
            tabItem.text = text;
        }

        if (iconPath != null && !iconPath.isEmpty()) {
            tabItem.iconPath = iconPath;
        }

        if (selectedIconPath != null && !selectedIconPath.isEmpty()) {
            tabItem.selectedIconPath = selectedIconPath;
        }

        tabItemView.setItem(tabItemView.isTop(), tabItem);
    }

    /**
     * As in updateItem, an index outside the row does nothing.
     */
    public void setItemDot(final int index, boolean dot) {
        if (tabContainer == null) {
            return;
        }

        TabItemView tabItemView = (TabItemView) tabContainer.getChildAt(index);
        if (null == tabItemView) {
            return;
        }
        tabItemView.setDot(dot);
    }

    public void setItemBadge(final int index, String novisitedNum) {
        if (tabContainer == null) {
            return;
        }

        TabItemView tabItemView = (TabItemView) tabContainer.getChildAt(index);
        if (null == tabItemView) {
            return;
        }

        tabItemView.setBadge(novisitedNum);
    }

    public void selectPagePath(String pagePath) {
        selectPage(pagePath, -1);
    }

    /**
     * A pageId of -1 matches any position with the page path. After the first match, pageId is set
     * to that index, so later tabs with the same path are deselected and at most one tab ends up
     * selected. If nothing matches, every tab is deselected but selectedItemView keeps its earlier
     * value.
     */
    public void selectPage(String pagePath, int pageId) {
        int count = tabContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            TabItemView tabItemView = (TabItemView) tabContainer.getChildAt(i);
            if (TextUtils.equals(pagePath, tabItemView.getPagePath()) && (pageId == -1 || pageId == i)) {
                tabItemView.setSelected(true);
                pageId = i;

                selectedItemView = tabItemView;
            } else {
                tabItemView.setSelected(false);
            }
        }
    }

    public void setTabBarListener(TabBarListener tabBarListener) {
        this.tabBarListener = tabBarListener;
    }

    /**
     * Repeats the width and padding calculation of setupTabs with the current screen width, and
     * resizes the existing tabs without recreating them.
     */
    public void relayoutTabs(int targetIndex) {
        int tabCount = tabContainer.getChildCount();

        int screenWidth = WindowUtils.getFloatAppScreenWidth((Activity) getContext());
        int weightPerTab = screenWidth / tabCount;
        int padding = screenWidth % tabCount / 2;
        tabContainer.setPadding(padding, 0, padding, 0);

        for (int i = 0; i < tabCount; i++) {
            TabItemView tabItemView = (TabItemView) tabContainer.getChildAt(i);
            ViewGroup.LayoutParams lp = tabItemView.getLayoutParams();

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lp;
            layoutParams.width = weightPerTab;
            tabItemView.setLayoutParams(layoutParams);
        }
    }

    public TabItemView getCurrentTabItemView() {
        return selectedItemView;
    }

    public interface TabBarListener {
        void onTabSelected(int index, TabItemInfo tabItemInfo);
    }
}
