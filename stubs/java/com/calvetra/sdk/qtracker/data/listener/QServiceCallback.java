// Stand-in for the positioning SDK's service callback.
package com.calvetra.sdk.qtracker.data.listener;

public interface QServiceCallback<T> {
    void onSuccess(T returnedValue, int errorCode);

    void onDataError(int errorCode);

    void onNetworkError();
}
