package com.syvonix.lib.applet.b.a.a.layout;

/**
 * An element of a LayoutNode's tree (its parent and children); LayoutNode reads no member of it.
 */
public interface LayoutElement {
}
