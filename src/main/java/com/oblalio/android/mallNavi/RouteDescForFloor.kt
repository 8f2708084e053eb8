/*
 * Serializable per-floor route description: floor name and images, current and target building,
 * shop name, floorplan ID, and lift and carpark flags.
 */
package com.oblalio.android.mallNavi

import java.io.Serializable

class RouteDescForFloor : Serializable {

    var currentFloorName: String? = null
    var floorBlackWhiteImage: String? = null
    var floorImage: String? = null
    var currentBuilding: String? = null
    var toWhichBuilding: String? = null
    var shopName: String? = null
    var floorplanID: String? = null
    var isLift: Boolean = false
    var isCarpark: Boolean = false
}
