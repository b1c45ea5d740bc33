package com.syvonix.lib.applet.layout;

/**
 * An element of a LayoutNode's tree (its parent and children); LayoutNode reads no member of it.
 */
public interface LayoutElement {
}
