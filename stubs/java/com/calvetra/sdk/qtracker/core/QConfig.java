// Stand-in for the positioning SDK's configuration (app id, secret, icon sizes).
package com.calvetra.sdk.qtracker.core;

public class QConfig {
    private final String appId;
    private final String appSecret;
    private final int iconSize;
    private final int mapIconSize;

    private QConfig(Builder builder) {
        this.appId = builder.appId;
        this.appSecret = builder.secret;
        this.iconSize = builder.iconSize;
        this.mapIconSize = builder.mapIconSize;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public int getIconSize() {
        return iconSize;
    }

    public int getMapIconSize() {
        return mapIconSize;
    }

    public static class Builder {
        private String appId = "";
        private String secret = "";
        private int iconSize = 48;
        private int mapIconSize = 32;

        public Builder() {
        }

        public Builder appId(String appId) {
            this.appId = appId == null ? "" : appId;
            return this;
        }

        public Builder secret(String secret) {
            this.secret = secret == null ? "" : secret;
            return this;
        }

        public QConfig build() {
            return new QConfig(this);
        }
    }
}
