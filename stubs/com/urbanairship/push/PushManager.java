// Stand-in for Urban Airship's PushManager (push service, not to be had here): keeps the user-notifications flag.
package com.urbanairship.push;

public class PushManager {
    private boolean userNotificationsEnabled;

    public void setUserNotificationsEnabled(boolean enabled) {
        // Kept in memory only; the library persists it.
        userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }
}
