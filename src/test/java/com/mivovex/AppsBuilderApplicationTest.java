/*
 * Robolectric tests that drive AppsBuilderApplication, AppsBuilderMain, Utilities, the beacon
 * database and the message bar against a local AppServer, started once from a stub JSON file on
 * baseurl's port. setUp clears the static jsonApp by reflection, so each test starts with no app
 * JSON loaded, and results collects every ABResult a listener reports. Requests finish on their
 * own threads and post to the main looper, so tests wait with await, which idles that looper
 * between polls, and click idles it after each tap.
 */
package com.mivovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import appserver.AppServer;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.Session;
import com.mivovex.AppsBuilderApplication.ABResult;
import com.parse.ParseInstallation;
import com.parse.ParseReset;
import com.sun.net.httpserver.HttpServer;
import com.urbanairship.UAirship;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderApplicationTest {
    /**
     * Static, so the server binds its port once for the whole class; later tests reuse it and see
     * entries that earlier tests left in its maps.
     */
    private static AppServer server;
    private AppsBuilderApplication app;
    private Activity activity;
    private final List<ABResult> results = new ArrayList<ABResult>();

    @Before
    public void setUp() throws Exception {
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        if (server == null) {
            // The port comes from the baseurl resource, so requests built from app.getServer()
            // reach this stub.
            server = new AppServer(Uri.parse(app.getString(R.string.baseurl)).getPort(), new File("stubs/appserver/appserver.json"));
        }
        // Without clearing this private static field, a JSON set by one test would carry over into
        // the next.
        Field jsonApp = AppsBuilderApplication.class.getDeclaredField("jsonApp");
        jsonApp.setAccessible(true);
        jsonApp.set(null, null);
        // A plain Activity for tests that need a window but not AppsBuilderMain's start-up.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Resets Parse's static state so the push test's set-up does not carry over.
        ParseReset.reset();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 polls 25 ms apart, about 10 seconds, each running posted main-looper tasks
        // first; the final assert fails the test if the condition never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted, such as a message bar update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AppsBuilderMain start(Intent intent) {
        return Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
    }

    private static String page(Activity activity) {
        // The first child of content is the TextView that AppsBuilderMain sets as its page.
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void releaseStartRunsTheStartUpChain() throws Exception {
        // One category passes the integrity check, one beacon gets stored, and the enabled mailing
        // list shows its message, so the chain runs all three jobs.
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"categories\": [{}], \"beacons\": [{\"id\": 7}],"
                + " \"mailing_list\": {\"enable\": true, \"message\": \"Join us\"}}"));
        AppsBuilderMain main = start(null);
        assertEquals("RELEASE", page(main));
        assertEquals(1, beacons().size());
        // The mailing list dialog can only be up if beacons reported SUCCESS.
        assertEquals("Join us", text(main, R.id.message));
        // Declining still reports SUCCESS, which lets the chain reach the promo popup.
        click(main, R.id.no);
        // The popup may appear later, so the test polls for its container.
        await(() -> main.findViewById(R.id.promopopupContainer) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.promopopupContainer).getVisibility());
    }

    @Test
    public void pushStartShowsThePushText() {
        // The intent carries only the push extra; the test expects mode PUSH and the extra's text
        // in the message bar.
        AppsBuilderMain main = start(new Intent().putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale today"));
        assertEquals("PUSH", page(main));
        assertEquals("Sale today", text(main, R.id.mbMessage));
    }

    @Test
    public void releaseStartRegistersTheDevice() throws Exception {
        start(null);
        // Registration runs in the background, and the id stays empty until the server's answer is
        // stored.
        await(() -> !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
        String id = AppsBuilderApplication.getAppsBuilderId(app);
        assertTrue(server.devices.containsKey(id));
        int devices = server.devices.size();
        // The stored entry object is kept so the test can tell when the server replaces it.
        JSONObject first = server.devices.get(id);
        start(null);
        // A second start sends the same id back, so the server replaces that entry instead of
        // adding one, and the device keeps its id.
        await(() -> server.devices.get(id) != first);
        assertEquals(devices, server.devices.size());
        assertEquals(id, AppsBuilderApplication.getAppsBuilderId(app));
    }

    @Test
    public void releaseBuildUsesBaseurlWhateverServerIsSet() {
        // The test expects a release build to ignore setServer and keep answering baseurl.
        app.setServer(activity, "http://elsewhere/");
        assertEquals(app.getString(R.string.baseurl), app.getServer());
    }

    @Test
    public void contentAddedToTheTreeIsFoundThere() throws Exception {
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"categories\": [{\"title\": \"A\"}, {\"title\": \"B\"}]}"));
        // Position [1] names the second category, B.
        ArrayList<Integer> position = new ArrayList<Integer>(Arrays.asList(1));
        app.addContentToTree(activity, position, new JSONArray("[{\"title\": \"B1\"}]"));
        // [1, 0] then reaches the first child added under B, while [0, 0] under A, which has no
        // children, gives null.
        position.add(0);
        assertEquals("B1", AppsBuilderApplication.getABCategory(activity, position).getString("title"));
        assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 0))));
    }

    @Test
    public void feedIsHandedOnOnce() throws Exception {
        // The returned key reads the feed once: after getFeed it is gone from the shared
        // preferences.
        String key = app.setNextFeed(activity, new JSONObject("{\"title\": \"news\"}"));
        assertEquals("news", app.getFeed(activity, key).getString("title"));
        assertFalse(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(key));
    }

    @Test
    public void pushSetUpAppliesOnTheNextOnCreate() throws Exception {
        // The ids are stored before onCreate runs again, since push set-up happens there.
        AppsBuilderApplication.setAppsBuilderId(app, "ab-push");
        AppsBuilderApplication.setParseInfo(app, "parse-app", "parse-key");
        AppsBuilderApplication.setUrbanairshipInfo(app, "sender", "key", "secret");
        // Reset so Parse starts fresh inside onCreate.
        ParseReset.reset();
        app.onCreate();
        assertTrue(ParseInstallation.getCurrentInstallation().getList("appsbuilderid").contains("ab-push"));
        // onCreate records the Parse installation id under the parse key of services, the store
        // setServiceEvent writes.
        assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), new JSONObject(
                app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("services", "")).getString("parse"));
        assertEquals("sender", UAirship.shared().getAirshipConfigOptions().gcmSender);
        assertEquals("key", UAirship.shared().getAirshipConfigOptions().developmentAppKey);
        assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());
        assertEquals(0, UAirship.shared().getAirshipConfigOptions().additionalGCMSenderIds.length);

        // Null values remove the keys instead of storing nulls.
        AppsBuilderApplication.setParseInfo(app, null, null);
        AppsBuilderApplication.setUrbanairshipInfo(app, null, null, null);
        assertFalse(app.getParseInfo(app).has("application_id"));
        assertFalse(app.getUrbanairshipInfo(app).has("gcm_sender"));
    }

    @Test
    public void facebookLoginRegistersWithTheServer() throws Exception {
        // With a network, the Facebook login reports SUCCESS at once; the profile arrives later
        // from the server.
        app.facebookLoginClicked(activity, "fb-app", null, results::add);
        assertEquals(Arrays.asList(ABResult.SUCCESS), results);
        assertTrue(app.getFacebookAuthenticate());
        await(() -> app.enabledUserProfile(app));
        String token = Session.getActiveSession().getAccessToken();
        // The stub server maps each access token to a profile, and the stored profile must equal
        // its JSON text.
        assertEquals(server.facebookProfiles.get(token).toString(), app.getUserProfile(app));

        // Logout closes the session, so its token becomes null.
        app.onClickLogout(activity);
        assertFalse(app.getFacebookAuthenticate());
        assertNull(Session.getActiveSession().getAccessToken());
    }

    @Test
    public void facebookLoginOfflineShowsAMessage() {
        // Robolectric's ConnectivityManager then reports no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.facebookLoginClicked(activity, "fb-app", null, results::add);
        assertEquals("Check your internet connection", text(activity, R.id.mbMessage));
        // Offline, the listener is never called.
        assertTrue(results.isEmpty());
    }

    @Test
    public void startWithGpsConnectsTheLocationClient() {
        // The permission is granted and a GPS fix is simulated before start, so the test expects
        // the connected location client to return that fix's latitude.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        start(null);
        assertEquals(45.5, AppsBuilderApplication.getGoogleServicesLocationClient(app).getLastLocation().getLatitude(), 0);
    }

    @Test
    public void freshInstallStartsOnTheShippedJson() throws Exception {
        // A release build without a readable cache file gets no JSON yet, and the next call tries again.
        app.setAppId(activity, 12345);
        // The wrapper swaps in the system's assets, which the test relies on having no app.json,
        // so the shipped file cannot be read.
        assertNull(AppsBuilderApplication.getJsonApp(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        }));
        // With the app's own assets the next call loads the shipped JSON, which the test expects
        // to hold one category.
        assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, AppsBuilderApplication.getJsonApp(app)));
        assertEquals(1, AppsBuilderApplication.getJsonApp(app).getJSONArray("categories").length());
        // An empty categories array fails the integrity check.
        assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\": []}")));
    }

    @Test
    public void failedDownloadStillReachesItsListener() throws Exception {
        List<String> answers = new ArrayList<String>();
        // The stub does not serve this path; the error status throws in getInputStream, and the
        // listener still gets "".
        Utilities.getRemoteFile(app, app.getServer() + "no_such_path", null, response -> answers.add(response._result), false);
        await(() -> answers.equals(Arrays.asList("")));
    }

    private View authPage() throws Exception {
        View page = new View(activity);
        activity.setContentView(page);
        // A pageoption.auth object makes the page need a login; the final true matches the home
        // flag that checkForAppAuth passes to setButtonLogout.
        app.checkAuthApp(activity, page, new JSONObject("{\"pageoption\": {\"auth\": {}}}"), results::add, true);
        return page;
    }

    @Test
    public void pageLoginAsksTheServer() throws Exception {
        View page = authPage();
        // The page stays hidden while the login view is shown.
        assertEquals(View.INVISIBLE, page.getVisibility());
        // With empty fields, yes is handled locally and no request is sent.
        click(activity, R.id.yes);
        assertEquals("Please insert email and password.", text(activity, R.id.mbMessage));
        ((EditText) activity.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText("wrong");
        click(activity, R.id.yes);
        // The stub's error text replaces the default login failure text.
        await(() -> text(activity, R.id.mbMessage).equals("Wrong email or password."));
        // A refused login reports nothing, so the dialog waits for another try.
        assertTrue(results.isEmpty());

        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        click(activity, R.id.yes);
        await(() -> results.equals(Arrays.asList(ABResult.SUCCESS)));
        assertEquals("Ann", new JSONObject(app.getUserProfile(app)).getString("name"));
        // The home flag from authPage reaches the logout button state.
        assertTrue(app.getButtonLogoutEnabled(app) && app.isButtonMenuLogoutHome(app));
        assertEquals(View.VISIBLE, page.getVisibility());
        // Success hides the login and shows the page again.
        assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
    }

    @Test
    public void pageLoginRefusedWithNo() throws Exception {
        authPage();
        click(activity, R.id.no);
        // Pressing no reports exactly one FAILED.
        assertEquals(Arrays.asList(ABResult.FAILED), results);
    }

    @Test
    public void logoutClearsTheProfile() throws Exception {
        // With profile id 1 marked as logged in on the stub, the stub answers the logout with its
        // logout JSON.
        app.setUserProfile(app, "{\"id\": \"1\"}");
        app.setButtonLogout(app, true, true);
        server.loggedIn.add("1");
        List<String> answers = new ArrayList<String>();
        app.logout(activity, response -> answers.add(response._result));
        await(() -> answers.size() == 1);
        assertEquals("{\"logout\":true}", answers.get(0));
        // Profile and logout button are both cleared once the answer arrives.
        assertFalse(app.enabledUserProfile(app) || app.getButtonLogoutEnabled(app));
    }

    @Test
    public void mailingListTakesAValidEmail() throws Exception {
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"mailing_list\": {\"enable\": true, \"message_thx\": \"Thanks\"}}"));
        app.mailingList(activity, results::add);
        ((EditText) activity.findViewById(R.id.email)).setText("not-an-email");
        click(activity, R.id.yes);
        assertEquals("Please insert a valid email.", text(activity, R.id.mbMessage));
        assertFalse(app.getMailingListRegistered());

        ((EditText) activity.findViewById(R.id.email)).setText("joe@example.com");
        click(activity, R.id.yes);
        // message_thx from the JSON becomes the thank-you text.
        assertEquals("Thanks", text(activity, R.id.mbMessage));
        assertTrue(app.getMailingListRegistered());
        await(() -> server.mailingList.contains("joe@example.com"));
        // The job's SUCCESS waits for a tap on the thank-you bar's button, not for the server.
        assertTrue(results.isEmpty());
        click(activity, R.id.mbButton);
        assertEquals(Arrays.asList(ABResult.SUCCESS), results);
    }

    @Test
    public void mailingListDeclinedWithNo() throws Exception {
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"mailing_list\": {\"enable\": true}}"));
        app.mailingList(activity, results::add);
        click(activity, R.id.no);
        // Declining reports SUCCESS and also marks the list as registered.
        assertEquals(Arrays.asList(ABResult.SUCCESS), results);
        assertTrue(app.getMailingListRegistered());
    }

    @Test
    public void messageBarHidesOnTapAndCallsBack() {
        // Icon -1 means no drawable; the listener records SUCCESS on tap.
        app.getAbMessageBar(activity, false).show("Hello", "OK", -1, () -> results.add(ABResult.SUCCESS));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.messageBar).getVisibility());
        assertEquals("Hello", text(activity, R.id.mbMessage));
        click(activity, R.id.mbButton);
        assertEquals(View.GONE, activity.findViewById(R.id.messageBar).getVisibility());
        assertEquals(Arrays.asList(ABResult.SUCCESS), results);
    }

    private List<String> beacons() {
        DBBeaconsAdapter db = new DBBeaconsAdapter(app);
        db.open();
        List<String> rows = new ArrayList<String>();
        Cursor cursor = db.getAllBeacons();
        while (cursor.moveToNext()) {
            // Columns go by index: _id, enabled, uuid and timeout, as in "1 1 u1 5".
            rows.add(cursor.getInt(0) + " " + cursor.getInt(1) + " " + cursor.getString(2) + " " + cursor.getInt(10));
        }
        cursor.close();
        // Closing the helper closes the database that open obtained.
        db.close();
        return rows;
    }

    @Test
    public void beaconsAreStoredAndUpdated() throws Exception {
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\": [{\"id\": 1, \"enabled\": true, \"uuid\": \"u1\", \"timeout\": 5},"
                + " {\"id\": 2, \"enabled\": true, \"uuid\": \"u2\"}]}"));
        app.beacons(activity, results::add);
        // Beacon 2 has no timeout and is stored with 0.
        assertEquals(Arrays.asList("1 1 u1 5", "2 1 u2 0"), beacons());
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\": [{\"id\": 1, \"enabled\": true, \"uuid\": \"u1b\", \"timeout\": 9}]}"));
        app.beacons(activity, results::add);
        // Beacon 1 is updated in place; beacon 2, missing from the new JSON, is kept but disabled.
        assertEquals(Arrays.asList("1 1 u1b 9", "2 0 u2 0"), beacons());
        assertEquals(Arrays.asList(ABResult.SUCCESS, ABResult.SUCCESS), results);
    }

    @Test
    public void imageLandsInTheCache() throws Exception {
        // The bytes the local server returns for every path.
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        // Port 0 lets the system pick a free port, which is read back for the url.
        HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        String url = "http://localhost:" + images.getAddress().getPort() + "/dot.png";
        ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
        // Passing 0 for both resource ids sets no default or error drawable on the ImageView.
        loader.get(url, ImageLoader.getImageListener(new ImageView(activity), 0, 0));
        // With width and height 0, isCached checks the same cache key that get used.
        await(() -> loader.isCached(url, 0, 0));
        // A delay of 0 stops the server at once.
        images.stop(0);
    }
}
