package com.syvonix.lib.applet.media.encode

/**
 * Takes the input items of an encoder, one at a time, on the encoder's own thread.
 */
interface DataProcessor<D> {
    fun processData(data: D)
}
