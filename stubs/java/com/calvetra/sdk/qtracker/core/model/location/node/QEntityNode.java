// Stand-in for the positioning SDK's entity node: a node that carries a place (poi).
package com.calvetra.sdk.qtracker.core.model.location.node;

public class QEntityNode extends QNode {
    private final QPoi poi;

    public QEntityNode(String id, int nodeNumber, boolean enabled, String floorPlanId, float x, float y, QPoi poi) {
        super(id, nodeNumber, 2, enabled, floorPlanId, x, y);
        this.poi = poi;
    }

    public QPoi getPoi() {
        return poi;
    }
}
