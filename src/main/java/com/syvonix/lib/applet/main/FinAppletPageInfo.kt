package com.syvonix.lib.applet.main

/**
 * The page stack under the name the first container used.
 */
typealias FinAppletPageInfo = PageManager
