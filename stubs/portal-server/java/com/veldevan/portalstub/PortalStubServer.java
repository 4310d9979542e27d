/*
 * Stand-in for the insurer's portal REST API (v1/token, v1/api/..., base URL setting portal_base_url),
 * for its remote configuration file (setting config_url) and for its SSO sign-in page
 * (as/authorization.oauth2, setting sso_base_url), and for Google's maps web APIs (maps/api/...,
 * settings directions_url, maps_api_base_url), none of which can be reached here. Serves, on
 * 127.0.0.1 only, the endpoints the app's jobs call, over the in-memory PortalStore seeded from
 * portal-seed.json. Plain JDK HttpServer plus Gson.
 *
 *   PortalStubServer server = new PortalStubServer(0).start();   // 0 = any free port
 *   server.baseUrl();   // http://127.0.0.1:<port>/
 *   server.stop();
 */
package com.veldevan.portalstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends each HTTP request on the loopback address to the first route whose case-insensitive path
 * pattern and method both match. Where the route asks for it, a Bearer token is first resolved to
 * a store user, giving 401 when a required token is absent or unknown. Handlers run one at a time
 * under a lock on the shared in-memory store, and any exception they throw becomes a 400 with a
 * Message body. A path that some route matches but no route's method fits gives 405, and any other
 * path gives 404. The Google-shaped maps endpoints build their answers from coordinates alone, not
 * from map data.
 */
public class PortalStubServer {

    /** The fixed port the settings (res/values/strings_settings.xml) point at. */
    public static final int DEFAULT_PORT = 8765;
    public static final String SEED = "portal-seed.json";

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** 1x1 PNG, served for GZone images. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private final int requestedPort;
    private final PortalStore store;
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public PortalStubServer(int port) {
        this(port, PortalStore.fromResource(SEED));
    }

    PortalStubServer(int port, PortalStore store) {
        this.requestedPort = port;
        this.store = store;
        routes();
    }

    public PortalStubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The store, e.g. for a test to read a password reset code. */
    public PortalStore store() {
        return store;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        PortalStubServer s = new PortalStubServer(port).start();
        System.out.println("Portal stand-in listening on " + s.baseUrl() + " (Ctrl-C stops it)");
    }

    // ---- plumbing ----

    interface Handler {
        Resp handle(Req req) throws Exception;
    }

    /** auth: 0 = none, 1 = Bearer token required, 2 = token optional. */
    private static final class Route {
        final String method;
        final Pattern path;
        final int auth;
        final Handler handler;

        Route(String method, String regex, int auth, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            this.auth = auth;
            this.handler = handler;
        }
    }

    static final class Req {
        String method, path, base, rawQuery;
        Matcher match;
        Map<String, String> query = new LinkedHashMap<>();
        byte[] body;
        String contentType;
        String authorization;
        PortalStore.User user;

        String q(String name) {
            return query.get(name);
        }

        String g(int i) {
            return match.group(i);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            return JsonParser.parseString(text()).getAsJsonObject();
        }

        long pvu() {
            String p = q("pvu") != null ? q("pvu") : q("policyVehicleUnitId") != null ? q("policyVehicleUnitId") : q("subscription");
            return p == null ? -1 : Long.parseLong(p);
        }
    }

    static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static Resp json(int status, JsonElement body) {
        return new Resp(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static Resp ok(JsonElement body) {
        return json(200, body);
    }

    static Resp noContent() {
        return new Resp(204, null, new byte[0]);
    }

    static Resp message(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Message", message);
        return json(status, o);
    }

    static Resp html(int status, String html) {
        return new Resp(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            resp = dispatch(ex);
        } catch (Exception e) {
            resp = message(400, "Bad request: " + e);
        }
        for (Map.Entry<String, String> h : resp.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        if (resp.type != null) ex.getResponseHeaders().add("Content-Type", resp.type);
        boolean empty = resp.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(resp.status, empty ? -1 : resp.body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(resp.body);
            }
        }
        ex.close();
    }

    private Resp dispatch(HttpExchange ex) throws Exception {
        Req req = new Req();
        req.method = ex.getRequestMethod().toUpperCase();
        req.path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        String host = ex.getRequestHeaders().getFirst("Host");
        req.base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
        String raw = req.rawQuery = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                req.query.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        req.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        req.authorization = ex.getRequestHeaders().getFirst("Authorization");
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            req.body = buf.toByteArray();
        }
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.path.matcher(req.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!r.method.equals(req.method)) continue;
            req.match = m;
            if (r.auth != 0) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
                    req.user = store.userForToken(auth.substring(7).trim());
                }
                if (req.user == null && r.auth == 1) {
                    return message(401, "Authorization has been denied for this request.");
                }
            }
            synchronized (store) {
                return r.handler.handle(req);
            }
        }
        return pathKnown ? message(405, "The requested resource does not support http method '" + req.method + "'.")
                : message(404, "No HTTP resource was found that matches the request URI '" + req.path + "'.");
    }

    private void route(String method, String regex, int auth, Handler h) {
        routes.add(new Route(method, regex, auth, h));
    }

    private static final String N = "([^/]+)";
    private static final String B = "v1/api/";

    // ---- the endpoints ----

    private void routes() {
        // session
        route("POST", "v1/token", 0, this::token);
        route("GET", B + "InsuredPersons/self", 1, r -> ok(r.user.person));
        route("POST", B + "account/ChangePassword", 1, this::changePassword);
        route("GET", B + "Password/SendReset", 0, this::sendReset);
        route("POST", B + "Password/ResetWithCode", 0, this::resetWithCode);
        route("POST", B + "account/RegisterWithInvitation", 0, this::registerWithInvitation);

        // SSO (Macif) registration and the sign-in page
        route("GET", B + "TenantSettings/Public", 0, r -> ok(withBase(store.tenantSettings.getAsJsonObject("Public"), r.base)));
        route("GET", B + "TenantSettings", 1, this::tenantSetting);
        route("POST", B + "Macif/Connect", 0, this::macifConnect);
        route("POST", B + "Macif/Connect/Complete", 0, this::macifComplete);
        route("GET", "as/authorization\\.oauth2", 0, this::ssoPage);
        route("POST", "as/authorization\\.oauth2", 0, this::ssoPage);
        route("GET", "tracking", 0, this::trackingPage);
        route("GET", "pages/(faq|info|legal|data-protection)\\.html", 0, r -> html(200, "<html><body><h1>" + r.g(1) + "</h1></body></html>"));

        // user, vehicle, contact
        route("POST", B + "Subscriptions/UpdateUserContactInformation/" + N + "/" + N, 1, this::updateContact);
        route("POST", B + "YoungDriver/RequestUnit", 1, this::requestUnit);
        route("GET", B + "InsuredPersons/LastKnownPosition", 1, this::lastKnownPosition);
        route("PUT", B + "MobileDevices/PushConfig", 1, this::pushConfig);
        route("POST", B + "Notifications/CreateContactFormNotification", 2, this::contactForm);
        route("POST", B + "MZone/Vehicles\\(" + "([^)]*)" + "\\)/_\\.requestAssistance\\(\\)", 1, this::requestAssistance);
        route("GET", B + "Files/Users/" + N + "/profileImage", 1, this::getAvatar);
        route("POST", B + "Files/Users/" + N + "/profileImage", 1, this::postAvatar);
        route("GET", B + "Files/Users/" + N + "/profileImage/Exist", 1, r -> ok(new JsonPrimitive(own(r, r.g(1)) && r.user.avatar != null)));
        route("DELETE", B + "Files/Users/" + N + "/profileImage", 1, this::deleteAvatar);

        // trips and driving analytics
        route("GET", B + "Trips", 1, this::trips);
        route("POST", B + "PreTrips", 1, r -> ok(store.addBatch(r.user, r.json())));
        route("POST", B + "TripBuffer/Confirm", 1, r -> buffered(r, "Confirmed"));
        route("POST", B + "TripBuffer/Reset", 1, r -> buffered(r, "Reset"));
        route("GET", B + "InsuredPersons/Events", 1, this::events);
        route("GET", B + "InsuredPersons/Stats", 1, r -> periodOf(r, (list, p) -> store.summary(list, p[0], p[1])));
        route("GET", B + "InsuredPersons/Feedback", 1, r -> periodOf(r, (list, p) -> resultList(store.feedback(list))));
        route("GET", B + "Analytics/Expressions", 1, r -> periodOf(r, (list, p) -> resultList(store.expressions(list))));
        route("GET", B + "Badges", 1, r -> ok(withBase(r.user.badges, r.base)));

        // gamification
        route("GET", B + "GZone/Player/" + N, 1, this::gzonePlayer);
        route("GET", B + "GZone/Player/" + N + "/Game", 1, r -> ok(games(r)));
        route("GET", B + "GZone/Player/" + N + "/Round", 1, this::gzoneRounds);
        route("GET", B + "GZone/Level", 1, r -> ok(pascalAndCamel(store.gzone.getAsJsonArray("Levels"))));
        // Glide loads these without a token (gamification screens), so no token is asked for
        route("GET", B + "GZone/Image/" + N, 0, r -> new Resp(200, "image/png", PNG));

        // beacons and personal activities (ibeacons, through CCFrameworkService)
        route("GET", B + "Beacons", 1, this::beacons);
        route("PUT", B + "Beacons/" + N + "/" + N + "/" + N, 1, this::saveBeacon);
        route("DELETE", B + "Beacons/" + N + "/" + N + "/" + N, 1, this::removeBeacon);
        route("PUT", B + "Beacons/" + N + "/" + N + "/" + N + "/BatteryState", 1, this::batteryState);
        route("GET", B + "Beacons/PersonalActivities", 1, r -> ok(toArray(r.user.activities)));
        route("PUT", B + "Beacons/PersonalActivities", 1, this::putActivity);
        route("POST", B + "Beacons/PersonalActivities", 1, this::renameActivity);
        route("DELETE", B + "Beacons/PersonalActivities/" + N, 1, this::deleteActivity);
        route("GET", B + "Subscriptions/" + N + "/Beacon", 1, this::recordingBeacon);
        route("POST", B + "Subscriptions/" + N + "/SetBeacon/" + N + "/" + N + "/" + N, 1, this::setRecordingBeacon);
        route("POST", B + "Subscriptions/" + N + "/RemoveBeacon/" + N + "/" + N + "/" + N, 1, this::removeRecordingBeacon);
        route("GET", B + "Subscriptions/" + N + "/AccessoryBeacons/Linked", 1, this::linkedAccessory);
        route("POST", B + "Subscriptions/" + N + "/AccessoryBeacons/Link", 1, this::linkAccessory);
        // beacon firmware (the app's scanner start): the latest one's description, then its DFU zip
        route("GET", B + "Firmware/Latest", 1, r -> ok(store.firmware));
        route("GET", B + "Firmware/" + N + "/File", 1, this::firmwareFile);

        // walking directions for find-my-car (directions_url), in the Directions API's JSON shape
        route("GET", "maps/api/directions/json", 0, this::directions);
        // mode of transport (mhub MOTManager / GoogleAPIClient, maps_api_base_url): map images and elevation
        route("GET", "maps/api/staticmap", 0, this::staticMap);
        route("GET", "maps/api/elevation/json", 0, this::elevation);

        // remote configuration file (config_url): any *-Config.json path
        route("GET", "clients/.*-Config\\.json", 0, r -> ok(store.remoteConfig));

        // remote diagnostics (diagnostics/RDApiService; its base URL is this server's): Basic auth
        route("GET", "api/RRDevices", 0, r -> rd(r, () -> ok(toArray(store.rdWorkshops))));
        route("GET", "api/RRDevices/" + N, 0, r -> rd(r, () -> rdWorkshop(r.g(1)) == null
                ? message(404, "Device not found.") : ok(rdWorkshop(r.g(1)))));
        route("POST", "api/RRDevices/" + N + "/Requests", 0, r -> rd(r, () -> rdWorkshop(r.g(1)) == null
                ? message(404, "Device not found.") : ok(new JsonPrimitive(store.addRdRequest(r.g(1), r.json())))));
        route("GET", "api/RRDevices/" + N + "/Requests/" + N, 0, r -> rd(r, () -> {
            JsonObject q = store.rdRequests.get(r.g(2));
            return q == null || !r.g(1).equals(PortalStore.str(q, "RRDeviceId")) ? message(404, "Request not found.") : ok(q);
        }));
        route("POST", "api/RDRequests/Cancel", 0, r -> rd(r, () -> {
            JsonObject b = r.json();
            JsonObject q = store.rdRequests.get(PortalStore.str(b, "RDRequestId"));
            if (q == null || !PortalStore.str(b, "RRDeviceId").equals(PortalStore.str(q, "RRDeviceId"))) return message(404, "Request not found.");
            q.addProperty("Status", "Canceled");
            q.addProperty("IsCanceledByUser", PortalStore.bool(b, "IsCanceledByUser"));
            return noContent();
        }));
    }

    /** Remote diagnostics: the portal user's name and password in Basic auth, else 401. */
    private Resp rd(Req r, java.util.concurrent.Callable<Resp> h) throws Exception {
        String a = r.authorization;
        if (a == null || !a.regionMatches(true, 0, "Basic ", 0, 6)) return message(401, "Authorization has been denied for this request.");
        String[] up = new String(java.util.Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        PortalStore.User u = store.user(up[0]);
        if (u == null || up.length < 2 || !u.password.equals(up[1])) return message(401, "Authorization has been denied for this request.");
        return h.call();
    }

    private JsonObject rdWorkshop(String id) {
        for (JsonObject w : store.rdWorkshops) if (id.equals(PortalStore.str(w, "Id"))) return w;
        return null;
    }

    // session

    private Resp token(Req r) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : r.text().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        if (!"password".equals(form.get("grant_type"))) return oauthError("unsupported_grant_type", "The grant type is not supported.");
        PortalStore.User u = store.user(form.get("username"));
        if (u == null || !u.password.equals(form.get("password"))) {
            return oauthError("invalid_grant", "The user name or password is incorrect.");
        }
        if (u.person.get("IsDisabled").getAsBoolean()) return oauthError("invalid_grant", "The user is disabled.");
        JsonObject t = new JsonObject();
        t.addProperty("access_token", store.issueToken(u.userName()));
        t.addProperty("token_type", "bearer");
        t.addProperty("expires_in", 1209599);
        t.addProperty("userId", String.valueOf(u.userId()));
        t.addProperty("userName", u.userName());
        t.addProperty("role", u.role);
        t.addProperty("userDisplayName", u.person.get("FirstName").getAsString() + " " + u.person.get("LastName").getAsString());
        t.addProperty("currency", PortalStore.str(u.person, "CurrencyCode"));
        return ok(t);
    }

    private static Resp oauthError(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return json(400, o);
    }

    private Resp changePassword(Req r) {
        JsonObject b = r.json();
        if (!r.user.password.equals(PortalStore.str(b, "OldPassword"))) return message(400, "Incorrect password.");
        Resp bad = checkNewPassword(PortalStore.str(b, "NewPassword"), PortalStore.str(b, "ConfirmPassword"));
        if (bad != null) return bad;
        r.user.password = PortalStore.str(b, "NewPassword");
        return noContent();
    }

    private static Resp checkNewPassword(String password, String confirm) {
        if (password == null || password.length() < 6) return message(400, "The password must be at least 6 characters long.");
        if (!password.equals(confirm)) return message(400, "The new password and confirmation password do not match.");
        return null;
    }

    private Resp sendReset(Req r) {
        PortalStore.User u = store.user(r.q("username"));
        if (u == null) return message(400, "User not found!");
        String code = String.format("%06d", (int) (Math.random() * 1_000_000));
        store.resetCodes.put(code, u.userName().toLowerCase());
        // stands in for the e-mail to the user
        System.out.println("[portal-stub] password reset code for " + u.userName() + ": " + code);
        return noContent();
    }

    private Resp resetWithCode(Req r) {
        JsonObject b = r.json();
        String userName = store.resetCodes.get(PortalStore.str(b, "ResetCode"));
        if (userName == null) return message(400, "Invalid reset code.");
        Resp bad = checkNewPassword(PortalStore.str(b, "NewPassword"), PortalStore.str(b, "ConfirmPassword"));
        if (bad != null) return bad;
        store.users.get(userName).password = PortalStore.str(b, "NewPassword");
        store.resetCodes.remove(PortalStore.str(b, "ResetCode"));
        return noContent();
    }

    private Resp registerWithInvitation(Req r) {
        JsonObject b = r.json();
        String secret = PortalStore.str(b, "Secret");
        String userName = PortalStore.str(b, "UserName");
        for (Iterator<JsonObject> it = store.invitations.iterator(); it.hasNext(); ) {
            JsonObject inv = it.next();
            if (!inv.get("Secret").getAsString().equals(secret)) continue;
            if (userName == null || userName.isEmpty()) return message(400, "UserName is required.");
            if (store.user(userName) != null) return message(409, "The user name is already taken.");
            PortalStore.User u = store.createUser(userName, PortalStore.str(inv, "FirstName"), PortalStore.str(inv, "LastName"),
                    userName, null, null, PortalStore.str(inv, "PolicyNumber"), PortalStore.str(inv, "Make"),
                    PortalStore.str(inv, "Model"), PortalStore.str(inv, "LicensePlate"), "Beacon");
            it.remove();
            JsonObject o = new JsonObject();
            PortalStore.both(o, "UserName", new JsonPrimitive(u.userName()));
            PortalStore.both(o, "Password", new JsonPrimitive(u.password));
            return ok(o);
        }
        return message(404, "Invitation not found.");
    }

    // SSO

    private Resp tenantSetting(Req r) {
        JsonElement s = store.tenantSettings.get(r.q("name") == null ? "" : r.q("name"));
        if (s == null || "Public".equals(r.q("name"))) return message(404, "Setting not found.");
        JsonObject o = withBase(s, r.base).getAsJsonObject();
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) PortalStore.both(out, e.getKey(), e.getValue());
        return ok(out);
    }

    /**
     * The insurer's sign-in page. GET shows a form; its submit (or a GET carrying username and
     * password) redirects to redirect_uri with a one-time code and the state that came in, or with
     * error=access_denied when cancelled.
     */
    private Resp ssoPage(Req r) throws IOException {
        Map<String, String> p = new LinkedHashMap<>(r.query);
        if ("POST".equals(r.method)) {
            for (String pair : r.text().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String redirect = p.get("redirect_uri");
        String state = p.get("state");
        if (redirect == null || !"code".equals(p.get("response_type"))) return html(400, "<p>invalid_request</p>");
        if (p.containsKey("cancel")) return redirect(redirect + "?error=access_denied&state=" + enc(state));
        String error = "";
        if (p.containsKey("username")) {
            for (JsonObject a : store.ssoAccounts) {
                if (a.get("Login").getAsString().equals(p.get("username")) && a.get("Password").getAsString().equals(p.get("password"))) {
                    String code = UUID.randomUUID().toString().replace("-", "");
                    JsonObject grant = new JsonObject();
                    grant.addProperty("Login", a.get("Login").getAsString());
                    grant.addProperty("RedirectUrl", redirect);
                    store.ssoCodes.put(code, grant);
                    return redirect(redirect + "?code=" + code + "&state=" + enc(state));
                }
            }
            error = "<p class=\"error\">Identifiant ou mot de passe incorrect.</p>";
        }
        StringBuilder hidden = new StringBuilder();
        for (String k : new String[]{"redirect_uri", "client_id", "response_type", "scope", "state", "nonce", "pfidpadapterid"}) {
            if (p.get(k) != null) hidden.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(p.get(k))).append("\">");
        }
        return html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Connexion</title></head><body>"
                + "<h1>Connexion</h1>" + error
                + "<form method=\"post\" action=\"/as/authorization.oauth2\">" + hidden
                + "<label>Identifiant <input name=\"username\"></label>"
                + "<label>Mot de passe <input name=\"password\" type=\"password\"></label>"
                + "<button type=\"submit\">Se connecter</button>"
                + "<button type=\"submit\" name=\"cancel\" value=\"1\">Annuler</button>"
                + "</form></body></html>");
    }

    private static Resp redirect(String location) {
        Resp resp = new Resp(302, null, new byte[0]);
        resp.headers.put("Location", location);
        return resp;
    }

    private Resp macifConnect(Req r) {
        JsonObject b = r.json();
        JsonObject grant = store.ssoCodes.remove(PortalStore.str(b, "Code"));
        JsonObject result = new JsonObject();
        if (grant == null || !grant.get("RedirectUrl").getAsString().equals(PortalStore.str(b, "RedirectUrl"))) {
            result.addProperty("ConnectStatus", "InvalidCode");
            result.add("Data", JsonNull.INSTANCE);
            return ok(result);
        }
        JsonObject account = null;
        for (JsonObject a : store.ssoAccounts) if (a.get("Login").getAsString().equals(grant.get("Login").getAsString())) account = a;
        JsonObject data = new JsonObject();
        if (account.has("PortalUser")) {
            PortalStore.User u = store.user(account.get("PortalUser").getAsString());
            JsonObject existing = new JsonObject();
            existing.addProperty("Username", u.userName());
            existing.addProperty("Password", u.password);
            data.add("ExistingUser", existing);
            result.addProperty("ConnectStatus", "UserExists");
        } else {
            JsonObject reg = account.getAsJsonObject("Registration");
            if (store.user(reg.get("UserName").getAsString()) != null) {
                result.addProperty("ConnectStatus", "UserCannotComplete");
            } else {
                String invitation = UUID.randomUUID().toString();
                store.pendingRegistrations.put(invitation, reg);
                data.addProperty("InvitationForProcessing", invitation);
                data.add("AvailableVehicles", reg.get("AvailableVehicles"));
                data.add("AvailableDrivers", reg.get("AvailableDrivers"));
                data.add("PolicyOwner", reg.get("PolicyOwner"));
                result.addProperty("ConnectStatus", account.get("ConnectStatus").getAsString());
            }
        }
        result.add("Data", data);
        return ok(result);
    }

    private Resp macifComplete(Req r) {
        JsonObject b = r.json();
        String invitation = PortalStore.str(b, "InvitationForProcessing");
        JsonObject reg = invitation == null ? null : store.pendingRegistrations.get(invitation);
        if (reg == null) return message(404, "Invitation not found.");
        int vi = b.has("SelectedVehicleIndex") ? b.get("SelectedVehicleIndex").getAsInt() : -1;
        JsonObject vehicle = null;
        for (JsonElement v : reg.getAsJsonArray("AvailableVehicles")) {
            if (v.getAsJsonObject().get("Index").getAsInt() == vi) vehicle = v.getAsJsonObject();
        }
        if (vehicle == null) return message(400, "SelectedVehicleIndex is not one of the available vehicles.");
        JsonObject contacts = b.has("Contacts") && b.get("Contacts").isJsonObject() ? b.getAsJsonObject("Contacts") : new JsonObject();
        JsonObject delivery = b.has("DeliveryDetails") && b.get("DeliveryDetails").isJsonObject() ? b.getAsJsonObject("DeliveryDetails") : null;
        String email = PortalStore.str(contacts, "Email") != null ? PortalStore.str(contacts, "Email") : reg.get("UserName").getAsString();
        String beaconMac = PortalStore.str(b, "BeaconMac");
        PortalStore.User u = store.createUser(reg.get("UserName").getAsString(), PortalStore.str(reg, "FirstName"),
                PortalStore.str(reg, "LastName"), email, PortalStore.str(contacts, "Phone"), delivery,
                PortalStore.str(vehicle, "PolicyNumber"), PortalStore.str(vehicle, "Make"), PortalStore.str(vehicle, "Model"),
                PortalStore.str(vehicle, "RegistrationNumber"), beaconMac != null ? "Beacon" : "Obd");
        if (beaconMac != null) {
            JsonObject accessory = new JsonObject();
            accessory.addProperty("Mac", beaconMac);
            u.accessoryBeacons.put(u.person.getAsJsonArray("InsuredVehicles").get(0).getAsJsonObject().get("PolicyVehicleUnitId").getAsInt(), accessory);
        }
        store.pendingRegistrations.remove(invitation);
        JsonObject existing = new JsonObject();
        existing.addProperty("Username", u.userName());
        existing.addProperty("Password", u.password);
        return ok(existing);
    }

    private Resp trackingPage(Req r) {
        String number = r.q("number") == null ? "" : r.q("number");
        for (PortalStore.User u : store.users.values()) {
            for (JsonObject req : u.unitRequests) {
                if (number.equals(PortalStore.str(req, "TrackingNumber"))) {
                    return html(200, "<html><body><h1>Colis " + esc(number) + "</h1><p>En cours d'acheminement.</p></body></html>");
                }
            }
        }
        return html(404, "<html><body><p>Colis inconnu.</p></body></html>");
    }

    // user, vehicle, contact

    private Resp updateContact(Req r) {
        if (r.user.vehicleByPvu(Long.parseLong(r.g(1))) == null || r.user.userId() != Integer.parseInt(r.g(2))) {
            return message(403, "Not your subscription.");
        }
        JsonObject b = r.json();
        JsonObject c = r.user.person.getAsJsonObject("Contacts");
        putIf(c, "FirstName", b, "Name");
        putIf(c, "Name", b, "Surname");
        putIf(c, "Address", b, "Address");
        putIf(c, "Phone", b, "Phone");
        putIf(c, "Email", b, "Email");
        putIf(r.user.person, "FirstName", b, "Name");
        putIf(r.user.person, "LastName", b, "Surname");
        putIf(r.user.person, "Email", b, "Email");
        return noContent();
    }

    private static void putIf(JsonObject to, String key, JsonObject from, String fromKey) {
        String v = PortalStore.str(from, fromKey);
        if (v != null && !v.isEmpty()) to.addProperty(key, v);
    }

    private Resp requestUnit(Req r) {
        JsonObject vehicle = r.user.vehicleByPvu(r.pvu());
        if (vehicle == null) return message(404, "Subscription not found.");
        JsonObject b = r.json();
        JsonObject person = b.has("ContactPerson") && b.get("ContactPerson").isJsonObject() ? b.getAsJsonObject("ContactPerson") : null;
        if (!PortalStore.bool(b, "AgreementAccepted") || person == null || PortalStore.str(person, "ZipCode") == null
                || PortalStore.str(person, "Address") == null || PortalStore.str(person, "City") == null) {
            JsonObject o = new JsonObject();
            o.addProperty("Message", "InvalidShippingAddress");
            o.addProperty("Description", "The shipping address is incomplete.");
            return json(400, o);
        }
        String tracking = "XY" + (100000000L + (long) (Math.random() * 899999999L)) + "FR";
        vehicle.addProperty("TrackingNumber", tracking);
        JsonObject rec = b.deepCopy();
        rec.addProperty("TrackingNumber", tracking);
        rec.addProperty("Pvu", r.pvu());
        r.user.unitRequests.add(rec);
        JsonObject o = new JsonObject();
        PortalStore.both(o, "TrackingNumber", new JsonPrimitive(tracking));
        return ok(o);
    }

    private Resp lastKnownPosition(Req r) {
        long pvu = r.pvu();
        JsonObject vehicle = r.user.vehicleByPvu(pvu);
        if (vehicle == null) return message(404, "Subscription not found.");
        List<PortalStore.TripRec> list = store.trips(pvu, OffsetDateTime.MIN, OffsetDateTime.MAX);
        JsonObject o = r.user.lastKnownPosition != null ? r.user.lastKnownPosition.deepCopy() : new JsonObject();
        for (PortalStore.TripRec t : list) {
            if (t.route.isEmpty()) continue;
            OffsetDateTime known = o.has("LocalTimestamp") ? PortalStore.parse(o.get("LocalTimestamp").getAsString()) : null;
            if (known == null || t.end.isAfter(known)) {
                o.add("Position", PortalStore.pos(t.route.get(t.route.size() - 1)));
                o.addProperty("LocalTimestamp", PortalStore.fmt(t.end));
                o.addProperty("Location", t.endLocation);
            }
            break;
        }
        if (!o.has("Position")) return noContent();
        o.addProperty("UnitId", PortalStore.str(vehicle, "UnitId"));
        o.addProperty("Description", PortalStore.str(vehicle, "FullFriendlyName"));
        o.addProperty("LastReportedOn", o.get("LocalTimestamp").getAsString());
        if (!o.has("Id")) o.addProperty("Id", UUID.randomUUID().toString());
        return ok(o);
    }

    private Resp pushConfig(Req r) {
        String device = r.q("device");
        if (device == null || device.isEmpty()) return message(400, "device is required.");
        r.user.pushConfigs.put(device, r.json());
        return noContent();
    }

    private Resp contactForm(Req r) {
        JsonObject b = r.json();
        if (PortalStore.str(b, "Body") == null && PortalStore.str(b, "Subject") == null) return message(400, "Empty message.");
        b.addProperty("ReceivedOn", PortalStore.fmt(OffsetDateTime.now(ZoneOffset.UTC)));
        b.addProperty("Authenticated", r.user != null);
        store.contactForms.add(b);
        return noContent();
    }

    private Resp requestAssistance(Req r) {
        String vehicleId = r.g(1).replace("'", "");
        JsonObject vehicle = null;
        for (JsonElement v : r.user.person.getAsJsonArray("InsuredVehicles")) {
            if (vehicleId.equals(PortalStore.str(v.getAsJsonObject(), "MZoneVehicleId"))) vehicle = v.getAsJsonObject();
        }
        if (vehicle == null) return message(404, "Vehicle not found.");
        JsonObject b = r.json();
        if (!b.has("request") || !b.get("request").isJsonObject()) return message(400, "request is required.");
        JsonObject rec = b.getAsJsonObject("request").deepCopy();
        rec.addProperty("VehicleId", vehicleId);
        rec.addProperty("UserName", r.user.userName());
        rec.addProperty("ReceivedOn", PortalStore.fmt(OffsetDateTime.now(ZoneOffset.UTC)));
        store.assistanceRequests.add(rec);
        return noContent();
    }

    private boolean own(Req r, String userName) {
        return r.user.userName().equalsIgnoreCase(userName);
    }

    private Resp getAvatar(Req r) {
        if (!own(r, r.g(1))) return message(403, "Not your profile.");
        if (r.user.avatar == null) return message(404, "No profile image.");
        return new Resp(200, r.user.avatarType, r.user.avatar);
    }

    private Resp postAvatar(Req r) {
        if (!own(r, r.g(1))) return message(403, "Not your profile.");
        byte[] data = r.body;
        String type = r.contentType;
        if (type != null && type.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!m.find()) return message(400, "No multipart boundary.");
            String text = new String(r.body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + m.group(1);
            int partStart = text.indexOf(delimiter);
            int headersEnd = partStart < 0 ? -1 : text.indexOf("\r\n\r\n", partStart);
            int partEnd = headersEnd < 0 ? -1 : text.indexOf("\r\n" + delimiter, headersEnd);
            if (partEnd < 0) return message(400, "Malformed multipart body.");
            Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(text.substring(partStart, headersEnd));
            type = ct.find() ? ct.group(1).trim() : "application/octet-stream";
            data = text.substring(headersEnd + 4, partEnd).getBytes(StandardCharsets.ISO_8859_1);
        }
        if (data.length == 0) return message(400, "Empty image.");
        r.user.avatar = data;
        r.user.avatarType = type;
        return noContent();
    }

    private Resp deleteAvatar(Req r) {
        if (!own(r, r.g(1))) return message(403, "Not your profile.");
        r.user.avatar = null;
        return noContent();
    }

    // trips and analytics

    private Resp trips(Req r) {
        long pvu = r.pvu();
        if (r.user.vehicleByPvu(pvu) == null) return message(404, "Subscription not found.");
        OffsetDateTime from = r.q("beginDate") != null ? PortalStore.parse(r.q("beginDate")) : OffsetDateTime.MIN;
        OffsetDateTime to = r.q("endDate") != null ? PortalStore.parse(r.q("endDate")) : OffsetDateTime.MAX;
        List<PortalStore.TripRec> list = store.trips(pvu, from, to);
        int size = r.q("pageSize") == null ? 0 : Integer.parseInt(r.q("pageSize"));
        int index = r.q("pageIndex") == null ? 0 : Integer.parseInt(r.q("pageIndex"));
        int first = size > 0 ? Math.min(list.size(), index * size) : 0;
        int last = size > 0 ? Math.min(list.size(), first + size) : list.size();
        JsonArray data = new JsonArray();
        boolean route = "true".equalsIgnoreCase(r.q("route"));
        for (PortalStore.TripRec t : list.subList(first, last)) data.add(store.tripJson(t, route));
        return ok(entityList(data, last < list.size()));
    }

    private Resp events(Req r) {
        long pvu = r.pvu();
        if (r.user.vehicleByPvu(pvu) == null) return message(404, "Subscription not found.");
        OffsetDateTime from = r.q("beginDate") != null ? PortalStore.parse(r.q("beginDate")) : OffsetDateTime.MIN;
        OffsetDateTime to = r.q("endDate") != null ? PortalStore.parse(r.q("endDate")) : OffsetDateTime.MAX;
        JsonArray data = new JsonArray();
        for (PortalStore.TripRec t : store.trips(pvu, OffsetDateTime.MIN, OffsetDateTime.MAX)) {
            for (PortalStore.EventRec e : t.events) {
                if (!e.time.isBefore(from) && !e.time.isAfter(to)) data.add(store.eventJson(t, e));
            }
        }
        return ok(entityList(data, false));
    }

    private Resp buffered(Req r, String key) {
        JsonObject b = r.json();
        String device = PortalStore.str(b, "deviceId");
        String trip = PortalStore.str(b, "trip");
        boolean done = "Confirmed".equals(key) ? store.confirmTrip(r.user, device, trip) : store.resetTrip(r.user, device, trip);
        JsonObject o = new JsonObject();
        o.addProperty(key, done);
        return ok(o);
    }

    interface PeriodView {
        JsonElement view(List<PortalStore.TripRec> trips, OffsetDateTime[] period);
    }

    /** The period of span (Week, Month, Quarter, HalfYear, Year, Custom with start/end) up to clientDateTime. */
    private Resp periodOf(Req r, PeriodView view) {
        long pvu = r.pvu();
        if (r.user.vehicleByPvu(pvu) == null) return message(404, "Subscription not found.");
        OffsetDateTime to = r.q("end") != null ? PortalStore.parse(r.q("end"))
                : r.q("clientDateTime") != null ? PortalStore.parse(r.q("clientDateTime")) : OffsetDateTime.now(ZoneOffset.UTC);
        String span = r.q("span") == null ? "" : r.q("span");
        OffsetDateTime from;
        if (r.q("start") != null) from = PortalStore.parse(r.q("start"));
        else if (span.equalsIgnoreCase("Week")) from = to.minusWeeks(1);
        else if (span.equalsIgnoreCase("Month")) from = to.minusMonths(1);
        else if (span.equalsIgnoreCase("Quarter")) from = to.minusMonths(3);
        else if (span.equalsIgnoreCase("HalfYear")) from = to.minusMonths(6);
        else if (span.equalsIgnoreCase("Year")) from = to.minusYears(1);
        else from = to.minusYears(10);
        return ok(view.view(store.trips(pvu, from, to), new OffsetDateTime[]{from, to}));
    }

    private static JsonObject entityList(JsonArray data, boolean more) {
        JsonObject o = new JsonObject();
        o.addProperty("Count", data.size());
        o.addProperty("HasMoreResults", more);
        o.add("Data", data);
        return o;
    }

    private static JsonObject resultList(JsonArray items) {
        JsonObject o = new JsonObject();
        o.add("Items", items);
        o.add("ErrorCode", JsonNull.INSTANCE);
        o.add("ErrorMessage", JsonNull.INSTANCE);
        return o;
    }

    // gamification

    private PortalStore.User subscriber(Req r) {
        return r.user.vehicleByPvu(Long.parseLong(r.g(1))) != null ? r.user : null;
    }

    private Resp gzonePlayer(Req r) {
        if (subscriber(r) == null) return message(404, "Subscription not found.");
        int experience = r.user.experience + (int) (store.kmOf(r.user) * store.gzone.get("ExperiencePerKm").getAsDouble());
        JsonObject o = new JsonObject();
        PortalStore.both(o, "Experience", new JsonPrimitive(experience));
        PortalStore.both(o, "UserName", new JsonPrimitive(r.user.userName()));
        return ok(o);
    }

    private JsonArray games(Req r) {
        return pascalAndCamel(store.gzone.getAsJsonArray("Games"));
    }

    private Resp gzoneRounds(Req r) {
        if (subscriber(r) == null) return message(404, "Subscription not found.");
        // one round per game, over the last week; completed when its goal is met
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        List<PortalStore.TripRec> week = store.trips(Long.parseLong(r.g(1)), now.minusWeeks(1), now);
        JsonArray rounds = new JsonArray();
        for (JsonElement g : games(r)) {
            int id = g.getAsJsonObject().get("Id").getAsInt();
            boolean done = id == 1 ? PortalStore.score(week, new java.util.HashSet<>(java.util.Arrays.asList(55, 155))) >= 5
                    : store.kmOf(r.user) >= 100;
            JsonObject o = new JsonObject();
            o.add("Game", g);
            o.addProperty("CreatedOn", PortalStore.fmt(now.minusWeeks(1)));
            o.addProperty("CompletedOn", done ? PortalStore.fmt(now) : null);
            rounds.add(o);
        }
        return ok(rounds);
    }

    /** Deep copy with every object key also in camelCase (models written from their callers). */
    static JsonArray pascalAndCamel(JsonArray a) {
        JsonArray out = new JsonArray();
        for (JsonElement e : a) out.add(pascalAndCamel(e));
        return out;
    }

    private static JsonElement pascalAndCamel(JsonElement e) {
        if (e.isJsonArray()) return pascalAndCamel(e.getAsJsonArray());
        if (!e.isJsonObject()) return e;
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) PortalStore.both(out, f.getKey(), pascalAndCamel(f.getValue()));
        return out;
    }

    // beacons

    private static boolean sameBeacon(JsonObject b, String uuid, int major, int minor) {
        return uuid.equalsIgnoreCase(PortalStore.str(b, "UUId")) && b.get("MajorId").getAsInt() == major && b.get("MinorId").getAsInt() == minor;
    }

    private JsonObject findBeacon(PortalStore.User u, String uuid, String major, String minor) {
        for (JsonObject b : u.beacons) if (sameBeacon(b, uuid, Integer.parseInt(major), Integer.parseInt(minor))) return b;
        return null;
    }

    private Resp beacons(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject b : r.user.beacons) {
            JsonObject o = b.deepCopy();
            JsonArray activities = new JsonArray();
            if (o.has("PersonalActivityNames")) {
                for (JsonElement n : o.remove("PersonalActivityNames").getAsJsonArray()) {
                    JsonObject a = activity(r.user, n.getAsString());
                    if (a != null) activities.add(a);
                }
            }
            o.add("PersonalActivities", activities);
            out.add(o);
        }
        return ok(out);
    }

    private Resp saveBeacon(Req r) {
        JsonObject b = r.json();
        b.addProperty("UUId", r.g(1));
        b.addProperty("MajorId", Integer.parseInt(r.g(2)));
        b.addProperty("MinorId", Integer.parseInt(r.g(3)));
        if (PortalStore.str(b, "Name") == null) return message(400, "Name is required.");
        JsonObject old = findBeacon(r.user, r.g(1), r.g(2), r.g(3));
        if (old != null) {
            if (old.has("BatteryState") && !b.has("BatteryState")) b.add("BatteryState", old.get("BatteryState"));
            r.user.beacons.remove(old);
        }
        r.user.beacons.add(b);
        return noContent();
    }

    private Resp removeBeacon(Req r) {
        JsonObject old = findBeacon(r.user, r.g(1), r.g(2), r.g(3));
        if (old == null) return message(404, "Beacon not found.");
        r.user.beacons.remove(old);
        return noContent();
    }

    private Resp batteryState(Req r) {
        JsonObject old = findBeacon(r.user, r.g(1), r.g(2), r.g(3));
        if (old == null) return message(404, "Beacon not found.");
        JsonElement body = JsonParser.parseString(r.text());
        JsonObject state = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        if (!body.isJsonObject()) state.add("Value", body);
        if (r.q("reportedOn") != null) state.addProperty("ReportedOn", r.q("reportedOn"));
        old.add("BatteryState", state);
        return noContent();
    }

    private static JsonObject activity(PortalStore.User u, String name) {
        for (JsonObject a : u.activities) if (name.equals(PortalStore.str(a, "Name"))) return a;
        return null;
    }

    private Resp putActivity(Req r) {
        JsonObject a = r.json();
        String name = PortalStore.str(a, "Name");
        if (name == null || name.isEmpty()) return message(400, "Name is required.");
        JsonObject old = activity(r.user, name);
        if (old != null) r.user.activities.set(r.user.activities.indexOf(old), a);
        else r.user.activities.add(a);
        return noContent();
    }

    private Resp renameActivity(Req r) {
        JsonObject b = r.json();
        String oldName = PortalStore.str(b, "OldName");
        String newName = PortalStore.str(b, "NewName");
        JsonObject a = oldName == null ? null : activity(r.user, oldName);
        if (a == null) return message(404, "Activity not found.");
        if (newName == null || newName.isEmpty()) return message(400, "NewName is required.");
        if (!newName.equals(oldName) && activity(r.user, newName) != null) return message(409, "An activity with this name exists.");
        a.addProperty("Name", newName);
        for (JsonObject beacon : r.user.beacons) {
            if (!beacon.has("PersonalActivityNames")) continue;
            JsonArray names = new JsonArray();
            for (JsonElement n : beacon.getAsJsonArray("PersonalActivityNames")) names.add(n.getAsString().equals(oldName) ? newName : n.getAsString());
            beacon.add("PersonalActivityNames", names);
        }
        return noContent();
    }

    private Resp deleteActivity(Req r) {
        JsonObject a = activity(r.user, r.g(1));
        if (a == null) return message(404, "Activity not found.");
        r.user.activities.remove(a);
        for (JsonObject beacon : r.user.beacons) {
            if (!beacon.has("PersonalActivityNames")) continue;
            JsonArray names = new JsonArray();
            for (JsonElement n : beacon.getAsJsonArray("PersonalActivityNames")) if (!n.getAsString().equals(r.g(1))) names.add(n);
            beacon.add("PersonalActivityNames", names);
        }
        return noContent();
    }

    private Resp recordingBeacon(Req r) {
        if (subscriber(r) == null) return message(404, "Subscription not found.");
        JsonObject b = r.user.recordingBeacons.get(Integer.parseInt(r.g(1)));
        return b == null ? noContent() : ok(b);
    }

    private Resp setRecordingBeacon(Req r) {
        if (subscriber(r) == null) return message(404, "Subscription not found.");
        JsonObject known = findBeacon(r.user, r.g(2), r.g(3), r.g(4));
        JsonObject b = known != null ? known.deepCopy() : new JsonObject();
        b.addProperty("UUId", r.g(2));
        b.addProperty("MajorId", Integer.parseInt(r.g(3)));
        b.addProperty("MinorId", Integer.parseInt(r.g(4)));
        b.addProperty("SubscriptionId", Integer.parseInt(r.g(1)));
        r.user.recordingBeacons.put(Integer.parseInt(r.g(1)), b);
        return noContent();
    }

    private Resp removeRecordingBeacon(Req r) {
        if (subscriber(r) == null) return message(404, "Subscription not found.");
        JsonObject b = r.user.recordingBeacons.get(Integer.parseInt(r.g(1)));
        if (b == null || !sameBeacon(b, r.g(2), Integer.parseInt(r.g(3)), Integer.parseInt(r.g(4)))) return message(404, "Beacon not set.");
        r.user.recordingBeacons.remove(Integer.parseInt(r.g(1)));
        return noContent();
    }

    /** Nordic's DFU package of the seeded revision, made here: manifest, init packet and application image. */
    private Resp firmwareFile(Req r) throws IOException {
        String revision = PortalStore.str(store.firmware, "FirmwareRevision");
        if (!r.g(1).equals(revision)) return message(404, "No firmware " + r.g(1) + ".");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            String[][] entries = {{"manifest.json", "{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}"},
                    {"app.dat", "init " + revision}, {"app.bin", "application " + revision}};
            for (String[] e : entries) {
                out.putNextEntry(new java.util.zip.ZipEntry(e[0]));
                out.write(e[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return new Resp(200, "application/zip", zip.toByteArray());
    }

    private Resp linkedAccessory(Req r) {
        if (subscriber(r) == null) return message(404, "Subscription not found.");
        JsonObject b = r.user.accessoryBeacons.get(Integer.parseInt(r.g(1)));
        return b == null ? noContent() : ok(b);
    }

    private Resp linkAccessory(Req r) {
        if (subscriber(r) == null) return message(404, "Subscription not found.");
        JsonObject b = r.json();
        if (PortalStore.str(b, "Mac") == null) return message(400, "Mac is required.");
        r.user.accessoryBeacons.put(Integer.parseInt(r.g(1)), b);
        return noContent();
    }

    // directions

    /**
     * A straight walking route from origin to destination ("lat,lng"), cut into steps of about 100 m,
     * at 5 km/h: status, routes[0].overview_polyline.points, legs[0] (distance, duration, steps).
     */
    private Resp directions(Req r) {
        // Unlike the Directions API, this ignores the API key and every parameter except origin,
        // destination and mode. The real API geocodes place names and addresses, but here only a
        // numeric "lat,lng" pair is accepted, and anything else gives INVALID_REQUEST. Instead of
        // routing along roads or paths, it always draws one straight line between the two points.
        double[] from = latLng(r.q("origin")), to = latLng(r.q("destination"));
        JsonObject out = new JsonObject();
        if (from == null || to == null) {
            out.addProperty("status", "INVALID_REQUEST");
            out.add("routes", new JsonArray());
            return ok(out);
        }
        // Mode only fills each step's travel_mode. Distance and duration stay at the same 5 km/h
        // for driving, transit or bicycling, where the real API gives each mode its own route and
        // timing.
        String mode = r.q("mode") == null ? "WALKING" : r.q("mode").toUpperCase();
        double km = PortalStore.km(new double[]{from[1], from[0]}, new double[]{to[1], to[0]});
        int parts = Math.max(1, (int) Math.ceil(km / 0.1));
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i <= parts; i++) {
            points.add(new double[]{from[0] + (to[0] - from[0]) * i / parts, from[1] + (to[1] - from[1]) * i / parts});
        }
        JsonArray steps = new JsonArray();
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            double d = PortalStore.km(new double[]{a[1], a[0]}, new double[]{b[1], b[0]});
            JsonObject step = leg(a, b, d);
            JsonObject line = new JsonObject();
            line.addProperty("points", polyline(points.subList(i - 1, i + 1)));
            step.add("polyline", line);
            step.addProperty("travel_mode", mode);
            // Real steps carry turn-by-turn HTML instructions that follow the route, while these
            // are fixed text: the first step always says to head towards the vehicle and every
            // later one says to continue.
            step.addProperty("html_instructions", i == 1 ? "Head towards your vehicle" : "Continue");
            steps.add(step);
        }
        JsonObject leg = leg(from, to, km);
        leg.add("steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        JsonObject overview = new JsonObject();
        overview.addProperty("points", polyline(points));
        route.add("overview_polyline", overview);
        JsonObject bounds = new JsonObject();
        bounds.add("northeast", latLngJson(new double[]{Math.max(from[0], to[0]), Math.max(from[1], to[1])}));
        bounds.add("southwest", latLngJson(new double[]{Math.min(from[0], to[0]), Math.min(from[1], to[1])}));
        route.add("bounds", bounds);
        route.addProperty("summary", "");
        route.addProperty("copyrights", "");
        JsonArray routes = new JsonArray();
        routes.add(route);
        out.addProperty("status", "OK");
        out.add("routes", routes);
        return ok(out);
    }

    private static JsonObject leg(double[] from, double[] to, double km) {
        JsonObject o = new JsonObject();
        JsonObject distance = new JsonObject();
        distance.addProperty("value", Math.round(km * 1000));
        distance.addProperty("text", km >= 1 ? String.format(java.util.Locale.ROOT, "%.1f km", km) : Math.round(km * 1000) + " m");
        JsonObject duration = new JsonObject();
        long seconds = Math.round(km / 5.0 * 3600);
        duration.addProperty("value", seconds);
        // The real API words longer durations in hours and minutes, such as "1 hour 5 mins", and
        // writes "1 min" in the singular. Here the text is always a whole number of minutes, at
        // least 1, followed by "mins", so a 90-second walk reads "2 mins".
        duration.addProperty("text", Math.max(1, Math.round(seconds / 60.0)) + " mins");
        o.add("distance", distance);
        o.add("duration", duration);
        o.add("start_location", latLngJson(from));
        o.add("end_location", latLngJson(to));
        return o;
    }

    // maps for mode of transport: a made-up world, computed per point
    //  - land and water: 0.1 x 0.1 degree cells in a checkerboard (odd floor(lat*10)+floor(lng*10) = water)
    //  - railways: 20 m wide along every meridian that is a multiple of 0.1 degree
    //  - stations: 30 m wide on each railway at every multiple of 0.01 degree of latitude
    //  - ground elevation: 2*|lat| + |lng| metres

    private static boolean water(double lat, double lng) {
        return Math.floorMod((long) Math.floor(lat * 10) + (long) Math.floor(lng * 10), 2) == 1;
    }

    /** Metres east of the nearest railway (a multiple of 0.1 degree of longitude). */
    private static double fromRailway(double lat, double lng) {
        return Math.abs(lng - Math.round(lng * 10) / 10.0) * 111320 * Math.cos(Math.toRadians(lat));
    }

    private static boolean station(double lat, double lng) {
        double north = Math.abs(lat - Math.round(lat * 100) / 100.0) * 111320;
        return Math.hypot(north, fromRailway(lat, lng)) <= 15;
    }

    /** Elevation API shape: {results: [{elevation, location, resolution}], status} for locations=lat,lng. */
    private Resp elevation(Req r) {
        // The Elevation API takes several points separated by "|", an "enc:" encoded polyline, or
        // a path with samples, and it needs a key. Here the key is ignored and only a single
        // "lat,lng" is read. A list such as "1,2|3,4" splits into three comma parts, so it gives
        // INVALID_REQUEST with empty results instead of two elevations.
        double[] p = latLng(r.q("locations"));
        JsonObject out = new JsonObject();
        JsonArray results = new JsonArray();
        if (p != null) {
            JsonObject res = new JsonObject();
            // This value comes from a formula, not from terrain data. For example, 48.85,2.35
            // gives 2*48.85 + 2.35 = 100.05 m, and points near the coordinate origin sit close to
            // 0 m even over land.
            res.addProperty("elevation", Math.abs(p[0]) * 2 + Math.abs(p[1]));
            res.add("location", latLngJson(p));
            // The real resolution depends on the data behind each point, while here every result
            // carries the same fixed value.
            res.addProperty("resolution", 9.543951988220215);
            results.add(res);
        }
        out.add("results", results);
        out.addProperty("status", p == null ? "INVALID_REQUEST" : "OK");
        return ok(out);
    }

    /**
     * Static Maps API: a PNG of size (WxH) times scale around center at zoom, drawn with the request's
     * style rules (feature / element / color / visibility, later rules win): water and transit.line
     * geometry, transit.station labels.icon; land is #F2EFE9.
     */
    private Resp staticMap(Req r) throws IOException {
        // The Static Maps API limits size to 640x640 and scale to a few fixed values. Here any
        // size and scale are drawn pixel by pixel, so for example size=2000x2000&scale=4 computes
        // 64 million pixels. The key, maptype, markers, path and format parameters are all
        // ignored, and the answer is always PNG, where the real API can also return JPEG or GIF.
        double[] c = latLng(r.q("center"));
        String[] size = r.q("size") == null ? new String[0] : r.q("size").split("x");
        // A missing center, zoom or size gives a plain-text 400 here. A zoom or scale that is not
        // an integer fails to parse and reaches the generic 400 with a Message body in handle.
        if (c == null || size.length != 2 || r.q("zoom") == null) return new Resp(400, "text/plain", "center, zoom and size are required".getBytes(StandardCharsets.UTF_8));
        int scale = r.q("scale") == null ? 1 : Integer.parseInt(r.q("scale"));
        int w = Integer.parseInt(size[0]) * scale, h = Integer.parseInt(size[1]) * scale;
        double mpp = 156543.03392 * Math.cos(Math.toRadians(c[0])) / Math.pow(2, Integer.parseInt(r.q("zoom"))) / scale;
        List<String> styles = new ArrayList<>();
        for (String pair : r.rawQuery.split("&")) {
            if (pair.startsWith("style=")) styles.add(URLDecoder.decode(pair.substring(6), "UTF-8"));
        }
        Integer waterColor = styled(styles, "water", "geometry", 0xAADAFF);
        Integer railColor = styled(styles, "transit.line", "geometry", 0xBCC0C8);
        Integer stationColor = styled(styles, "transit.station", "labels.icon", 0x4A73B8);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                double lat = c[0] + (h / 2.0 - y - 0.5) * mpp / 111320;
                double lng = c[1] + (x + 0.5 - w / 2.0) * mpp / (111320 * Math.cos(Math.toRadians(lat)));
                // Land always starts as this fixed colour, because styled is only asked about
                // water, transit.line and transit.station. Rules on landscape, roads, labels or
                // points of interest change nothing here, though they recolour or hide those
                // features in the real API.
                int rgb = 0xF2EFE9;
                // Stations are checked before railways and railways before water, so a station
                // pixel keeps the station colour even over a railway or a water cell. The real
                // map's layering is not modelled.
                if (stationColor != null && station(lat, lng)) rgb = stationColor;
                else if (railColor != null && fromRailway(lat, lng) <= 10) rgb = railColor;
                else if (waterColor != null && water(lat, lng)) rgb = waterColor;
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        return new Resp(200, "image/png", png.toByteArray());
    }

    /** The colour of a feature's element after the style rules, or null when hidden. */
    private static Integer styled(List<String> styles, String feature, String element, int color) {
        boolean visible = true;
        for (String style : styles) {
            String f = "all", e = "all", col = null, vis = null;
            for (String part : style.split("\\|")) {
                String[] kv = part.split(":", 2);
                if (kv.length < 2) continue;
                if (kv[0].equals("feature")) f = kv[1];
                else if (kv[0].equals("element")) e = kv[1];
                else if (kv[0].equals("color")) col = kv[1];
                else if (kv[0].equals("visibility")) vis = kv[1];
            }
            // An element rule matches only when it is equal to or broader than the element asked
            // about. So "element:geometry.fill" on water does not recolour water here, since
            // "geometry" does not start with "geometry.fill.", whereas the real API fills water
            // with that colour.
            boolean fits = (f.equals("all") || feature.equals(f) || feature.startsWith(f + "."))
                    && (e.equals("all") || element.equals(e) || element.startsWith(e + "."));
            if (!fits) continue;
            if (col != null) color = Integer.parseInt(col.replaceFirst("^(0x|#)", ""), 16);
            if (vis != null) visible = !vis.equals("off");
        }
        return visible ? color : null;
    }

    private static double[] latLng(String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        try {
            return p.length == 2 ? new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject latLngJson(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lng", p[1]);
        return o;
    }

    /** Google's encoded polyline of [lat, lng] points. */
    static String polyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                long e = v < 0 ? ~(v << 1) : v << 1;
                while (e >= 0x20) {
                    sb.append((char) ((0x20 | (e & 0x1f)) + 63));
                    e >>= 5;
                }
                sb.append((char) (e + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    // helpers

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o);
        return a;
    }

    /** The element with every "${baseUrl}" replaced by this server's address as the client saw it. */
    private static JsonElement withBase(JsonElement e, String base) {
        return JsonParser.parseString(GSON.toJson(e).replace("${baseUrl}", base));
    }

    private static JsonObject withBase(JsonObject e, String base) {
        return withBase((JsonElement) e, base).getAsJsonObject();
    }

    private static String enc(String s) throws IOException {
        return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
