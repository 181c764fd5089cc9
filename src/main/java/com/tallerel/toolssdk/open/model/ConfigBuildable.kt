package com.tallerel.toolssdk.open.model

import org.json.JSONException

/**
 * Config that serializes through encoded, which may throw JSONException, and rebuilds through
 * decode.
 */
interface ConfigBuildable {

    @get:Throws(JSONException::class)
    val encoded : String

    fun decode (json: String) : ConfigBuildable?

}
