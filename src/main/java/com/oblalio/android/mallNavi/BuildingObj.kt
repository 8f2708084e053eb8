/*
 * Serializable holder for a building name and a string-keyed map of floorplan IDs.
 */
package com.oblalio.android.mallNavi

import java.io.Serializable
import java.util.HashMap

class BuildingObj : Serializable {
    var buildingName : String? = ""
    var mapFloorplanIDs: HashMap<String, String?> = HashMap()
}
