// Stand-in for the positioning SDK's network service and its servers: tokens, project info,
// buildings and routes are answered locally from the venue file; callbacks arrive on the main thread.
package com.calvetra.sdk.qtracker.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calvetra.sdk.qtracker.core.model.location.QBuilding;
import com.calvetra.sdk.qtracker.core.model.location.QBuildingDetail;
import com.calvetra.sdk.qtracker.core.model.location.path.QRoute;
import com.calvetra.sdk.qtracker.data.iface.QService;
import com.calvetra.sdk.qtracker.data.listener.QServiceCallback;
import com.calvetra.sdk.qtracker.data.model.response.ProjectInfoResponse;
import com.calvetra.sdk.qtracker.data.model.response.TokenResponse;

import java.util.List;

public class QVolleyService implements QService {
    public static final int UNAUTHORIZED = 401;
    public static final int NOT_FOUND = 404;
    /** Lifetime of an issued token, in seconds. */
    static final int TOKEN_LIFETIME = 3600;
    private static final String TOKEN_TYPE = "Bearer";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public QVolleyService(Context context, String coreUrl, String authUrl) {
    }

    @Override
    public void obtainToken(String appId, String appSecret, QServiceCallback<TokenResponse> callback) {
        VenueServer venue = VenueServer.get();
        if (!venue.appId().equals(appId) || !venue.appSecret().equals(appSecret)) {
            dataError(callback, UNAUTHORIZED);
            return;
        }
        long expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME * 1000L;
        // The token names its tenant and its expiry, so the server can check it without keeping state.
        answer(callback, new TokenResponse(TOKEN_TYPE, "qt." + venue.tenantId() + "." + expiresAt, TOKEN_LIFETIME));
    }

    @Override
    public void getProjectInfo(String authorization, QServiceCallback<ProjectInfoResponse> callback) {
        if (!isValid(authorization)) {
            dataError(callback, UNAUTHORIZED);
            return;
        }
        answer(callback, new ProjectInfoResponse(VenueServer.get().tenantId(), VenueServer.get().projectName()));
    }

    @Override
    public void getBuildings(String authorization, QServiceCallback<List<QBuilding>> callback) {
        if (!isValid(authorization)) {
            dataError(callback, UNAUTHORIZED);
            return;
        }
        answer(callback, VenueServer.get().buildings());
    }

    @Override
    public void getBuildingDetail(String authorization, String buildingId, QServiceCallback<QBuildingDetail> callback) {
        if (!isValid(authorization)) {
            dataError(callback, UNAUTHORIZED);
            return;
        }
        QBuildingDetail detail = VenueServer.get().buildingDetail(buildingId);
        if (detail == null) {
            dataError(callback, NOT_FOUND);
        } else {
            answer(callback, detail);
        }
    }

    @Override
    public void getRoute(String authorization, int fromNodeNumber, int toNodeNumber, QServiceCallback<QRoute> callback) {
        if (!isValid(authorization)) {
            dataError(callback, UNAUTHORIZED);
            return;
        }
        QRoute route = VenueServer.get().shortestRoute(fromNodeNumber, toNodeNumber);
        if (route == null) {
            dataError(callback, NOT_FOUND);
        } else {
            answer(callback, route);
        }
    }

    /** "Bearer qt.<tenant>.<expiry ms>" for this venue's tenant, not yet expired. */
    private boolean isValid(String authorization) {
        String prefix = TOKEN_TYPE + " qt." + VenueServer.get().tenantId() + ".";
        if (authorization == null || !authorization.startsWith(prefix)) {
            return false;
        }
        try {
            return Long.parseLong(authorization.substring(prefix.length())) > System.currentTimeMillis();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private <T> void answer(final QServiceCallback<T> callback, final T value) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(value, 0);
            }
        });
    }

    private <T> void dataError(final QServiceCallback<T> callback, final int code) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDataError(code);
            }
        });
    }
}
