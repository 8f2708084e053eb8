// Stand-in for the positioning SDK's token store: the token and its expiry kept in SharedPreferences.
package com.calvetra.sdk.qtracker.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvetra.sdk.qtracker.core.iface.QToken;

public class QBasicToken implements QToken {
    private static final String PREFS = "qtracker_token";
    private final SharedPreferences mPrefs;

    public QBasicToken(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A token is available when one was saved for this server and it has not expired yet. */
    @Override
    public boolean isTokenAvailable(String serverUrl) {
        String token = mPrefs.getString("token", null);
        if (token == null || serverUrl == null || !serverUrl.equals(mPrefs.getString("server", null))) {
            return false;
        }
        return mPrefs.getLong("expiredAt", 0L) > System.currentTimeMillis();
    }

    @Override
    public String token() {
        return mPrefs.getString("token", null);
    }

    @Override
    public void removeToken() {
        mPrefs.edit().clear().apply();
    }

    @Override
    public void saveToken(String serverUrl, String token, long expiredAt) {
        mPrefs.edit().putString("server", serverUrl).putString("token", token).putLong("expiredAt", expiredAt).apply();
    }
}
