// Stand-in for the positioning SDK's floor plan model (its image ids and info map).
package com.calvetra.sdk.qtracker.core.model.location;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class QFloorPlan implements Serializable {
    private final String id;
    private final String name;
    private final String imageId;
    private final List<String> imageIds;
    private final Map<String, String> info;

    public QFloorPlan(String id, String name, String imageId, List<String> imageIds, Map<String, String> info) {
        this.id = id;
        this.name = name;
        this.imageId = imageId;
        this.imageIds = imageIds;
        this.info = info;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The colour floor image. */
    public String getImageId() {
        return imageId;
    }

    /** The floor's images: the colour image first, then its walls mask. */
    public List<String> getImageIds() {
        return imageIds;
    }

    public Map<String, String> getInfo() {
        return info;
    }
}
