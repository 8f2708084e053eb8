// Stand-in for the positioning SDK's authentication listener.
package com.calvetra.sdk.qtracker.core.listener;

public interface AuthenticationListener {
    void onSuccess(String token);

    void onFail();
}
