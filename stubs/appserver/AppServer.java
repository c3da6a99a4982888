// Replacement for the app's own server, which cannot be had here: it answers the requests the app sends
// (device registration, promo popup, mailing list, login, Facebook registration, logout) on localhost,
// from the users and promo messages of appserver.json beside it; what is posted is kept in memory.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppServer implements HttpHandler {
    private final HttpServer server;
    private final JSONObject data;
    public final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
    public final List<String> mailingList = new ArrayList<String>();
    public final Map<String, JSONObject> facebookProfiles = new HashMap<String, JSONObject>();
    public final Set<String> loggedIn = new HashSet<String>();

    public AppServer(int port, File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
            }
        }
        System.out.println("appserver: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form);
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            switch (path[0]) {
                case "register_device":
                    String id = form.get("appsbuilderid");
                    if (id == null || id.isEmpty()) {
                        id = "ab" + (devices.size() + 1);
                    }
                    devices.put(id, new JSONObject(form));
                    answer.put("appsbuilderid", id);
                    break;
                case "promo_popup":
                    answer.put("message", data.getJSONObject("promo").optString(path[1], ""));
                    break;
                case "mailing_list_register":
                    mailingList.add(form.get("email"));
                    answer.put("registered", form.get("email"));
                    break;
                case "login":
                    JSONArray users = data.getJSONArray("users");
                    answer.put("error", "Wrong email or password.");
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject user = users.getJSONObject(i);
                        if (user.getString("email").equals(form.get("email")) && user.getString("password").equals(form.get("password"))) {
                            JSONObject profile = new JSONObject(user.toString());
                            profile.remove("password");
                            loggedIn.add(profile.getString("id"));
                            answer = new JSONObject().put("user_profile", profile);
                        }
                    }
                    break;
                case "facebook_register":
                    String token = form.get("token");
                    if (!facebookProfiles.containsKey(token)) {
                        facebookProfiles.put(token, new JSONObject().put("id", "fb" + (facebookProfiles.size() + 1)).put("app_id", path[1]));
                    }
                    loggedIn.add(facebookProfiles.get(token).getString("id"));
                    answer.put("user_profile", facebookProfiles.get(token));
                    break;
                case "logout":
                    answer.put("logout", loggedIn.remove(form.get("id")));
                    break;
                default:
                    status = 404;
                    answer.put("error", "Unknown request.");
            }
        } catch (JSONException e) {
            status = 500;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
