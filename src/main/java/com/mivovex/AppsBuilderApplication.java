/*
 * Acts as the Android Application object and the hub of shared app state. On process start it
 * configures Parse and Urban Airship push from settings saved earlier, and init() then decides for
 * each launch whether the app runs in push, demo or release mode. Nearly all persistent state
 * lives in one private SharedPreferences file named by AB_SHARED_PREFERENCES, while the app's
 * content tree is cached in the static jsonApp and reloaded on demand by getJsonApp. Methods such
 * as checkAuthApp, mailingList, promoPopup and beacons are startup steps that each report back
 * through a callback. Images share one Volley queue and loader created on first use, and Facebook
 * login keeps the calling activity and callback in fields until the session callback arrives.
 */
package com.mivovex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.mivovex.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderApplication extends Application implements Session.StatusCallback {

    /**
     * Name of the single private preferences file used by every setter and getter here, including
     * the timestamp-keyed feed entries written by setNextFeed.
     */
    public static final String AB_SHARED_PREFERENCES = "com.mivovex.AB_SHARED_PREFERENCES";
    public static final String AB_SERVICES = "com.mivovex.intent.action.services";
    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
    public static final String AB_BEACONS_SERVICES = "com.mivovex.intent.action.beacons_services";
    public static final String AB_BROADCAST = "com.mivovex.intent.action.broadcast";
    public static final int MENU_LOGOUT = 16777201;
    public static final int MENU_PROFILE = 16777202;
    /**
     * Intent extra key that init checks first; when an activity's intent carries it, all normal
     * startup setup is skipped and PUSH mode is reported.
     */
    public static final String AB_NOTIFICATION_PUSH_INTENT = "com.mivovex.PUSH_INTENT";
    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;
    /**
     * Public and static, so code outside this class can fill it. getGoogleServicesLocationClient
     * only reads it after asking AppsBuilderExtra to set it up.
     */
    public static LocationClient mLocationClient;
    private static final String TAG = "AppsBuilderApplication";
    /**
     * Size passed to BitmapLruImageCache when the shared ImageLoader is first built: 1024 * 1024 *
     * 4 = 4,194,304.
     */
    private static final int MEMORY_CACHE = 1024 * 1024 * 4;
    private static WebView advWebView;
    private static ImageLoader mImageLoader;
    private static ImageLoader.ImageCache mImageCache;
    /**
     * Set only by setAppId, which init calls in release mode, so it stays 0 in demo mode.
     * getJsonApp uses that 0 to skip writing the loaded JSON back to preferences.
     */
    private static int APP_ID;
    private static RequestQueue requestImgQueue;
    /**
     * Overwritten by every getFeed call, so it holds the last feed read, or null if that read
     * failed to parse.
     */
    private JSONObject feeds;
    private static boolean demo;
    /**
     * In-memory copy of the app's content JSON, shared by all static and instance methods; null
     * until getJsonApp or setJsonApp fills it.
     */
    private static JSONObject jsonApp;
    private String server;
    private MediaPlayer player;
    private OnABAuthListener authCallback;
    private boolean isLayoutTab;
    private boolean isLayoutFixedMenu;
    private boolean isLayoutTabSlide;
    private boolean gpsEnabled;
    private boolean noLandscape;
    /**
     * Activity that started the last Facebook login; facebookView uses it later to reach the
     * Application from the session callback.
     */
    private Activity activity;
    public boolean facebookSessionStarted = false;

    /**
     * Runs once for each process start, so Parse and Urban Airship settings saved with
     * setParseInfo or setUrbanairshipInfo take effect only on the next launch of the process.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        JSONObject parse = getParseInfo(this);
        // Both branches call Parse.initialize. Only a stored application_id adds the installation
        // tag, saves the installation in the background and reports its installation id through
        // Utilities.setServiceEvent.
        if (parse.has("application_id")) {
            Log.i("XXX", "PARSE ENABLED");
            String app_id = parse.optString("application_id");
            String client_key = parse.optString("client_key");
            Parse.initialize(this, app_id, client_key);
            ParseInstallation.getCurrentInstallation().add("appsbuilderid", getAppsBuilderId(getApplicationContext()));
            ParseInstallation.getCurrentInstallation().saveInBackground();
            Utilities.setServiceEvent(this, "parse", ParseInstallation.getCurrentInstallation().getInstallationId());
        } else {
            Log.i("XXX", "switch off parse");
            Parse.initialize(this, "0", "0");
        }
        JSONObject urbanairship = getUrbanairshipInfo(this);
        // Airship starts only when a gcm_sender was stored. With inProduction false, the
        // development key and secret are the ones set here.
        if (urbanairship.has("gcm_sender")) {
            Log.i("XXX", "URBAN ENABLED");
            String gcm_sender = urbanairship.optString("gcm_sender");
            String app_key = urbanairship.optString("app_key");
            String app_secret = urbanairship.optString("app_secret");

            AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
            options.gcmSender = gcm_sender;
            options.developmentAppKey = app_key;
            options.developmentAppSecret = app_secret;
            options.inProduction = false;

            // No additional GCM sender ids: only the stored gcm_sender is registered.
            options.additionalGCMSenderIds = new String[]{};

            // Create Airship
            UAirship.takeOff(this, options);
            PushManager pushManager = UAirship.shared().getPushManager();

            // Push notifications are switched on only when Airship hands back a push manager.
            if (pushManager != null) {
                pushManager.setUserNotificationsEnabled(true);
            }
        }
    }

    /**
     * Called by the launching activity. It must run before code that depends on the demo flag,
     * server URL or app id, because those are set only here.
     */
    public void init(Activity activity, AppsBuilderMain.OnABModeListener listener) {
        // A launch from a push notification returns at once with PUSH, leaving the layout flags,
        // demo flag, server and app id at their current values.
        if (activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
            listener.callback(ABMode.PUSH);
        } else {
            setAppLayoutTab(false);
            setAppLayoutFixedMenu(false);
            setAppLayoutTabSlide(false);
            setNoLandscape(false);

            // The demo and gps string resources count as enabled only when they equal exactly "1".
            setAppDemo(getString(R.string.demo).equals("1"));
            // Passing null makes setServer fall back to the baseurl resource and store it in
            // preferences.
            setServer(activity, null);
            setGpsEnabled(getString(R.string.gps).equals("1"));
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.initUserLocationRetrieve(activity, this);
            //Register device
            Utilities.registerDevice(activity);
            //enable bluetooth (beacons)
            enableBluetoothNotification(getApplicationContext(), true);
            if (isDemoApp()) {
                listener.callback(ABMode.DEMO);
            } else {
                // The app_id resource must be a plain integer string; otherwise Integer.parseInt
                // throws NumberFormatException before RELEASE is reported.
                setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
                listener.callback(ABMode.RELEASE);
            }
        }
    }

    /**
     * True only when the app JSON has a "beacons" array with at least one entry.
     */
    public static boolean hasBeacons(Activity activity) {
        boolean hasBeacons = false;
        if (getJsonApp(activity).has("beacons")) {
            JSONArray beacons = getJsonApp(activity).optJSONArray("beacons");
            if (beacons.length() > 0) hasBeacons = true;
        }
        return hasBeacons;
    }

    /**
     * The bar from MessageBar.getInstance is initialised again on every call with the given parent
     * and static flag before it is returned.
     */
    public MessageBar getAbMessageBar(Activity parent, boolean isStatic) {
        MessageBar mMessageBar = MessageBar.getInstance(parent);
        mMessageBar.init(parent, isStatic);

        return mMessageBar;
    }

    /**
     * This class never assigns mLocationClient, so the value returned is whatever
     * setUserLocationRetrieve or other code has left in the static field.
     */
    public static LocationClient getGoogleServicesLocationClient(Context context) {
        if (mLocationClient == null) {
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.setUserLocationRetrieve(context);
        }
        return mLocationClient;
    }

    private void setAppDemo(boolean isDemo) {
        demo = isDemo;
    }

    public static boolean isDemoApp() {
        return demo;
    }

    /**
     * Built once and shared by all later callers. Its disk cache lives under the cache directory,
     * in the path_cache format filled with the app_id resource plus "/images". The queue is
     * started right away so requests added later are processed.
     */
    public static RequestQueue getRequestImgQueue(Activity activity) {
        if (requestImgQueue == null) {
            requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images")), new BasicNetwork(new HurlStack()));
            requestImgQueue.start();
        }
        return requestImgQueue;
    }

    public static void addImageRequest(Activity activity, ImageRequest request) {
        getRequestImgQueue(activity).add(request);
    }

    /**
     * The loader and its memory cache are created together on first use and sit on top of the
     * shared image queue, so every activity uses the same in-memory bitmaps.
     */
    public static ImageLoader getImageLoader(Activity activity) {
        if (mImageLoader == null) {
            mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
        }
        return mImageLoader;
    }

    public boolean noLandscape() {
        return noLandscape;
    }

    public void setNoLandscape(boolean enabled) {
        noLandscape = enabled;
    }

    private void setGpsEnabled(Boolean enable) {
        gpsEnabled = enable;
    }

    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

    /**
     * Each flag is committed on its own, so the logout flag and the home flag are written as two
     * separate commits.
     */
    public void setButtonLogout(Context context, boolean status, boolean isHome) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("auth_buttonMenuLogout", status).commit();
        editor.putBoolean("auth_buttonMenuLogoutHome", isHome).commit();
    }

    public boolean getButtonLogoutEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogout", false);
    }

    public boolean isButtonMenuLogoutHome(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogoutHome", false);
    }

    public void enableBluetoothNotification(Context context, boolean status) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("enabled_bluetooth_notification", status).commit();
    }

    public boolean isEnabledBluetoothNotification(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("enabled_bluetooth_notification", false);
    }

    public boolean isAppLayoutTab() {
        return isLayoutTab;
    }

    public void setAppLayoutFixedMenu(Boolean isFixedMenu) {
        isLayoutFixedMenu = isFixedMenu;
    }

    public boolean isAppLayoutFixedMenu() {
        return isLayoutFixedMenu;
    }

    public void setAppLayoutTab(Boolean isLayoutTab) {
        this.isLayoutTab = isLayoutTab;
    }

    public boolean isAppLayoutTabSlide() {
        return isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean isLayoutTabSlide) {
        this.isLayoutTabSlide = isLayoutTabSlide;
    }

    /**
     * Stores the three Urban Airship values as one JSON string under "urbanairship", which
     * onCreate reads on the next process start.
     */
    public static void setUrbanairshipInfo(Context context, String gcm_sender, String app_key, String app_secret) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (gcm_sender == null && app_key == null && app_secret == null) {
            editor.remove("urbanairship").commit();
        }
        JSONObject settings_json = new JSONObject();
        try {
            settings_json.put("gcm_sender", gcm_sender);
            settings_json.put("app_key", app_key);
            settings_json.put("app_secret", app_secret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString("urbanairship", settings_json.toString()).commit();
    }

    /**
     * Returns null if the stored string isn't valid JSON; a missing entry gives an empty object
     * from the "{}" default.
     */
    public JSONObject getUrbanairshipInfo(Context context) {
        JSONObject info = null;
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        try {
            info = new JSONObject(settings.getString("urbanairship", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Both values null removes the stored entry. In org.json, put with a null value leaves that
     * key out, so a null application_id with a non-null key stores JSON without "application_id",
     * and onCreate then treats Parse as not configured.
     */
    public static void setParseInfo(Context context, String application_id, String client_key) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (application_id == null && client_key == null) {
            editor.remove("parse").commit();
        } else {
            JSONObject settings_json = new JSONObject();
            try {
                settings_json.put("application_id", application_id);
                settings_json.put("client_key", client_key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            editor.putString("parse", settings_json.toString()).commit();
        }
    }

    /**
     * Starts with an empty object, so a parse failure still returns an object with no keys rather
     * than null.
     */
    public JSONObject getParseInfo(Context context) {
        JSONObject info = new JSONObject();
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        try {
            info = new JSONObject(settings.getString("parse", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Stores the current time in milliseconds since the epoch; getTimeoutAuthentication returns -1
     * until this has been called once.
     */
    public void setTimeoutAuthentication(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("auth_timeout", new Date().getTime()).commit();
    }

    public long getTimeoutAuthentication(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getLong("auth_timeout", -1);
    }

    /**
     * Reading has a side effect: the first call returns true and stores false, so every later
     * call, even within the same run, returns false.
     */
    public boolean isFirstStart(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Boolean firstStart = settings.getBoolean("first_start", true);
        if (firstStart) {
            settings.edit().putBoolean("first_start", false).commit();
        }
        return firstStart;
    }

    public static void setAppsBuilderId(Context context, String abId) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putString("appsbuilderid", abId).commit();
    }

    public static String getAppsBuilderId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Returns an empty string when no id has been stored; onCreate adds this value to the
        // Parse installation as it stands.
        return settings.getString("appsbuilderid", "");
    }

    public void setAppId(Activity activity, int appId) {
        APP_ID = appId;
    }

    /**
     * The chosen URL is also saved under "server" so that getServer can recover it in demo mode
     * after the in-memory field is lost.
     */
    public void setServer(Activity activity, String server) {
        if (server != null && !TextUtils.isEmpty(server)) {
            this.server = server;
        } else {
            this.server = activity.getString(R.string.baseurl);
        }
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("server", this.server).commit();
    }

    /**
     * In release mode the baseurl resource always wins and replaces any server set before. In demo
     * mode the field is used, then the stored "server" preference, then baseurl.
     */
    public String getServer() {
        if (!isDemoApp()) {
            this.server = getString(R.string.baseurl);
        } else if (this.server == null) {
            SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            this.server = settings.getString("server", getString(R.string.baseurl));
        }
        return this.server;
    }

    public static int getAppId() {
        return APP_ID;
    }

    /**
     * The key is the current time in milliseconds, and the caller must hand it to getFeed. Two
     * calls in the same millisecond get the same key, and the later feed replaces the earlier one.
     */
    public String setNextFeed(Activity activity, JSONObject feeds) {
        String key = String.valueOf(System.currentTimeMillis());
        try {
            activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, feeds.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    public JSONObject getFeed(Activity activity, String key) {
        // Reading consumes the entry: it is removed straight away, so a second read with the same
        // key finds the empty default, which is not valid JSON, and gets null.
        String sFeeds = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
        activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();
        try {
            // On success the parsed object is also kept in the feeds field; on failure both the
            // field and the return value are null.
            feeds = new JSONObject(sFeeds);
        } catch (JSONException e) {
            e.printStackTrace();
            feeds = null;
        }
        return feeds;
    }

    /**
     * Updates the in-memory copy and the stored "json" string together, so a later process start
     * can restore the same content.
     */
    public static void setJsonApp(Context context, JSONObject infos) {
        jsonApp = infos;
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("json", infos.toString()).commit();
    }

    /**
     * Load order is the static copy first, then the "json" preference, then the cache file from
     * Utilities. If parsing fails, jsonApp stays null, null is returned and the next call tries
     * again.
     */
    public static JSONObject getJsonApp(Context context) {
        if (jsonApp == null) {
            SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            String sInfos = settings.getString("json", "");
            if (TextUtils.isEmpty(sInfos)) {
                sInfos = Utilities.getCacheJsonFile(context);
            }
            try {
                jsonApp = new JSONObject(sInfos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Writing back only when an app id is set means a demo run, where APP_ID stays 0,
            // never stores the loaded JSON in preferences.
            if (getAppId() != 0 && jsonApp != null) {
                setJsonApp(context, jsonApp);
            }
        }
        return jsonApp;
    }

    public void setFacebookPreferences(boolean authentication) {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("facebookAuth", authentication).commit();
    }

    public boolean getFacebookAuthenticate() {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("facebookAuth", false);
    }

    public void setMailingListRegistered(boolean registered) {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("mailing_list", registered).commit();
    }

    public boolean getMailingListRegistered() {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("mailing_list", false);
    }

    /**
     * One player for each Application instance, created on first request and shared by every
     * caller afterwards.
     */
    public MediaPlayer getMediaPlayer() {
        if (player == null) {
            this.player = new MediaPlayer();
        }
        return this.player;
    }

    /**
     * Returns SUCCESS only when appJson is non-null and its "categories" array has at least one
     * entry; a missing key or an empty array gives FAILED.
     */
    public ABResult checkForIntegrity(Activity activity, JSONObject appJson) {
        ABResult result = ABResult.FAILED;
        if (appJson != null && appJson.has("categories")) {
            JSONArray jsonArray = appJson.optJSONArray("categories");
            if (jsonArray.length() > 0) {
                result = ABResult.SUCCESS;
            }
        }
        return result;
    }

    public void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
        Utilities.logout(activity, listener);
    }

    /*
     * Checks whether the page requires authentication. If so, the auth flow
     * runs on the UI thread; otherwise the listener gets SUCCESS right away.
     */
    public void checkAuthApp(final Activity activity, final View view, JSONObject json, final OnABAuthListener listener, final boolean isHome) {
        JSONObject pageoption = null;
        JSONObject auth = null;
        boolean enable = false;
        try {
            // Each level is checked for null so that a page with no pageoption, or pageoption with
            // no auth object, falls through to SUCCESS.
            if (json != null) {
                if (json.has("pageoption"))
                    pageoption = json.optJSONObject("pageoption");
            }
            if (pageoption != null)
                auth = pageoption.optJSONObject("auth");
            // An auth object with no "enable" key counts as enabled because of the true default.
            if (auth != null)
                enable = auth.optBoolean("enable", true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (auth != null && enable) {
            prepareRunnableMainThread(activity, new Runnable() {

                @Override
                public void run() {
                    Utilities.checkForAppAuth(activity, view, listener, isHome);
                }
            });
        } else {
            // Without auth, the listener runs at once on the calling thread; with auth,
            // Utilities.checkForAppAuth runs later on the UI thread and decides the result.
            listener.onAuthListener(ABResult.SUCCESS);
        }
    }

    /**
     * With a null parent the runnable is dropped without running, so any callback it would have
     * fired is never called.
     */
    public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
        if (parent != null) {
            parent.runOnUiThread(runnable);
        }
    }

    /**
     * When pageoption exists but has no "auth" key, both logout button flags are cleared. When
     * pageoption is missing, the flags are left as they are.
     */
    public void checkForAuth(Activity activity) {
        JSONObject jsonApp = getJsonApp(activity);
        try {
            JSONObject pageoption = jsonApp.optJSONObject("pageoption");
            if (pageoption != null && !pageoption.has("auth")) {
                setButtonLogout(activity, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog appears only when the mailing-list config is enabled and the user hasn't already
     * answered. Otherwise the callback gets SUCCESS at once, so callers can chain on it either
     * way.
     */
    public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
        JSONObject mailingList = Utilities.getMailingListEnabled(activity);
        if (mailingList != null && mailingList.optBoolean("enable", false) && getMailingListRegistered() == false) {
            final String mailingListMessageThanks = mailingList.optString("message_thx", "");
            final String mailingListMessage = mailingList.optString("message", "");
            final Runnable yesClick = new Runnable() {
                @Override
                public void run() {
                    Utilities.hideSoftwareKeyboard(activity);
                    boolean cancel = false;
                    EditText emailView = activity.findViewById(R.id.email);
                    String emailSet = emailView.getText().toString();
                    EmailValidator emailValidator = EmailValidator.getInstance();
                    // An empty address or one that EmailValidator rejects cancels the signup: the
                    // message bar asks the user to retry and the callback isn't called on this
                    // path.
                    if (TextUtils.isEmpty(emailSet) || !emailValidator.isValid(emailSet))
                        cancel = true;
                    MessageBar mMessageBar = getAbMessageBar(activity, false);
                    if (cancel) {
                        mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {

                            }
                        });
                    } else {
                        // The registered flag is set before the request is sent, and the request
                        // has no listener. The dialog won't be shown again even if the server call
                        // fails.
                        setMailingListRegistered(true);
                        activity.findViewById(R.id.login).setVisibility(View.GONE);
                        HashMap<String, String> data = new HashMap<String, String>();
                        String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
                        data.put("email", emailSet);
                        Utilities.getRemoteFile(activity, sUrl, data, null, false);
                        // On a valid signup the callback fires only when the user taps OK on the
                        // thank-you message.
                        mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {
                                callback.callback(ABResult.SUCCESS);
                            }
                        });
                    }
                }
            };
            final Runnable noClick = new Runnable() {
                @Override
                public void run() {
                    // Declining also sets the registered flag, so one answer of either kind stops
                    // the prompt for good.
                    setMailingListRegistered(true);
                    callback.callback(ABResult.SUCCESS);
                }
            };
            prepareRunnableMainThread(activity, new Runnable() {

                @Override
                public void run() {
                    // The dialog is built on the UI thread because it inflates and changes views.
                    View view = Utilities.inflateLoginView(activity);
                    Utilities.prepareDialogStyle(activity, view);
                    TextView messageView = view.findViewById(R.id.message);
                    EditText emailView = view.findViewById(R.id.email);
                    messageView.setText(mailingListMessage);
                    emailView.setHint("email@");
                    emailView.setText("");
                    emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    emailView.setVisibility(View.VISIBLE);
                    Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
                }
            });
        } else {
            callback.callback(ABResult.SUCCESS);
        }
    }

    /**
     * Every path that parses the response ends with SUCCESS, so a missing promo or a bad response
     * lets the caller go on as if the popup had been closed.
     */
    public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
        Utilities.hideSoftwareKeyboard(activity);

        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

        // The promo URL is the current server plus the get_promo_popup format filled with the
        // static app id.
        String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), AppsBuilderApplication.getAppId());
        Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(DownloadData response) {
                try {
                    final String content = new JSONObject(response._result).optString("message");
                    if (TextUtils.isEmpty(content)) {
                        listener.callback(ABResult.SUCCESS);
                    } else {
                        // Views are changed inside container.post, because the download callback
                        // may not run on the UI thread.
                        final ViewGroup container = activity.findViewById(android.R.id.content);
                        container.post(new Runnable() {

                            @Override
                            public void run() {
                                // inflate with a root attaches the popup to the activity content
                                // and returns that root, which is why the popup container is
                                // looked up afterwards.
                                final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
                                mContainer.setVisibility(View.VISIBLE);
                                WebView mWebView = mContainer.findViewById(R.id.content);
                                TextView mButton = mContainer.findViewById(R.id.mbButton);
                                mButton.setText("OK");
                                mButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        mContainer.setVisibility(View.INVISIBLE);
                                        listener.callback(ABResult.SUCCESS);
                                    }
                                });
                                // The HTML is loaded with the server as base URL, so relative
                                // links in the promo content resolve against it.
                                mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.callback(ABResult.SUCCESS);
                }
            }
        }, false);
    }

    // routine to add JSONArray contents in json content tree
    public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
        // Null or empty positions leave the tree unchanged.
        if ((position != null && position.size() == 0) || position == null) {
            // no position given, nothing to add
        } else {
            try {
                // This changes the shared in-memory JSON returned by getJsonApp; setJsonApp isn't
                // called, so the change isn't stored in preferences. Example: position [2, 0] goes
                // down to categories[2].child and sets "child" on element 0 of that array. An
                // index out of range raises JSONException, which is caught, and nothing is added.
                JSONArray categories = getJsonApp(activity).getJSONArray("categories");
                int i = 0;
                for (i = 0; i < position.size() - 1; i++) {
                    categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
                }
                categories.getJSONObject(position.get(i)).put("child", childCategories);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * return object from content tree
     */
    public static JSONObject getABCategory(Activity activity, ArrayList<Integer> positions) {
        JSONObject json = getJsonApp(activity);
        // Null or empty positions return the whole app JSON rather than a category.
        if ((positions != null && positions.size() == 0) || positions == null) {
            // no positions given, return the whole app json
        } else {
            try {
                // Each index except the last selects a category whose "child" array becomes the
                // next level; the last index picks the object returned. Example: [1, 3] returns
                // categories[1].child[3]. A bad index or a null app JSON gives null.
                JSONArray categories = json.getJSONArray("categories");
                int i = 0;
                for (i = 0; i < positions.size() - 1; i++) {
                    categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");
                }
                json = categories.getJSONObject(positions.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            } catch (NullPointerException e) {
                e.printStackTrace();
                json = null;
            }
        }
        return json;
    }

    public interface OnABAuthListener {
        public void onAuthListener(ABResult result);
    }

    public interface OnJobCompleteListener {
        public void callback(ABResult result);
    }

    public static enum ABResult {
        SUCCESS, FAILED
    }

    public static enum ABMode {
        DEMO, RELEASE, PUSH
    }

    /* Facebook authentication */
    public void facebookLoginClicked(Activity activity, String facebookId, Bundle savedInstanceState, OnABAuthListener callback) {
        this.activity = activity;
        authCallback = callback;
        Session session = null;
        if (savedInstanceState != null) {
            session = Session.restoreSession(activity, null, this, savedInstanceState);
        }
        if (session == null) {
            session = new Session.Builder(activity).setApplicationId(facebookId).build();
        }
        Session.setActiveSession(session);
        // A session whose token was loaded from storage is opened straight away for reading.
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            session.openForRead(new Session.OpenRequest(activity).setCallback(this));
        }

        // Sessions that are new, closed or failed open only when the network is up; otherwise the
        // user sees a connection message and the callback isn't called.
        if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
            if (Utilities.isNetworkAvailable(activity)) {
                if (!session.isOpened() && !session.isClosed()) {
                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(activity).setCallback(this));
                } else {
                    Session.openActiveSession(activity, true, this);
                    facebookSessionStarted = true;
                }
            } else {
                ((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
            }
        }
    }

    /**
     * Every session state change from the Facebook SDK goes through facebookView.
     */
    @Override
    public void call(Session session, SessionState state, Exception exception) {
        facebookView(session);
    }

    private void facebookView(final Session session) {
        // Each callback that sees an opened session stores the Facebook flag and reports SUCCESS
        // straight away. The server registration runs on its own thread and doesn't hold back the
        // callback.
        if (session.isOpened()) {
            setFacebookPreferences(true);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                    HashMap<String, String> data = new HashMap<String, String>();
                    String url = app.getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId());
                    data.put("token", session.getAccessToken());
                    Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {

                        @Override
                        public void onAsyncDownloadComplete(DownloadData response) {
                            try {
                                JSONObject jResponse = new JSONObject(response._result);
                                // The server reply's user_profile value is stored as a string; a
                                // bad or incomplete reply is ignored and leaves the stored profile
                                // unchanged.
                                app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
                            } catch (Exception e) {
                            }
                        }
                    }, false);
                }
            }).start();

            authCallback.onAuthListener(ABResult.SUCCESS);
        } else {
            if (facebookSessionStarted && session.isClosed()) {
            }
        }
    }

    /**
     * Only a session that isn't closed is closed; its token information is cleared and the
     * Facebook flag is reset.
     */
    public void onClickLogout(Activity activity) {
        AppsBuilderApplication app = ((AppsBuilderApplication) activity.getApplication());
        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }

    public interface OnAsyncDownloadCompleteListener {
        public void onAsyncDownloadComplete(DownloadData response);
    }

    public interface OnAsyncDownloadQueueCompleteListener {
        public void onAsyncDownloadComplete(Utilities.FileRequestQueue response);
    }

    public interface OnAsyncJSONDownloadCompleteListener {
        public void onAsyncDownloadComplete(JSONObject response);
    }

    /**
     * Result of a remote download: _result holds the raw response text, which callers here parse
     * as JSON, and _args carries an extra Bundle.
     */
    static final class DownloadData {
        public String _result;
        public Bundle _args;
    }

    public interface ABSwipeToRefreshListener {
        public void onRefresh();
    }

    /* beacons services */
    public void beacons(final Activity activity, final OnJobCompleteListener callback) {
        if (!hasBeacons(activity)) {
            callback.callback(ABResult.SUCCESS);
        } else {
            JSONObject json = getJsonApp(getApplicationContext());
            JSONArray ibeacons = json.optJSONArray("beacons");
            if (ibeacons != null && ibeacons.length() > 0) {
                List<Integer> ids = new ArrayList<Integer>();
                DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
                dbHelper.open();
                // Every stored beacon is disabled first, so beacons missing from the current JSON
                // stay in the table but disabled, while listed ones get their enabled value from
                // the JSON.
                dbHelper.disableAllBeacons();
                Cursor cursor = dbHelper.getAllBeacons();
                // Collects the ids already in the table to decide, for each JSON entry, between
                // updating an existing row and adding a new one.
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
                }
                cursor.close();
                for (int x = 0; x < ibeacons.length(); x++) {
                    JSONObject ibeacon = ibeacons.optJSONObject(x);
                    if (ids.contains(ibeacon.optInt("id"))) {

                        dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"),
                                ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"),
                                ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                    } else {
                        dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"),
                                ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"),
                                ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                    }
                }
                dbHelper.close();
                // The Bluetooth check's boolean is ignored, so the callback gets SUCCESS whether
                // or not Bluetooth is available.
                Utilities.verifyBluetooth(activity, new OnSuccessListener() {

                    @Override
                    public void callback(boolean response) {
                        callback.callback(ABResult.SUCCESS);
                    }
                });
            }
        }
    }

    public interface OnSuccessListener {
        public void callback(boolean response);
    }

    /* profile services */
    public void setUserProfile(Context context, String profile) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putString("user_profile", profile).commit();
    }

    public String getUserProfile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getString("user_profile", "");
    }

    /**
     * A profile counts only when it is longer than three characters, so an empty string or "{}"
     * (two characters) means disabled, while {"a":1} means enabled.
     */
    public boolean enabledUserProfile(Context context) {
        String profile = getUserProfile(context);
        return profile.length() > 3;
    }

}
