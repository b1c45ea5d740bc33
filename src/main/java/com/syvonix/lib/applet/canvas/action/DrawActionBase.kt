/*
 * Abstract DrawAction base with a type parameter R; it implements none of the interface methods
 * itself.
 */
package com.syvonix.lib.applet.canvas.action

internal abstract class DrawActionBase<R> : DrawAction
