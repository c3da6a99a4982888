// Stand-in for the Facebook SDK's Session (sign-in service, not to be had here): opening signs in at once,
// gives the session an access token of its own and reports through the callback; closing clears the token.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {

    public interface StatusCallback {
        public void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    private final String applicationId;
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    private Session(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * This stand-in saves no session in the bundle, so there is never one to restore.
     */
    public static Session restoreSession(Context context, Object cache, StatusCallback callback, Bundle bundle) {
        return null;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * This always opens and ignores allowLoginUI, unlike the SDK, which without login UI opens
     * only with a cached token; the application id comes from the previous active session.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activeSession != null ? activeSession.applicationId : null);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public SessionState getState() {
        return state;
    }

    public void openForRead(OpenRequest request) {
        // This opens at once and calls back before returning, where the SDK shows its login screen
        // first.
        accessToken = applicationId + "-" + UUID.randomUUID();
        state = SessionState.OPENED;
        request.callback.call(this, state, null);
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        state = SessionState.CLOSED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public static class Builder {
        private String applicationId;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(applicationId);
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
