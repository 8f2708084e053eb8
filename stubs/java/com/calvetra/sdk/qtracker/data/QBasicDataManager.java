// Stand-in for the positioning SDK's data manager: buildings, building details, routes and floor images.
package com.calvetra.sdk.qtracker.data;

import com.calvetra.sdk.qtracker.core.model.location.QBuilding;
import com.calvetra.sdk.qtracker.core.model.location.QBuildingDetail;
import com.calvetra.sdk.qtracker.core.model.location.path.QRoute;
import com.calvetra.sdk.qtracker.data.iface.QDataManager;
import com.calvetra.sdk.qtracker.data.listener.QDataCallback;

import java.util.List;

public class QBasicDataManager implements QDataManager {
    private final QBasicDownloadManager mDownloadManager;
    private final QBasicBitmapManager mBitmapManager;

    public QBasicDataManager(QBasicDownloadManager downloadManager, QBasicBitmapManager bitmapManager) {
        mDownloadManager = downloadManager;
        mBitmapManager = bitmapManager;
    }

    @Override
    public void loadAllBuildings(QDataCallback<List<QBuilding>> callback) {
        mDownloadManager.downloadBuildings(callback);
    }

    @Override
    public void loadBuildingDetail(String buildingId, QDataCallback<QBuildingDetail> callback) {
        mDownloadManager.downloadBuildingDetail(buildingId, callback);
    }

    @Override
    public void loadRoute(int fromNodeNumber, int toNodeNumber, QDataCallback<QRoute> callback) {
        mDownloadManager.downloadRoute(fromNodeNumber, toNodeNumber, callback);
    }

    @Override
    public QBasicBitmapManager getBitmapManager() {
        return mBitmapManager;
    }
}
