// Stand-in for the positioning SDK's place (poi) of an entity node: uuid, category and info map.
package com.calvetra.sdk.qtracker.core.model.location.node;

import java.io.Serializable;
import java.util.Map;

public class QPoi implements Serializable {
    private final String id;
    private final String uuid;
    private final Category category;
    private final Map<String, String> info;

    public QPoi(String id, String uuid, String categoryName, Map<String, String> info) {
        this.id = id;
        this.uuid = uuid;
        this.category = new Category(categoryName);
        this.info = info;
    }

    public String getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public Category getCategory() {
        return category;
    }

    public Map<String, String> getInfo() {
        return info;
    }

    public static class Category implements Serializable {
        private final String name;

        public Category(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
