// Stand-in for the positioning SDK's service interface (its server's calls).
package com.calvetra.sdk.qtracker.data.iface;

import com.calvetra.sdk.qtracker.core.model.location.QBuilding;
import com.calvetra.sdk.qtracker.core.model.location.QBuildingDetail;
import com.calvetra.sdk.qtracker.core.model.location.path.QRoute;
import com.calvetra.sdk.qtracker.data.listener.QServiceCallback;
import com.calvetra.sdk.qtracker.data.model.response.ProjectInfoResponse;
import com.calvetra.sdk.qtracker.data.model.response.TokenResponse;

import java.util.List;

public interface QService {
    void getProjectInfo(String authorization, QServiceCallback<ProjectInfoResponse> callback);

    void obtainToken(String appId, String appSecret, QServiceCallback<TokenResponse> callback);

    void getBuildings(String authorization, QServiceCallback<List<QBuilding>> callback);

    void getBuildingDetail(String authorization, String buildingId, QServiceCallback<QBuildingDetail> callback);

    void getRoute(String authorization, int fromNodeNumber, int toNodeNumber, QServiceCallback<QRoute> callback);
}
