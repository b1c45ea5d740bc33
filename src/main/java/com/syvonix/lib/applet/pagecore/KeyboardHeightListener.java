/*
 * Receives a keyboard height and an orientation whenever a height provider detects a change.
 */
package com.syvonix.lib.applet.pagecore;

/**
 * 软键盘状态监听接口
 */
public interface KeyboardHeightListener {
    void onKeyboardHeightChanged(int height, int orientation);
}
