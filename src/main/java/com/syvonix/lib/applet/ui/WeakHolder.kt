/*
 * Takes a weak reference as a constructor parameter; doAsync builds one around its receiver.
 */
package com.syvonix.lib.applet.ui

import java.lang.ref.WeakReference

class WeakHolder<out T>(weakRef: WeakReference<T>)
