// Stand-in for the positioning SDK's image downloader: the server's floor images are drawn from the venue file.
package com.calvetra.sdk.qtracker.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.calvetra.sdk.qtracker.data.listener.QDataCallback;

public class QBasicBitmapManager {
    public static final int NOT_FOUND = 404;

    private final String mTenantId;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public QBasicBitmapManager(Context context, String coreUrl, String tenantId, int iconSize, int mapIconSize) {
        mTenantId = tenantId;
    }

    /** Answers on the main thread with the image of that id, or NOT_FOUND. */
    public void downloadAsBitmap(final String imageId, final QDataCallback<Bitmap> callback) {
        final Bitmap bitmap = VenueServer.get().tenantId().equals(mTenantId) ? VenueServer.get().renderImage(imageId) : null;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bitmap == null) {
                    callback.onError(NOT_FOUND);
                } else {
                    callback.onSuccess(bitmap);
                }
            }
        });
    }
}
