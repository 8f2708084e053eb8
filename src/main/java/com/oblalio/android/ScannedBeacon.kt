/*
 * Holds one beacon reading (name, signal strength and minor) and turns it into a JSON object
 * string, or null when the name is null.
 */
package com.oblalio.android

import org.json.JSONObject
import java.io.Serializable

data class ScannedBeacon(
    var name: String?,
    var rssi: Int = 0,
    var minor: Int = 0
) : Serializable {
    fun json(): String? {
        return name?.let {
            "{\"name\":${JSONObject.quote(it)}, \"rssi\": $rssi, \"minor\": $minor }"
        }
    }
}
