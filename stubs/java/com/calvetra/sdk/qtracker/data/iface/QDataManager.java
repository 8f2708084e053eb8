// Stand-in for the positioning SDK's data manager interface.
package com.calvetra.sdk.qtracker.data.iface;

import com.calvetra.sdk.qtracker.core.model.location.QBuilding;
import com.calvetra.sdk.qtracker.core.model.location.QBuildingDetail;
import com.calvetra.sdk.qtracker.core.model.location.path.QRoute;
import com.calvetra.sdk.qtracker.data.QBasicBitmapManager;
import com.calvetra.sdk.qtracker.data.listener.QDataCallback;

import java.util.List;

public interface QDataManager {
    void loadAllBuildings(QDataCallback<List<QBuilding>> callback);

    void loadBuildingDetail(String buildingId, QDataCallback<QBuildingDetail> callback);

    void loadRoute(int fromNodeNumber, int toNodeNumber, QDataCallback<QRoute> callback);

    QBasicBitmapManager getBitmapManager();
}
