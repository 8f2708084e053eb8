// Stand-in for the positioning SDK's download manager: asks the service with the stored token.
package com.calvetra.sdk.qtracker.data;

import com.calvetra.sdk.qtracker.core.iface.QToken;
import com.calvetra.sdk.qtracker.core.model.location.QBuilding;
import com.calvetra.sdk.qtracker.core.model.location.QBuildingDetail;
import com.calvetra.sdk.qtracker.core.model.location.path.QRoute;
import com.calvetra.sdk.qtracker.data.iface.QService;
import com.calvetra.sdk.qtracker.data.listener.QDataCallback;
import com.calvetra.sdk.qtracker.data.listener.QServiceCallback;

import java.util.List;

public class QBasicDownloadManager {
    /** Error code passed on when the service could not be reached. */
    public static final int NETWORK_ERROR = -1;

    private final QService mService;
    private final QToken mToken;

    public QBasicDownloadManager(QService service, QToken token) {
        mService = service;
        mToken = token;
    }

    void downloadBuildings(QDataCallback<List<QBuilding>> callback) {
        mService.getBuildings(mToken.token(), relay(callback));
    }

    void downloadBuildingDetail(String buildingId, QDataCallback<QBuildingDetail> callback) {
        mService.getBuildingDetail(mToken.token(), buildingId, relay(callback));
    }

    void downloadRoute(int fromNodeNumber, int toNodeNumber, QDataCallback<QRoute> callback) {
        mService.getRoute(mToken.token(), fromNodeNumber, toNodeNumber, relay(callback));
    }

    private static <T> QServiceCallback<T> relay(final QDataCallback<T> callback) {
        return new QServiceCallback<T>() {
            @Override
            public void onSuccess(T returnedValue, int errorCode) {
                callback.onSuccess(returnedValue);
            }

            @Override
            public void onDataError(int errorCode) {
                callback.onError(errorCode);
            }

            @Override
            public void onNetworkError() {
                callback.onError(NETWORK_ERROR);
            }
        };
    }
}
