// Stand-in for the positioning SDK's project info model.
package com.calvetra.sdk.qtracker.core.model;

import com.calvetra.sdk.qtracker.data.model.response.ProjectInfoResponse;

public class QProjectInfo {
    private String tenantId;
    private String name;

    public static QProjectInfo convert(ProjectInfoResponse response) {
        QProjectInfo info = new QProjectInfo();
        if (response != null) {
            info.tenantId = response.getTenantId();
            info.name = response.getProjectName();
        }
        return info;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getName() {
        return name;
    }
}
