/*
 * Serializable route piece: a list of QNode path nodes for one floorplan ID, plus a byLift flag.
 */
package com.oblalio.android.mallNavi

import com.calvetra.sdk.qtracker.core.model.location.node.QNode

import java.io.Serializable
import java.util.ArrayList

class MallNaviPathListObj : Serializable {

    var byLift: Boolean = false
    var floorplan_id: String? = null
    var alNodes: ArrayList<QNode>? = null
}
