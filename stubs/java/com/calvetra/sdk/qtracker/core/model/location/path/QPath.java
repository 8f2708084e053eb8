// Stand-in for the positioning SDK's path: one hop from a source node to a destination node.
package com.calvetra.sdk.qtracker.core.model.location.path;

import com.calvetra.sdk.qtracker.core.model.location.node.QNode;

import java.io.Serializable;

public class QPath implements Serializable {
    private final String id;
    private QNode sourceNode;
    private QNode destinationNode;
    private QPathType type;

    public QPath(String id) {
        this.id = id;
    }

    public QPath(String id, QNode sourceNode, QNode destinationNode, QPathType type) {
        this.id = id;
        this.sourceNode = sourceNode;
        this.destinationNode = destinationNode;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public QNode getSourceNode() {
        return sourceNode;
    }

    public void setSourceNode(QNode sourceNode) {
        this.sourceNode = sourceNode;
    }

    public QNode getDestinationNode() {
        return destinationNode;
    }

    public QPathType getType() {
        return type;
    }
}
