package com.syvonix.lib.applet.sdk.map

import android.support.v4.app.Fragment

/**
 * A host's own map: it inserts, updates and removes the applet's native maps. A result with an
 * errMsg fails the applet's call.
 */
interface CustomMapEventHandler {

    fun handleInsertMap(params: String): InsertResult?

    fun handleRemoveMap(mapIds: List<String>): Result?

    fun handleUpdateMap(params: String): Result?

    fun handleUpdateMapMarkers(params: String): Result?

    open class Result(val errMsg: String? = null)

    /**
     * The inserted map's fragment, placed by the SDK under the map's id.
     */
    class InsertResult(val mapFragment: Fragment?, errMsg: String? = null) : Result(errMsg)
}
