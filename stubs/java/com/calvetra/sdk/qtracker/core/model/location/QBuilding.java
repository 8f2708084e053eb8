// Stand-in for the positioning SDK's building model.
package com.calvetra.sdk.qtracker.core.model.location;

import java.io.Serializable;
import java.util.Map;

public class QBuilding implements Serializable {
    private final String id;
    private final String name;
    private final Map<String, String> info;

    public QBuilding(String id, String name, Map<String, String> info) {
        this.id = id;
        this.name = name;
        this.info = info;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getInfo() {
        return info;
    }
}
