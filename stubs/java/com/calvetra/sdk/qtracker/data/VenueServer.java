// Stand-in for the positioning SDK's server side: the made-up venue of qtracker-venue.json (class path),
// its floor images drawn as plain shapes, and shortest routes over its paths.
package com.calvetra.sdk.qtracker.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.calvetra.sdk.qtracker.core.model.location.QBuilding;
import com.calvetra.sdk.qtracker.core.model.location.QBuildingDetail;
import com.calvetra.sdk.qtracker.core.model.location.QFloorPlan;
import com.calvetra.sdk.qtracker.core.model.location.node.QEntityNode;
import com.calvetra.sdk.qtracker.core.model.location.node.QNode;
import com.calvetra.sdk.qtracker.core.model.location.node.QPoi;
import com.calvetra.sdk.qtracker.core.model.location.path.QPath;
import com.calvetra.sdk.qtracker.core.model.location.path.QPathType;
import com.calvetra.sdk.qtracker.core.model.location.path.QRoute;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

final class VenueServer {
    static final String VENUE_FILE = "qtracker-venue.json";
    /** Cost of a hop between two floor plans (lift, escalator, footbridge). */
    private static final double FLOOR_CHANGE_COST = 100;

    private static VenueServer sInstance;

    private final JSONObject mProject;
    private final JSONObject mLayouts;
    private final JSONObject mImages;
    private final List<QBuilding> mBuildings = new ArrayList<>();
    private final Map<String, QBuildingDetail> mDetails = new HashMap<>();
    private final Map<Integer, QNode> mNodes = new HashMap<>();
    private final Map<Integer, List<QPath>> mEdges = new HashMap<>();

    static synchronized VenueServer get() {
        if (sInstance == null) {
            sInstance = new VenueServer(readVenue());
        }
        return sInstance;
    }

    private static JSONObject readVenue() {
        InputStream in = VenueServer.class.getClassLoader().getResourceAsStream(VENUE_FILE);
        if (in == null) {
            throw new IllegalStateException(VENUE_FILE + " is not on the class path");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + VENUE_FILE, e);
        }
    }

    private VenueServer(JSONObject venue) {
        try {
            mProject = venue.getJSONObject("project");
            mLayouts = venue.getJSONObject("layouts");
            mImages = venue.getJSONObject("images");

            Map<String, String> planBuilding = new HashMap<>();
            Map<String, List<QFloorPlan>> plansByBuilding = new LinkedHashMap<>();
            JSONArray buildings = venue.getJSONArray("buildings");
            for (int i = 0; i < buildings.length(); i++) {
                JSONObject b = buildings.getJSONObject(i);
                String buildingId = b.getString("id");
                mBuildings.add(new QBuilding(buildingId, b.getString("name"), strings(b.getJSONObject("info"))));
                List<QFloorPlan> plans = new ArrayList<>();
                JSONArray floorPlans = b.getJSONArray("floorPlans");
                for (int k = 0; k < floorPlans.length(); k++) {
                    JSONObject f = floorPlans.getJSONObject(k);
                    List<String> imageIds = new ArrayList<>();
                    JSONArray ids = f.getJSONArray("imageIds");
                    for (int m = 0; m < ids.length(); m++) {
                        imageIds.add(ids.getString(m));
                    }
                    plans.add(new QFloorPlan(f.getString("id"), f.getString("name"), f.getString("imageId"), imageIds,
                            strings(f.getJSONObject("info"))));
                    planBuilding.put(f.getString("id"), buildingId);
                }
                plansByBuilding.put(buildingId, plans);
            }

            Map<String, List<QNode>> nodesByBuilding = new HashMap<>();
            JSONArray nodes = venue.getJSONArray("nodes");
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject n = nodes.getJSONObject(i);
                int number = n.getInt("nodeNumber");
                String floorPlanId = n.getString("floorPlanId");
                float x = (float) n.getDouble("x");
                float y = (float) n.getDouble("y");
                boolean enabled = n.optBoolean("enabled", true);
                QNode node;
                if (n.has("poi")) {
                    JSONObject p = n.getJSONObject("poi");
                    QPoi poi = new QPoi("poi-" + number, p.getString("uuid"), p.getString("category"), strings(p.getJSONObject("info")));
                    node = new QEntityNode("node-" + number, number, enabled, floorPlanId, x, y, poi);
                } else {
                    node = new QNode("node-" + number, number, 1, enabled, floorPlanId, x, y);
                }
                if (mNodes.put(number, node) != null) {
                    throw new IllegalStateException("node number " + number + " is used twice");
                }
                String buildingId = planBuilding.get(floorPlanId);
                if (buildingId == null) {
                    throw new IllegalStateException("node " + number + " is on no known floor plan");
                }
                List<QNode> list = nodesByBuilding.get(buildingId);
                if (list == null) {
                    list = new ArrayList<>();
                    nodesByBuilding.put(buildingId, list);
                }
                list.add(node);
            }
            for (Map.Entry<String, List<QFloorPlan>> e : plansByBuilding.entrySet()) {
                List<QNode> list = nodesByBuilding.get(e.getKey());
                mDetails.put(e.getKey(), new QBuildingDetail(e.getKey(), e.getValue(),
                        list == null ? new ArrayList<QNode>() : list));
            }

            JSONArray paths = venue.getJSONArray("paths");
            for (int i = 0; i < paths.length(); i++) {
                JSONObject p = paths.getJSONObject(i);
                QNode from = mNodes.get(p.getInt("from"));
                QNode to = mNodes.get(p.getInt("to"));
                if (from == null || to == null) {
                    throw new IllegalStateException("path " + i + " joins an unknown node");
                }
                QPathType type = QPathType.valueOf(p.optString("type", "WALK"));
                String id = "path-" + i;
                addEdge(new QPath(id, from, to, type));
                if (!p.optBoolean("oneWay", false)) {
                    addEdge(new QPath(id + "-back", to, from, type));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad " + VENUE_FILE, e);
        }
    }

    private void addEdge(QPath path) {
        int source = path.getSourceNode().getNodeNumber();
        List<QPath> list = mEdges.get(source);
        if (list == null) {
            list = new ArrayList<>();
            mEdges.put(source, list);
        }
        list.add(path);
    }

    private static Map<String, String> strings(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }

    String appId() {
        return mProject.optString("appId");
    }

    String appSecret() {
        return mProject.optString("appSecret");
    }

    String tenantId() {
        return mProject.optString("tenantId");
    }

    String projectName() {
        return mProject.optString("name");
    }

    List<QBuilding> buildings() {
        return new ArrayList<>(mBuildings);
    }

    QBuildingDetail buildingDetail(String buildingId) {
        return mDetails.get(buildingId);
    }

    /**
     * Dijkstra over the paths: a hop on one floor plan costs the distance between its nodes, a hop
     * between floor plans a fixed cost. Returns null when either node is unknown or the end cannot
     * be reached.
     */
    QRoute shortestRoute(int from, int to) {
        if (!mNodes.containsKey(from) || !mNodes.containsKey(to)) {
            return null;
        }
        final Map<Integer, Double> dist = new HashMap<>();
        Map<Integer, QPath> via = new HashMap<>();
        PriorityQueue<double[]> queue = new PriorityQueue<>(16, (a, b) -> Double.compare(a[0], b[0]));
        dist.put(from, 0.0);
        queue.add(new double[]{0, from});
        while (!queue.isEmpty()) {
            double[] head = queue.poll();
            int current = (int) head[1];
            if (head[0] > dist.get(current)) {
                continue;
            }
            if (current == to) {
                break;
            }
            List<QPath> edges = mEdges.get(current);
            if (edges == null) {
                continue;
            }
            for (QPath edge : edges) {
                int next = edge.getDestinationNode().getNodeNumber();
                double d = head[0] + cost(edge);
                Double known = dist.get(next);
                if (known == null || d < known) {
                    dist.put(next, d);
                    via.put(next, edge);
                    queue.add(new double[]{d, next});
                }
            }
        }
        if (!dist.containsKey(to)) {
            return null;
        }
        List<QPath> route = new ArrayList<>();
        int current = to;
        while (current != from) {
            QPath edge = via.get(current);
            route.add(edge);
            current = edge.getSourceNode().getNodeNumber();
        }
        Collections.reverse(route);
        return new QRoute(route);
    }

    private static double cost(QPath edge) {
        QNode a = edge.getSourceNode();
        QNode b = edge.getDestinationNode();
        if (!a.getFloorPlanId().equals(b.getFloorPlanId())) {
            return FLOOR_CHANGE_COST;
        }
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }

    /**
     * Draws a floor image from its layout: "colour" images get the floor colour with the layout's
     * blocks a shade darker; "walls" masks are white with the border and the blocks black.
     */
    Bitmap renderImage(String imageId) {
        JSONObject image = imageId == null ? null : mImages.optJSONObject(imageId);
        if (image == null) {
            return null;
        }
        JSONObject layout = mLayouts.optJSONObject(image.optString("layout"));
        if (layout == null) {
            return null;
        }
        try {
            int width = layout.getInt("width");
            int height = layout.getInt("height");
            int border = layout.optInt("border", 0);
            boolean walls = "walls".equals(image.optString("style"));
            int floor = walls ? Color.WHITE : Color.parseColor(image.getString("colour"));
            int block = walls ? Color.BLACK : darker(floor);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(walls ? Color.BLACK : Color.DKGRAY);
            canvas.drawRect(0, 0, width, height, paint);
            paint.setColor(floor);
            canvas.drawRect(border, border, width - border, height - border, paint);
            paint.setColor(block);
            JSONArray blocks = layout.optJSONArray("blocks");
            for (int i = 0; blocks != null && i < blocks.length(); i++) {
                JSONArray r = blocks.getJSONArray(i);
                canvas.drawRect(r.getInt(0), r.getInt(1), r.getInt(2), r.getInt(3), paint);
            }
            return bitmap;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    private static int darker(int colour) {
        return Color.rgb(Color.red(colour) * 3 / 4, Color.green(colour) * 3 / 4, Color.blue(colour) * 3 / 4);
    }
}
