/*
 * Holds an applet's appId and extension list for a version list request, and fills the inherited
 * sign field from them.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.g.e
import com.syvonix.lib.applet.modules.common.gSon

data class GetAppletVersionListReq(
   val appId: String,
   val extList: List<AppletInfoReqExt>
) : BaseReq() {

   override fun generateSign(sdkSecret: String, encryptionType: String) {
      // Passes the fields as key=value strings in alphabetical key order, with extList converted
      // to JSON text, so call this after every signed field is set.
      sign = e.a(
         sdkSecret,
         encryptionType,
         arrayOf(
            "appId=$appId",
            "extList=${gSon.toJson(extList)}",
            "timestamp=$timestamp",
            "uuid=$uuid"
         )
      )
   }
}
