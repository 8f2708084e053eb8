// Stand-in for the positioning SDK's token store interface (the SDK cannot be had).
package com.calvetra.sdk.qtracker.core.iface;

public interface QToken {
    boolean isTokenAvailable(String serverUrl);

    String token();

    void removeToken();

    void saveToken(String serverUrl, String token, long expiredAt);
}
