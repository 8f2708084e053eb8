// Stand-in for the positioning SDK's node model: a point in pixels of its floor image.
package com.calvetra.sdk.qtracker.core.model.location.node;

import java.io.Serializable;

public class QNode implements Serializable {
    private final String id;
    private final int nodeNumber;
    private final int nodeType;
    private final boolean enabled;
    private final String floorPlanId;
    private final float x;
    private final float y;

    public QNode(String id, int nodeNumber, int nodeType, boolean enabled, String floorPlanId, float x, float y) {
        this.id = id;
        this.nodeNumber = nodeNumber;
        this.nodeType = nodeType;
        this.enabled = enabled;
        this.floorPlanId = floorPlanId;
        this.x = x;
        this.y = y;
    }

    public String getId() {
        return id;
    }

    public int getNodeNumber() {
        return nodeNumber;
    }

    /** 1 for a way point, 2 for an entity node (a place). */
    public int getNodeType() {
        return nodeType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getFloorPlanId() {
        return floorPlanId;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
