// Stand-in for the positioning SDK's building detail: its floor plans and all nodes on them.
package com.calvetra.sdk.qtracker.core.model.location;

import com.calvetra.sdk.qtracker.core.model.location.node.QNode;

import java.io.Serializable;
import java.util.List;

public class QBuildingDetail implements Serializable {
    private final String buildingId;
    private final List<QFloorPlan> floorPlanList;
    private final List<QNode> nodeList;

    public QBuildingDetail(String buildingId, List<QFloorPlan> floorPlanList, List<QNode> nodeList) {
        this.buildingId = buildingId;
        this.floorPlanList = floorPlanList;
        this.nodeList = nodeList;
    }

    public String getBuildingId() {
        return buildingId;
    }

    public List<QFloorPlan> getFloorPlanList() {
        return floorPlanList;
    }

    public List<QNode> getNodeList() {
        return nodeList;
    }
}
