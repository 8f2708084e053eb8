// Stand-in for the positioning SDK's token answer from its auth server.
package com.calvetra.sdk.qtracker.data.model.response;

public class TokenResponse {
    private final String tokenType;
    private final String token;
    private final int expiredIn;

    public TokenResponse(String tokenType, String token, int expiredIn) {
        this.tokenType = tokenType;
        this.token = token;
        this.expiredIn = expiredIn;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getToken() {
        return token;
    }

    /** Seconds from now until the token expires. */
    public int getExpiredIn() {
        return expiredIn;
    }
}
