package com.syvonix.lib.applet.media.video.cast

/**
 * Implemented by a cast library (loaded by name in DLNACastHandlerHelper, with a public no-arg
 * constructor) to hand out its cast handler.
 */
abstract class AbsFinDLNACastHandlerFactory {
    abstract fun createCastService(): DLNACastHandler?
}
