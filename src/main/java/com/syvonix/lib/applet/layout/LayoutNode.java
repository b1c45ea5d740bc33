/*
 * Holds, as mutable package-visible fields, one layout node's children, parent, start and end,
 * position, size and line bounds.
 */
package com.syvonix.lib.applet.layout;

import java.util.ArrayList;
import java.util.List;

public class LayoutNode {
    List<LayoutElement> children = new ArrayList<>();
    LayoutElement parent;
    int[] offsets = null;
    int start = 0;
    int end = 0;
    int x;
    int y;
    int width;
    int height;
    int spanCount = 0;
    int lineStart;
    int lineEnd;
    boolean hasBreak;

}
