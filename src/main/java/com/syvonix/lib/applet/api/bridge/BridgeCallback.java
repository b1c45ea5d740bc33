package com.syvonix.lib.applet.api.bridge;

import com.syvonix.lib.applet.interfaces.IBridge;
import com.syvonix.lib.applet.interfaces.ICallback;

/**
 * The callback of a call that came in through a JS bridge; the API can ask which bridge (and so
 * which web view) made it.
 */
public interface BridgeCallback extends ICallback {

    IBridge getBridge();
}
