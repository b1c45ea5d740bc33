/*
 * Serves as the receiver of doAsync tasks. It is built from a weak reference to the holder, and
 * its internal constructor limits creation to this module.
 */
package com.syvonix.lib.applet.ext.screen

import java.lang.ref.WeakReference

class WeakRefHolder<T> internal constructor(weakRef: WeakReference<T>)
