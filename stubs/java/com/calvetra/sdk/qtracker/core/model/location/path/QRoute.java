// Stand-in for the positioning SDK's route: the paths from the start node to the end node, in order.
package com.calvetra.sdk.qtracker.core.model.location.path;

import java.io.Serializable;
import java.util.List;

public class QRoute implements Serializable {
    private final List<QPath> paths;

    public QRoute(List<QPath> paths) {
        this.paths = paths;
    }

    public List<QPath> getPaths() {
        return paths;
    }
}
