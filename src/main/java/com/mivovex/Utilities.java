/*
 * Gathers static helpers used by the application class: background network requests whose answers
 * come back on the main thread, device registration and login/logout against app.getServer(),
 * push-service ids in the shared preferences, and a login view inside the activity's content.
 * Every request goes through getRemoteFile, which fills a DownloadData and posts the listener call
 * to the main looper, so listeners may touch views. checkForAppAuth calls inflateLoginView,
 * prepareDialogStyle and prepareRunnableAuth in that order, since the later two work on the view
 * the first returns.
 */
package com.mivovex;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mivovex.AppsBuilderApplication.ABResult;
import com.mivovex.AppsBuilderApplication.DownloadData;
import com.mivovex.AppsBuilderApplication.OnABAuthListener;
import com.mivovex.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.mivovex.AppsBuilderApplication.OnSuccessListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class Utilities {

    /**
     * Downloads the url on a thread of its own: a GET when data is null, a form POST of data
     * otherwise. The listener, if any, gets the body on the main thread, or "" when the request
     * failed.
     */
    public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, boolean cache) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final DownloadData response = new DownloadData();
                // Starting from "" means any IOException leaves the listener an empty body rather
                // than null. That includes an HTTP error status, which makes getInputStream throw.
                response._result = "";
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (data != null) {
                        StringBuilder form = new StringBuilder();
                        for (Map.Entry<String, String> field : data.entrySet()) {
                            // Fields are joined with & and each key and value is URL-encoded as
                            // UTF-8, so {a: "x y"} becomes a=x+y; the order follows HashMap
                            // iteration and is not fixed.
                            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                                    .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
                        }
                        // With doOutput set, the connection sends a POST; this must happen before
                        // getOutputStream is called.
                        connection.setDoOutput(true);
                        // The body is written first; getInputStream then completes the request and
                        // reads the status.
                        connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
                    }
                    response._result = readStream(connection.getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    // A Handler on the main looper moves the callback off the worker thread, so
                    // listeners can change views.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onAsyncDownloadComplete(response);
                        }
                    });
                }
            }
        }).start();
    }

    private static String readStream(InputStream stream) {
        // The \A delimiter matches only at the start of input, so one next() returns the whole
        // stream; an empty stream gives "" through hasNext.
        Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, as in the offline test.
        return network != null && network.isConnected();
    }

    public static void hideSoftwareKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (focus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Push services' registration ids, kept as one JSON object under "services".
     */
    public static void setServiceEvent(Context context, String service, String id) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        try {
            // Reads the stored object, or {} the first time, so each service keeps its own key and
            // a second call for the same service overwrites its id.
            JSONObject services = new JSONObject(settings.getString("services", "{}"));
            // commit writes synchronously, so a registerDevice call right after sees the new id.
            settings.edit().putString("services", services.put(service, id).toString()).commit();
        } catch (JSONException e) {
            // A stored value that is not JSON leaves the preference unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Sends the app id, the device's appsbuilderid ("" before the first registration) and the
     * push services' ids, and stores the appsbuilderid that the server answers.
     */
    public static void registerDevice(final Activity activity) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("app_id", activity.getString(R.string.app_id));
        data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
        // services goes out as the raw JSON string kept by setServiceEvent.
        data.put("services", activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("services", "{}"));
        getRemoteFile(activity, app.getServer() + activity.getString(R.string.register_device), data, new OnAsyncDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(DownloadData response) {
                try {
                    // An answer that is not JSON or lacks appsbuilderid, including the "" of a
                    // failed request, throws here and keeps the stored id.
                    AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("appsbuilderid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, false);
    }

    /**
     * The app JSON shipped with the app, assets/app.json.
     */
    public static String getCacheJsonFile(Context context) {
        try {
            // A missing or unreadable asset yields "", which is not valid JSON for callers that
            // parse it.
            return readStream(context.getAssets().open("app.json"));
        } catch (IOException e) {
            return "";
        }
    }

    public static JSONObject getMailingListEnabled(Activity activity) {
        // optJSONObject gives null when mailing_list is missing or is not an object.
        return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
    }

    public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The listener is called at once, on the caller's thread, with false when the device has
        // no Bluetooth adapter or it is switched off.
        listener.callback(adapter != null && adapter.isEnabled());
    }

    /**
     * The login view inside the activity's content, inflated there on first use.
     */
    public static View inflateLoginView(Activity activity) {
        // Looking it up first keeps repeated calls from adding a second login view.
        View view = activity.findViewById(R.id.login);
        if (view == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            // inflate with a root attaches the layout and returns that root, so the login view is
            // looked up by id inside it.
            view = activity.getLayoutInflater().inflate(R.layout.login, content).findViewById(R.id.login);
        }
        return view;
    }

    public static void prepareDialogStyle(Activity activity, View view) {
        // A clickable view takes the taps itself, so they do not fall through to the page beneath.
        view.setClickable(true);
        view.bringToFront();
        view.setVisibility(View.VISIBLE);
    }

    public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean password) {
        // With password false, the password field is hidden.
        view.findViewById(R.id.password).setVisibility(password ? View.VISIBLE : View.GONE);
        // yes leaves the dialog open; the yes runnable decides when to hide it, so a failed check
        // can show a message and let the user retry.
        view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                yes.run();
            }
        });
        view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // no always hides the dialog before running the no runnable.
                view.setVisibility(View.GONE);
                no.run();
            }
        });
    }

    /**
     * Asks for email and password unless the user has a profile already; the page's view stays
     * hidden until the server accepts them.
     */
    public static void checkForAppAuth(final Activity activity, final View view, final OnABAuthListener listener, final boolean isHome) {
        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // An existing profile short-circuits: no dialog appears, the logout button is shown and
        // SUCCESS is reported synchronously.
        if (app.enabledUserProfile(activity)) {
            app.setButtonLogout(activity, true, isHome);
            listener.onAuthListener(ABResult.SUCCESS);
            return;
        }
        // INVISIBLE keeps the page's layout space while it stays hidden behind the login.
        view.setVisibility(View.INVISIBLE);
        final View login = inflateLoginView(activity);
        prepareDialogStyle(activity, login);
        ((TextView) login.findViewById(R.id.message)).setText("Please log in.");
        final EditText email = login.findViewById(R.id.email);
        final EditText password = login.findViewById(R.id.password);
        prepareRunnableAuth(activity, login, new Runnable() {

            @Override
            public void run() {
                hideSoftwareKeyboard(activity);
                // Empty fields never reach the server, and the dialog stays up for another try.
                if (TextUtils.isEmpty(email.getText()) || TextUtils.isEmpty(password.getText())) {
                    app.getAbMessageBar(activity, false).show("Please insert email and password.", "OK", -1, null);
                    return;
                }
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("email", email.getText().toString());
                data.put("password", password.getText().toString());
                getRemoteFile(activity, app.getServer() + activity.getString(R.string.login), data, new OnAsyncDownloadCompleteListener() {

                    @Override
                    public void onAsyncDownloadComplete(DownloadData response) {
                        JSONObject answer;
                        try {
                            // A failed request gives "", which becomes {} and lands in the error
                            // branch with the default text.
                            answer = new JSONObject(response._result);
                        } catch (JSONException e) {
                            answer = new JSONObject();
                        }
                        JSONObject profile = answer.optJSONObject("user_profile");
                        if (profile == null) {
                            // The server's error text wins over the default; the listener is not
                            // called, so the dialog waits for another attempt, as the
                            // wrong-password test shows.
                            app.getAbMessageBar(activity, false).show(answer.optString("error", "Login failed."), "OK", -1, null);
                        } else {
                            // Profile and timeout are stored first, then the logout button and the
                            // page are shown, and SUCCESS comes last, so listeners see a signed-in
                            // state.
                            app.setUserProfile(activity, profile.toString());
                            app.setTimeoutAuthentication(activity);
                            app.setButtonLogout(activity, true, isHome);
                            login.setVisibility(View.GONE);
                            view.setVisibility(View.VISIBLE);
                            listener.onAuthListener(ABResult.SUCCESS);
                        }
                    }
                }, false);
            }
        }, new Runnable() {

            @Override
            public void run() {
                // The page view stays INVISIBLE after no; only the login view is hidden.
                listener.onAuthListener(ABResult.FAILED);
            }
        }, true);
    }

    /**
     * Ends the login on the server, then forgets the profile and the logout button.
     */
    public static void logout(final Activity activity, final OnAsyncDownloadCompleteListener listener) {
        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        HashMap<String, String> data = new HashMap<String, String>();
        try {
            // A missing or non-JSON profile sends an empty id, and optString also gives "" when
            // the profile has no id.
            data.put("id", new JSONObject(app.getUserProfile(activity)).optString("id"));
        } catch (JSONException e) {
            data.put("id", "");
        }
        getRemoteFile(activity, app.getServer() + activity.getString(R.string.logout), data, new OnAsyncDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(DownloadData response) {
                // Local state is cleared whatever the server answered, even when the request
                // failed.
                app.setUserProfile(activity, "");
                app.setButtonLogout(activity, false, false);
                // The caller's listener runs only after the profile and button are cleared.
                listener.onAsyncDownloadComplete(response);
            }
        }, false);
    }

    /**
     * The queue type that OnAsyncDownloadQueueCompleteListener hands on.
     */
    public static class FileRequestQueue {
    }
}
