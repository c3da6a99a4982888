// Stand-in for Urban Airship's UAirship (push service, not to be had here): takeOff keeps the options and a push manager.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {
    private static UAirship sharedAirship;
    private final AirshipConfigOptions options;
    private final PushManager pushManager = new PushManager();

    private UAirship(AirshipConfigOptions options) {
        this.options = options;
    }

    /**
     * Null options stay null here; the library then loads the default options.
     */
    public static void takeOff(Application application, AirshipConfigOptions options) {
        sharedAirship = new UAirship(options);
    }

    public static UAirship shared() {
        return sharedAirship;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return options;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
