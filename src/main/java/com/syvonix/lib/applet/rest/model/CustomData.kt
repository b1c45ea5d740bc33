/*
 * Holds an applet's custom data as Gson reads it from JSON; every field is nullable, so a missing
 * key leaves null.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * extConfig stays a raw JsonObject, so its keys are never checked against a typed model.
 */
data class CustomData(
        @SerializedName("detailDescription")
        val detailDescription: String?,
        @SerializedName("sourceFile")
        val sourceFile: List<SourceFile>?,
        @SerializedName("versionDescription")
        val versionDescription: String?,
        @SerializedName("appRuntimeDomain")
        val appRuntimeDomain: AppRuntimeDomain?,
        @SerializedName("menuInfo")
        val menuInfo: MenuInfo?,
        @SerializedName("apiInfo")
        val apiInfo: List<Api>?,
        @SerializedName("extConfig")
        val extConfig: JsonObject?
)
