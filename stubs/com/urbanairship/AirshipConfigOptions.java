// Stand-in for Urban Airship's AirshipConfigOptions (push service, not to be had here): the fields the app sets.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
    public String gcmSender;
    public String developmentAppKey;
    public String developmentAppSecret;
    public boolean inProduction;
    public String[] additionalGCMSenderIds;

    /**
     * Returns blank options; the library reads them from airshipconfig.properties.
     */
    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
