/*
 * Parses the JSON eagerly; construction throws JSONException if PROTOCOL, NAME or HW_VERS is
 * missing.
 */
package com.tallerel.eyelightssdk.open.model

import org.json.JSONObject

data class JSONCommandInfo(val json: String) : JSONObject(json) {
    val protocol: Int = getInt("PROTOCOL")
    val name: String = getString("NAME")
    val firmware: String = getString("HW_VERS")
}
