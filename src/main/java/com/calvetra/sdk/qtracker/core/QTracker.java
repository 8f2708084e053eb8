/*
 * Keeps one process-wide tracker instance and brings it to an authenticated state. create() builds
 * it with a Volley-backed service and a token store, init() authenticates asynchronously, and
 * load() returns the instance only once authentication succeeded and project info is present.
 * init() either reuses a stored token for the core server or runs an install flow: it obtains a
 * token with the app id and decrypted secret, fetches project info, and then saves the token with
 * an absolute expiry. Success sets the static authenticated flag and notifies the optional
 * listener. Any data or network error clears the flag, removes the stored token and reports
 * failure.
 */
package com.calvetra.sdk.qtracker.core;

import android.content.Context;

import com.calvetra.sdk.qtracker.core.exception.InitialingFailException;
import com.calvetra.sdk.qtracker.core.exception.MissingConfigException;
import com.calvetra.sdk.qtracker.core.iface.QToken;
import com.calvetra.sdk.qtracker.core.listener.AuthenticationListener;
import com.calvetra.sdk.qtracker.core.model.QProjectInfo;
import com.calvetra.sdk.qtracker.data.QBasicBitmapManager;
import com.calvetra.sdk.qtracker.data.QBasicDataManager;
import com.calvetra.sdk.qtracker.data.QBasicDownloadManager;
import com.calvetra.sdk.qtracker.data.QVolleyService;
import com.calvetra.sdk.qtracker.data.iface.QDataManager;
import com.calvetra.sdk.qtracker.data.iface.QService;
import com.calvetra.sdk.qtracker.data.listener.QServiceCallback;
import com.calvetra.sdk.qtracker.data.model.response.ProjectInfoResponse;
import com.calvetra.sdk.qtracker.data.model.response.TokenResponse;
import com.calvetra.sdk.qtracker.utils.QLogger;
import com.calvetra.sdk.qtracker.utils.SecurityUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Tracker library entry point
 */
public class QTracker {

    /**
     * Replaced on every create() call, so load() always hands out the most recently created
     * tracker.
     */
    private static QTracker sInstance;
    private QService mService;
    private QDataManager mDataManager;
    private QToken mToken;
    private QConfig mConfig;
    private QProjectInfo mProjectInfo;
    private AuthenticationListener mAuthenticationListener;
    /**
     * Static so isAuthenticated() works without an instance; it is reset in create() and set to
     * true only from init() success callbacks.
     */
    private static boolean sAuthenticated;
    /**
     * Starts as true; debug() stores the new value and also switches QLogger on or off to match.
     */
    private static boolean sDebug = true;

    public static QTracker create(Context context, QConfig config) {
        // Cleared before the new instance exists, so the success state of an earlier tracker never
        // carries over to this one.
        sAuthenticated = false;
        sInstance = new QTracker(context, config);
        return sInstance;
    }

    /**
     * Throws InitialingFailException unless create() ran, init() reached a success callback and
     * project info is set; for example, calling load() while init's request is still in flight
     * throws.
     */
    public static QTracker load() {
        if (sInstance == null || !QTracker.isAuthenticated()) {
            throw new InitialingFailException("QTracker is not initialized");
        }
        if (sInstance.getProjectInfo() == null) {
            throw new InitialingFailException("QTracker is not initialized");
        }
        return sInstance;
    }

    private QTracker(Context context, QConfig config) {
        mConfig = config;

        // The first address serves project and data requests; the second serves token requests.
        mService = new QVolleyService(context, "https://qtrackerv2-core.qbssystem.com", "https://qtrackerv2-auth.qbssystem.com/auth");
        // The token store is keyed by server address, and the same address is used when checking
        // and saving below.
        mToken = new QBasicToken(context);
    }

    /**
     * Fluent setter that returns this; set the listener before init() so the asynchronous results
     * reach it.
     */
    public QTracker authenticationListener(AuthenticationListener listener) {
        this.mAuthenticationListener = listener;
        return this;
    }

    public QTracker debug(boolean debug) {
        QTracker.sDebug = debug;
        QLogger.enable(QTracker.sDebug);
        return this;
    }

    /**
     * Returns before authentication finishes, because results arrive only through callbacks. It
     * clears the cached data manager and project info so they are rebuilt for the new session.
     */
    public void init() {
        mDataManager = null;
        mProjectInfo = null;
        QLogger.d(this, "init()");
        // Throws MissingConfigException before any network call when the config is missing or has
        // an empty id or secret.
        checkDataIntegrity();
        // A stored token for the core server skips the token request, so only project info is
        // fetched with it.
        if (mToken.isTokenAvailable("https://qtrackerv2-core.qbssystem.com")) {
            QLogger.d(this, "Token obtained from preference");
            if (mProjectInfo == null) {
                QLogger.d(this, "Need to obtain project info");
                mService.getProjectInfo(mToken.token(), new QServiceCallback<ProjectInfoResponse>() {
                    @Override
                    public void onSuccess(ProjectInfoResponse returnedValue, int errorCode) {
                        QLogger.d(this, "Get Project Info Success");
                        // Project info is set before the flag, so both of load()'s checks pass
                        // once the flag is true.
                        mProjectInfo = QProjectInfo.convert(returnedValue);
                        sAuthenticated = true;
                        if (mAuthenticationListener != null) {
                            mAuthenticationListener.onSuccess(mToken.token());
                        }
                    }

                    @Override
                    public void onDataError(int errorCode) {
                        QLogger.d(this, "onDataError=" + errorCode);
                        sAuthenticated = false;
                        // Dropping the stored token on failure means the next init() goes through
                        // the install flow and requests a fresh token.
                        mToken.removeToken();
                        if (mAuthenticationListener != null) {
                            mAuthenticationListener.onFail();
                        }
                    }

                    @Override
                    public void onNetworkError() {
                        QLogger.d(this, "onNetworkError()");
                        sAuthenticated = false;
                        mToken.removeToken();
                        if (mAuthenticationListener != null) {
                            mAuthenticationListener.onFail();
                        }
                    }
                });
            } else {
                sAuthenticated = true;
                if (mAuthenticationListener != null) {
                    mAuthenticationListener.onSuccess(mToken.token());
                }
            }
        } else {
            /**
             * Installation flow
             * 1. Get token from server
             * 2. Get Project Info
             */
            mService.obtainToken(mConfig.getAppId(), SecurityUtils.decrypt(mConfig.getAppSecret()), new QServiceCallback<TokenResponse>() {
                @Override
                public void onSuccess(final TokenResponse token, int errorCode) {
                    QLogger.d(this, "Get Project Info");
                    // Token type and value are joined with a space to form the authorization
                    // string; for example, type "Bearer" and token "abc" give "Bearer abc", the
                    // same string that is saved below.
                    String tokenContent = token.getTokenType() + " " + token.getToken();
                    mService.getProjectInfo(tokenContent, new QServiceCallback<ProjectInfoResponse>() {
                        @Override
                        public void onSuccess(ProjectInfoResponse returnedValue, int errorCode) {
                            QLogger.d(this, "Get Project Info Success");
                            mProjectInfo = QProjectInfo.convert(returnedValue);
                            QLogger.d(this, "Token obtained from service");
                            Calendar calendar = Calendar.getInstance();
                            // The expiry is treated as seconds from now; for example, 3600 becomes
                            // an absolute time in epoch milliseconds one hour ahead of the current
                            // clock.
                            calendar.add(Calendar.SECOND, token.getExpiredIn());
                            Date expiredIn = calendar.getTime();
                            // The token is persisted only after project info succeeds, so a
                            // failure at the second step leaves no token stored.
                            mToken.saveToken("https://qtrackerv2-core.qbssystem.com", token.getTokenType() + " " + token.getToken(), expiredIn.getTime());
                            sAuthenticated = true;
                            if (mAuthenticationListener != null) {
                                mAuthenticationListener.onSuccess(token.getToken());
                            }
                        }

                        @Override
                        public void onDataError(int errorCode) {
                            QLogger.d(this, "onDataError=" + errorCode);
                            sAuthenticated = false;
                            mToken.removeToken();
                            if (mAuthenticationListener != null) {
                                mAuthenticationListener.onFail();
                            }
                        }

                        @Override
                        public void onNetworkError() {
                            QLogger.d(this, "onNetworkError()");
                            sAuthenticated = false;
                            mToken.removeToken();
                            if (mAuthenticationListener != null) {
                                mAuthenticationListener.onFail();
                            }
                        }
                    });
                }

                @Override
                public void onDataError(int errorCode) {
                    QLogger.d(this, "onDataError=" + errorCode);
                    // A failed token request is handled the same way as a failed project-info
                    // request: the flag is cleared, the token is removed and onFail is called.
                    sAuthenticated = false;
                    mToken.removeToken();
                    if (mAuthenticationListener != null) {
                        mAuthenticationListener.onFail();
                    }
                }

                @Override
                public void onNetworkError() {
                    QLogger.d(this, "onNetworkError()");
                    sAuthenticated = false;
                    mToken.removeToken();
                    if (mAuthenticationListener != null) {
                        mAuthenticationListener.onFail();
                    }
                }
            });
        }
    }

    public static boolean isAuthenticated() {
        return sAuthenticated;
    }

    /**
     * Get visibility of debugging messages flag
     *
     * @return True if messages can be visible, false otherwise
     */
    public static boolean isDebug() {
        return sDebug;
    }

    private void checkDataIntegrity() {
        if (mConfig == null || mConfig.getAppId().isEmpty() || mConfig.getAppSecret().isEmpty()) {
            throw new MissingConfigException();
        }
    }

    public QProjectInfo getProjectInfo() {
        return mProjectInfo;
    }

    /**
     * Built once and cached until the next init(). It reads the tenant id from project info, so
     * calling it before authentication succeeds throws a NullPointerException.
     */
    public QDataManager obtainDataManager(Context context) {
        if (mDataManager == null) {
            QBasicDownloadManager downloadManager = new QBasicDownloadManager(mService, mToken);
            QBasicBitmapManager bitmapManager = new QBasicBitmapManager(context, "https://qtrackerv2-core.qbssystem.com", mProjectInfo.getTenantId(),
                    mConfig.getIconSize(), mConfig.getMapIconSize());
            mDataManager = new QBasicDataManager(downloadManager, bitmapManager);
        }
        return mDataManager;
    }

    public QService obtainService() {
        return mService;
    }

    public QToken obtainToken() {
        return mToken;
    }

    public QConfig obtainConfig() {
        return mConfig;
    }

    /**
     * The version string is a fixed literal, independent of any build configuration.
     */
    public static String version() {
        return "1.1";
    }
}
