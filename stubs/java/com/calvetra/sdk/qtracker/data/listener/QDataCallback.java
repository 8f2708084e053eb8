// Stand-in for the positioning SDK's data callback; called on the main thread.
package com.calvetra.sdk.qtracker.data.listener;

public interface QDataCallback<T> {
    void onSuccess(T response);

    void onError(int errorCode);
}
