// Stand-in for the positioning SDK's project info answer from its server.
package com.calvetra.sdk.qtracker.data.model.response;

public class ProjectInfoResponse {
    private final String tenantId;
    private final String projectName;

    public ProjectInfoResponse(String tenantId, String projectName) {
        this.tenantId = tenantId;
        this.projectName = projectName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getProjectName() {
        return projectName;
    }
}
