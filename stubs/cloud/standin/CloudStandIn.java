/*
 * A stand-in for the cloud service and its sign-in, for running the app and its tests without
 * them. It keeps in memory what it is sent and answers only from that (no canned answers). It
 * listens on 127.0.0.1 only, on a free port picked at start; start() runs it in-process.
 *
 * All cloud paths are matched case-insensitively and a trailing '/' is ignored.
 * Every /api route except GET /api/version needs "Authorization: Bearer <token>" with a token from
 * POST /auth/token for a known account, and answers 401 without one. Bodies are JSON, UTF-8.
 *
 *  POST /auth/token            form or JSON field "account" (a seeded account) -> 200
 *                              {"access_token","token_type":"Bearer","account"}; unknown -> 401
 *  GET  /api/version           {"minimumAppVersion":1}            (no sign-in needed)
 *  GET  /api/user              {id, account, name, email, role USER|ADMIN|DEV, permissions[],
 *                               permissionUsage[{permission,usageCount,lastUsed}], terms}
 *  GET  /api/user/terms        {"usage":{currentVersion, acceptedVersion, action, at}, "marketing":{..}}
 *  PUT  /api/user/terms?action=Approval|Revoke&version=N&type=Usage|Marketing -> 200 terms as above
 *  GET  /api/user/projects     [{projectId, buildingId, name, userLevel JANITOR|INSTALLER|MANUFACTURER}]
 *  PUT  /api/user/permissions/{p}        adds p, -> 200 user record
 *  PUT  /api/user/permissions/{p}/usage  counts one use, -> 200 {permission, usageCount, lastUsed};
 *                                        404 if the user does not hold p
 *  Documents, for R in Node, Project, Building, FloorPlan, DeviceCoordinate, event, statusflag,
 *  ticket, loggingentry, statusentrybook, command:
 *    POST R -> 201 (200 when the body's id already exists: a retried POST updates it);
 *    PUT R/{id} -> 200 (upsert); GET R/{id} -> 200 | 404; DELETE R/{id} -> 204 | 404.
 *    A missing or non-object body -> 400. Every write answers the whole stored document.
 *    A non-empty client "id" is kept, an empty one gets a UUID. The server sets rowVersion (base64
 *    of an 8-byte counter), dateModified and dateCreated ("yyyy-MM-ddTHH:mm:ss", UTC); custom
 *    fields get an id if empty and a rowVersion. Other keys are stored and echoed as sent (numbers
 *    keep their text). Nested arrays are stored as their own documents and rebuilt on every read:
 *    group (Node of type "Node").children = nodes whose parentId is its id; Project.nodes = groups
 *    with its projectId (always an array); Project.floorMaps = floor plans with its projectId;
 *    Building.projects = projects with its buildingId; FloorPlan.deviceCoordinates = coordinates
 *    with its floorPlanId. A nested element with state "Deleted" is deleted, "Unchanged" is only
 *    added when absent. DELETE cascades: project -> its nodes and floor plans; floor plan -> its
 *    coordinates; building -> its projects; a group's lights get parentId "".
 *    POST/PUT Project also gives the caller the project (userLevel INSTALLER) if not yet held.
 *  GET  /api/node/{id}/statusflags, /api/node/{id}/tickets   arrays of those with that nodeId
 *  GET  /api/project/{id}/floorplans                          array of its floor plans
 *  PUT  /api/statusflag/{id}?activeUntil=T   stores activeUntil=T and isActive=(T is empty); 404 if unknown
 *  POST /api/Blob              multipart (first file part) or a raw body -> 201
 *                              [{"fileName","fileUrl"}] (symbols, plans, logbook PDFs)
 *  GET  /api/Blob/{fileName}   the stored bytes with their content type
 *  PUT  /api/command/{id}/lease   -> 200 command with lockedUntil = now + 5 min, commandState
 *                                 "Executing", user = caller; 409 if finished; 404 if unknown
 *  PUT  /api/command/{id}/finish?success=true|false -> 200 command, "Succeeded" | "Failed"
 *  Commands: {id, rowVersion, payload, expiryDate, lockedUntil, projectId, commandState
 *  (Pending|Executing|Succeeded|Failed), user}; pushCommand() stores one and pushes it.
 *
 * SignalR hub (protocol 1.3, hub "ProjectHub", served by HubFront): GET /signalr/negotiate (Bearer)
 * -> TryWebSockets true, KeepAliveTimeout 20; the webSockets transport at /signalr/connect and
 * /signalr/reconnect (keep-alive "{}" every 5 s; the connection token from negotiate admits it, as
 * the handshake carries no Authorization); POST /signalr/abort -> 200 (the client closes its socket
 * itself and aborts before every reconnect, so the token stays valid). Invoking
 * projectLoadedAsync(projectId) (or projectLoaded) subscribes the connection to that project and
 * answers {"I":..,"R":[its pending commands]}; pushCommand sends
 * {"C":..,"M":[{"H":"ProjectHub","M":"receiveCommand","A":[command]}]} to its subscribers.
 * Only webSockets is served: signalr4j's automatic transport cannot fall back from it (see HubFront).
 *
 * Java side (for tests and the start command): start(), baseUrl(), stop(); setReachable(false) makes
 * it act as a stopped server that keeps its data (each request is logged with " (unreachable)" and
 * its connection closed unanswered, open hub connections are dropped) until setReachable(true); seeding with
 * addUser(account, name, role, permissions...), addProject(account, name, userLevel) (a building and
 * a project), grantProject(account, projectId, userLevel), setTermsVersions(usage, marketing);
 * inspection with stored(collection), read(collection, id), requests(); hold(request) keeps the
 * requests that start with "METHOD /path" unanswered until release(); failOnce(request) answers
 * the next such request with 500 (each call fails one); and
 * pushCommand(projectCloudId, commandJson). Pending commands (in R) are those of the project that
 * are Pending, or Executing with an ended lease, and not past expiryDate.
 *
 * Collections for stored(): node, project, building, floorplan, devicecoordinate, event,
 * statusflag, ticket, loggingentry, statusentrybook, command, blob (fileName, fileUrl, contentType,
 * size, originalName).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class CloudStandIn {

    static final Set<String> DOCUMENTS = Set.of("node", "project", "building", "floorplan",
            "devicecoordinate", "event", "statusflag", "ticket", "loggingentry", "statusentrybook", "command");
    private static final Set<String> DERIVED = Set.of("children", "nodes", "floorMaps", "projects", "deviceCoordinates");
    private static final Set<String> ROLES = Set.of("USER", "ADMIN", "DEV");
    private static final Set<String> LEVELS = Set.of("JANITOR", "INSTALLER", "MANUFACTURER");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();
    static final InetAddress LOOPBACK = new InetSocketAddress("127.0.0.1", 0).getAddress();

    final Object lock = new Object(); // guards every map below
    private final Map<String, Map<String, JsonObject>> docs = new HashMap<>();
    private final Map<String, byte[]> blobBytes = new HashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();            // account -> record
    private final Map<String, Map<String, String>> holdings = new HashMap<>();      // account -> project -> level
    private final Map<String, String> tokens = new ConcurrentHashMap<>();           // token -> account
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong rowCounter = new AtomicLong();
    private int usageTermsVersion = 1, marketingTermsVersion = 1;

    private final HttpServer http;
    private final ExecutorService pool;
    private final HubFront front;

    private CloudStandIn() throws IOException {
        for (String c : DOCUMENTS) docs.put(c, new LinkedHashMap<>());
        docs.put("blob", new LinkedHashMap<>());
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "cloud-stand-in"); t.setDaemon(true); return t; });
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 50);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        front = new HubFront(this, http.getAddress().getPort());
    }

    /** Starts a stand-in on 127.0.0.1 and a free port. */
    public static CloudStandIn start() throws IOException { return new CloudStandIn(); }

    /** "http://127.0.0.1:PORT": REST is baseUrl()+"/api/...", the hub baseUrl()+"/signalr/...". */
    public String baseUrl() { return "http://127.0.0.1:" + front.port(); }

    public void stop() { front.close(); http.stop(0); pool.shutdownNow(); }

    private volatile boolean reachable = true;

    /** false: answers nothing (as if stopped) but keeps what it stored; true: answers again. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
        if (!reachable) front.dropConnections();
    }

    boolean reachable() { return reachable; }

    private volatile String held;
    private volatile java.util.concurrent.CountDownLatch heldUntil;

    /** Keeps each request "METHOD /path" that starts with request unanswered until release(). */
    public void hold(String request) {
        heldUntil = new java.util.concurrent.CountDownLatch(1);
        held = request;
    }

    /** Answers the held requests and holds no more. */
    public void release() {
        held = null;
        heldUntil.countDown();
    }

    private final List<String> failing = new ArrayList<>();

    /** Answers the next request "METHOD /path" that starts with request with a 500 error. */
    public void failOnce(String request) {
        synchronized (failing) { failing.add(request); }
    }

    private boolean failsNow(String line) {
        synchronized (failing) {
            for (String request : failing) {
                if (line.startsWith(request)) return failing.remove(request);
            }
            return false;
        }
    }

    // ------------------------------------------------------------------ seeding and inspection

    /** Seeds an account's user record (email = account). role: USER, ADMIN or DEV. */
    public JsonObject addUser(String account, String name, String role, String... permissions) {
        if (!ROLES.contains(role)) throw new IllegalArgumentException("role " + role);
        JsonObject u = new JsonObject();
        u.addProperty("id", UUID.randomUUID().toString());
        u.addProperty("account", account);
        u.addProperty("name", name);
        u.addProperty("email", account);
        u.addProperty("role", role);
        JsonArray p = new JsonArray();
        for (String s : permissions) p.add(s);
        u.add("permissions", p);
        u.add("permissionUsage", new JsonObject());
        u.add("terms", new JsonObject());
        synchronized (lock) { users.put(account, u); return userView(account); }
    }

    /** Seeds a building and a "WirelessBasic" project held by the account; returns the project id. */
    public String addProject(String account, String name, String userLevel) {
        JsonObject b = JsonParser.parseString("{\"longitude\":null,\"latitude\":null,\"line1\":\"\",\"line2\":\"\","
                + "\"region\":\"\",\"postalCode\":\"\",\"city\":\"\",\"country\":\"\",\"timeZone\":1,\"logoFileName\":\"\"}").getAsJsonObject();
        b.addProperty("name", name);
        JsonObject p = JsonParser.parseString("{\"defaultConfigId\":\"\",\"projectType\":\"WirelessBasic\",\"customFields\":[],"
                + "\"events\":\"\",\"statusEntryBooks\":\"\",\"status\":\"Ok\"}").getAsJsonObject();
        p.addProperty("name", name);
        synchronized (lock) {
            String buildingId = UUID.randomUUID().toString(), projectId = UUID.randomUUID().toString();
            write("building", buildingId, b);
            p.addProperty("buildingId", buildingId);
            write("project", projectId, p);
            grantProject(account, projectId, userLevel);
            return projectId;
        }
    }

    /** Lets the account hold a project at a level: JANITOR, INSTALLER or MANUFACTURER. */
    public void grantProject(String account, String projectId, String userLevel) {
        if (!LEVELS.contains(userLevel)) throw new IllegalArgumentException("level " + userLevel);
        synchronized (lock) { holdings.computeIfAbsent(account, a -> new LinkedHashMap<>()).put(projectId, userLevel); }
    }

    /** The current terms versions (both start at 1). */
    public void setTermsVersions(int usage, int marketing) {
        synchronized (lock) { usageTermsVersion = usage; marketingTermsVersion = marketing; }
    }

    /** Copies of the stored documents of a collection (see the list at the top), as stored. */
    public List<JsonObject> stored(String collection) {
        synchronized (lock) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject o : coll(collection).values()) out.add(o.deepCopy());
            return out;
        }
    }

    /** A document as GET would answer it (with its rebuilt arrays), or null. */
    public JsonObject read(String collection, String id) {
        synchronized (lock) { return coll(collection).containsKey(id) ? view(collection, id) : null; }
    }

    /** Every request so far, as "METHOD /path?query"; hub WebSocket requests end in " (websocket)". */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    /** Stores a command for the project (defaults for missing fields) and pushes it to the hub. */
    public JsonObject pushCommand(String projectCloudId, String commandJson) {
        JsonObject c = JsonParser.parseString(commandJson).getAsJsonObject();
        JsonObject stored;
        synchronized (lock) {
            String id = str(c, "id").isEmpty() ? UUID.randomUUID().toString() : str(c, "id");
            if (!c.has("payload")) c.addProperty("payload", "");
            if (str(c, "expiryDate").isEmpty()) c.addProperty("expiryDate", time(3600));
            if (!c.has("lockedUntil") || c.get("lockedUntil").isJsonNull()) c.addProperty("lockedUntil", "");
            if (str(c, "commandState").isEmpty()) c.addProperty("commandState", "Pending");
            if (!c.has("user") || c.get("user").isJsonNull()) c.addProperty("user", "");
            c.addProperty("projectId", projectCloudId);
            write("command", id, c);
            stored = view("command", id);
        }
        front.push(projectCloudId, stored);
        return stored.deepCopy();
    }

    // ------------------------------------------------------------------ used by HubFront

    String accountOf(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String account = tokens.get(authorization.substring(7).trim());
        synchronized (lock) { return account != null && users.containsKey(account) ? account : null; }
    }

    void log(String request) { requests.add(request); }

    /** Commands of the project still to do: Pending (or Executing with an ended lease), not expired. */
    JsonArray pendingCommands(String projectId) {
        synchronized (lock) {
            JsonArray out = new JsonArray();
            String now = time(0);
            for (JsonObject c : coll("command").values()) {
                String state = str(c, "commandState"), expiry = str(c, "expiryDate");
                boolean open = state.equals("Pending") || (state.equals("Executing") && str(c, "lockedUntil").compareTo(now) < 0);
                if (projectId.equals(str(c, "projectId")) && open && (expiry.isEmpty() || expiry.compareTo(now) > 0)) out.add(c.deepCopy());
            }
            return out;
        }
    }

    static String randomToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private static Reply json(int code, JsonElement e) {
        return new Reply(code, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return json(code, o);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String raw = ex.getRequestURI().getRawQuery();
            String line = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (raw == null ? "" : "?" + raw);
            log(line);
            String hold = held;
            if (hold != null && line.startsWith(hold)) {
                try {
                    heldUntil.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            try {
                r = failsNow(line) ? error(500, "server error") : route(ex, body, query(raw));
            } catch (IllegalStateException | com.google.gson.JsonParseException e) {
                r = error(400, "bad request: " + e.getMessage());
            } catch (RuntimeException e) {
                r = error(500, e.toString());
            }
        }
        if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.code == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
        boolean empty = r.body == null || r.body.length == 0;
        ex.sendResponseHeaders(r.code, empty ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) { if (!empty) out.write(r.body); }
    }

    private Reply route(HttpExchange ex, byte[] body, Map<String, String> q) {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getRawPath();
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String[] all = path.substring(1).split("/");
        for (int i = 0; i < all.length; i++) all[i] = URLDecoder.decode(all[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        String first = all[0].toLowerCase(Locale.ROOT);
        String auth = ex.getRequestHeaders().getFirst("Authorization");

        if (first.equals("auth") && all.length == 2 && all[1].equalsIgnoreCase("token") && method.equals("POST"))
            return signIn(ex.getRequestHeaders().getFirst("Content-Type"), body);
        if (first.equals("signalr")) {
            String what = all.length > 1 ? all[1].toLowerCase(Locale.ROOT) : "";
            if (what.equals("ping")) return json(200, JsonParser.parseString("{\"Response\":\"pong\"}"));
            String account = accountOf(auth);
            if (account == null) return error(401, "sign in first");
            if (what.equals("negotiate")) return json(200, front.negotiate());
            if (what.equals("start")) return json(200, JsonParser.parseString("{\"Response\":\"started\"}"));
            // The client closes its WebSocket itself on stop(); it also aborts before each
            // reconnect, so the connection token stays valid (as SignalR's tokens do).
            if (what.equals("abort")) return new Reply(200, null, null);
            return error(400, "only the webSockets transport is served");
        }
        if (!first.equals("api") || all.length < 2) return error(404, "no such route");
        String[] s = Arrays.copyOfRange(all, 1, all.length);
        String res = s[0].toLowerCase(Locale.ROOT);
        String sub = s.length > 2 ? s[2].toLowerCase(Locale.ROOT) : "";
        if (res.equals("version") && method.equals("GET") && s.length == 1)
            return json(200, JsonParser.parseString("{\"minimumAppVersion\":1}"));
        String account = accountOf(auth);
        if (account == null) return error(401, "sign in first");

        synchronized (lock) {
            if (res.equals("user")) return user(method, s, q, account);
            if (res.equals("blob")) {
                if (method.equals("POST") && s.length == 1) return upload(ex.getRequestHeaders().getFirst("Content-Type"), body, account);
                if (method.equals("GET") && s.length == 2) {
                    JsonObject meta = coll("blob").get(s[1]);
                    return meta == null ? error(404, "no such blob") : new Reply(200, str(meta, "contentType"), blobBytes.get(s[1]));
                }
                return error(404, "no such route");
            }
            if (!DOCUMENTS.contains(res)) return error(404, "no such route");
            if (s.length == 3 && method.equals("GET") && (res + "/" + sub).matches("node/(tickets|statusflags)|project/floorplans")) {
                String target = sub.equals("floorplans") ? "floorplan" : sub.substring(0, sub.length() - 1);
                String key = sub.equals("floorplans") ? "projectId" : "nodeId";
                JsonArray out = new JsonArray();
                for (JsonObject o : new ArrayList<>(coll(target).values())) if (s[1].equals(str(o, key))) out.add(view(target, str(o, "id")));
                return json(200, out);
            }
            if (res.equals("command") && s.length == 3 && method.equals("PUT")) return command(s[1], sub, q, account);
            if (res.equals("statusflag") && s.length == 2 && method.equals("PUT") && q.containsKey("activeUntil")) {
                if (body.length > 0) write(res, s[1], object(body));
                JsonObject f = coll(res).get(s[1]);
                if (f == null) return error(404, "no such status flag");
                String until = q.get("activeUntil");
                f.addProperty("activeUntil", until);
                f.addProperty("isActive", until.isEmpty());
                write(res, s[1], new JsonObject());
                return json(200, view(res, s[1]));
            }
            if (s.length > 2) return error(404, "no such route");
            if (method.equals("GET") && s.length == 2)
                return coll(res).containsKey(s[1]) ? json(200, view(res, s[1])) : error(404, "not found");
            if (method.equals("DELETE") && s.length == 2)
                return delete(res, s[1]) ? new Reply(204, null, null) : error(404, "not found");
            if ((method.equals("POST") && s.length == 1) || (method.equals("PUT") && s.length == 2)) {
                if (body.length == 0) return error(400, "no body");
                JsonObject o = object(body);
                String id = s.length == 2 ? s[1] : str(o, "id").isEmpty() ? UUID.randomUUID().toString() : str(o, "id");
                boolean existed = coll(res).containsKey(id);
                write(res, id, o);
                if (res.equals("project")) holdings.computeIfAbsent(account, a -> new LinkedHashMap<>()).putIfAbsent(id, "INSTALLER");
                return json(method.equals("POST") && !existed ? 201 : 200, view(res, id));
            }
            return error(405, "method not allowed");
        }
    }

    private Reply signIn(String type, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8), account;
        if (type != null && type.toLowerCase(Locale.ROOT).contains("json")) account = str(object(body), "account");
        else account = form(text).getOrDefault("account", "");
        if (account.isEmpty()) return error(400, "account missing");
        synchronized (lock) { if (!users.containsKey(account)) return error(401, "unknown account"); }
        String token = randomToken();
        tokens.put(token, account);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "Bearer");
        o.addProperty("account", account);
        return json(200, o);
    }

    private Reply user(String method, String[] s, Map<String, String> q, String account) {
        String sub = s.length > 1 ? s[1].toLowerCase(Locale.ROOT) : "";
        JsonObject u = users.get(account);
        if (s.length == 1 && method.equals("GET")) return json(200, userView(account));
        if (sub.equals("terms") && s.length == 2 && method.equals("GET")) return json(200, termsView(u));
        if (sub.equals("terms") && s.length == 2 && method.equals("PUT")) {
            String type = q.getOrDefault("type", "").toLowerCase(Locale.ROOT), action = q.getOrDefault("action", "");
            if (!type.matches("usage|marketing") || !action.matches("Approval|Revoke") || !q.getOrDefault("version", "").matches("\\d+"))
                return error(400, "needs action=Approval|Revoke, version=N, type=Usage|Marketing");
            JsonObject t = new JsonObject();
            t.addProperty("action", action);
            t.addProperty("version", Integer.parseInt(q.get("version")));
            t.addProperty("at", time(0));
            u.getAsJsonObject("terms").add(type, t);
            return json(200, termsView(u));
        }
        if (sub.equals("projects") && s.length == 2 && method.equals("GET")) {
            JsonArray out = new JsonArray();
            for (Map.Entry<String, String> h : holdings.getOrDefault(account, Map.of()).entrySet()) {
                JsonObject p = coll("project").get(h.getKey());
                if (p == null) continue;
                JsonObject o = new JsonObject();
                o.addProperty("projectId", h.getKey());
                o.addProperty("buildingId", str(p, "buildingId"));
                o.addProperty("name", str(p, "name"));
                o.addProperty("userLevel", h.getValue());
                out.add(o);
            }
            return json(200, out);
        }
        if (sub.equals("permissions") && s.length >= 3 && method.equals("PUT")) {
            JsonArray perms = u.getAsJsonArray("permissions");
            JsonPrimitive p = new JsonPrimitive(s[2]);
            if (s.length == 3) {
                if (!perms.contains(p)) perms.add(p);
                return json(200, userView(account));
            }
            if (s.length == 4 && s[3].equalsIgnoreCase("usage")) {
                if (!perms.contains(p)) return error(404, "permission not held");
                JsonObject use = u.getAsJsonObject("permissionUsage");
                int n = use.has(s[2]) ? use.get(s[2]).getAsJsonObject().get("usageCount").getAsInt() + 1 : 1;
                JsonObject o = new JsonObject();
                o.addProperty("permission", s[2]);
                o.addProperty("usageCount", n);
                o.addProperty("lastUsed", time(0));
                use.add(s[2], o);
                return json(200, o);
            }
        }
        return error(404, "no such route");
    }

    private JsonObject userView(String account) {
        JsonObject v = users.get(account).deepCopy();
        JsonArray usage = new JsonArray();
        for (Map.Entry<String, JsonElement> e : v.getAsJsonObject("permissionUsage").entrySet()) usage.add(e.getValue());
        v.add("permissionUsage", usage);
        v.add("terms", termsView(users.get(account)));
        return v;
    }

    private JsonObject termsView(JsonObject user) {
        JsonObject out = new JsonObject();
        for (String type : new String[] {"usage", "marketing"}) {
            JsonObject t = user.getAsJsonObject("terms").getAsJsonObject(type), o = new JsonObject();
            o.addProperty("currentVersion", type.equals("usage") ? usageTermsVersion : marketingTermsVersion);
            boolean approved = t != null && str(t, "action").equals("Approval");
            o.addProperty("acceptedVersion", approved ? t.get("version").getAsInt() : 0);
            o.add("action", t == null ? null : t.get("action"));
            o.add("at", t == null ? null : t.get("at"));
            out.add(type, o);
        }
        return out;
    }

    private Reply command(String id, String action, Map<String, String> q, String account) {
        JsonObject c = coll("command").get(id);
        if (c == null) return error(404, "no such command");
        String state = str(c, "commandState");
        JsonObject change = new JsonObject();
        if (action.equals("lease")) {
            if (state.equals("Succeeded") || state.equals("Failed")) return json(409, view("command", id));
            change.addProperty("lockedUntil", time(300));
            change.addProperty("commandState", "Executing");
            change.addProperty("user", account);
        } else if (action.equals("finish")) {
            String success = q.getOrDefault("success", "");
            if (!success.matches("true|false")) return error(400, "needs success=true|false");
            change.addProperty("lockedUntil", "");
            change.addProperty("commandState", success.equals("true") ? "Succeeded" : "Failed");
        } else {
            return error(404, "no such route");
        }
        write("command", id, change);
        return json(200, view("command", id));
    }

    private Reply upload(String type, byte[] body, String account) {
        byte[] data = body;
        String contentType = type == null ? "application/octet-stream" : type, original = "";
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            Multipart.Part part = Multipart.firstFile(type, body);
            if (part == null) return error(400, "no file part");
            data = part.data;
            contentType = part.contentType;
            original = part.fileName;
        }
        if (data.length == 0) return error(400, "empty file");
        String ext = original.contains(".") ? original.substring(original.lastIndexOf('.'))
                : contentType.contains("pdf") ? ".pdf" : contentType.contains("png") ? ".png" : contentType.contains("jp") ? ".jpg" : "";
        String fileName = UUID.randomUUID() + ext.toLowerCase(Locale.ROOT);
        JsonObject meta = new JsonObject();
        meta.addProperty("fileName", fileName);
        meta.addProperty("fileUrl", baseUrl() + "/api/Blob/" + fileName);
        meta.addProperty("contentType", contentType);
        meta.addProperty("size", data.length);
        meta.addProperty("originalName", original);
        meta.addProperty("uploadedBy", account);
        coll("blob").put(fileName, meta);
        blobBytes.put(fileName, data);
        JsonObject o = new JsonObject();
        o.addProperty("fileName", fileName);
        o.addProperty("fileUrl", str(meta, "fileUrl"));
        JsonArray a = new JsonArray();
        a.add(o);
        return json(201, a);
    }

    // ------------------------------------------------------------------ the store (callers hold lock)

    private Map<String, JsonObject> coll(String name) {
        Map<String, JsonObject> m = docs.get(name.toLowerCase(Locale.ROOT));
        if (m == null) throw new IllegalArgumentException("no collection " + name);
        return m;
    }

    /** Merges body into the document (created when absent), sets the server fields, stores nested arrays. */
    private void write(String c, String id, JsonObject body) {
        Map<String, JsonObject> m = coll(c);
        JsonObject old = m.get(id);
        JsonObject doc = old == null ? new JsonObject() : old;
        String created = old != null && !str(old, "dateCreated").isEmpty() ? str(old, "dateCreated") : time(0);
        for (Map.Entry<String, JsonElement> e : body.entrySet())
            if (!DERIVED.contains(e.getKey())) doc.add(e.getKey(), e.getValue().deepCopy());
        doc.addProperty("id", id);
        doc.addProperty("rowVersion", nextRowVersion());
        doc.addProperty("dateCreated", created);
        doc.addProperty("dateModified", time(0));
        if (doc.get("customFields") instanceof JsonArray) {
            JsonArray kept = new JsonArray();
            for (JsonElement f : doc.getAsJsonArray("customFields")) {
                if (!f.isJsonObject() || str(f.getAsJsonObject(), "state").equals("Deleted")) continue;
                JsonObject o = f.getAsJsonObject();
                if (str(o, "id").isEmpty()) o.addProperty("id", UUID.randomUUID().toString());
                o.addProperty("rowVersion", nextRowVersion());
                kept.add(o);
            }
            doc.add("customFields", kept);
        }
        m.put(id, doc);
        String[] nested = c.equals("node") ? new String[] {"children", "node", "parentId"}
                : c.equals("project") ? new String[] {"nodes", "node", "projectId"}
                : c.equals("building") ? new String[] {"projects", "project", "buildingId"}
                : c.equals("floorplan") ? new String[] {"deviceCoordinates", "devicecoordinate", "floorPlanId"} : null;
        if (nested == null || !(body.get(nested[0]) instanceof JsonArray)) return;
        for (JsonElement e : body.getAsJsonArray(nested[0])) {
            if (!e.isJsonObject()) continue;
            JsonObject child = e.getAsJsonObject().deepCopy();
            String childId = str(child, "id"), state = str(child, "state");
            if (state.equals("Deleted")) { if (!childId.isEmpty()) delete(nested[1], childId); continue; }
            if (childId.isEmpty()) childId = UUID.randomUUID().toString();
            if (state.equals("Unchanged") && coll(nested[1]).containsKey(childId)) continue;
            child.addProperty(nested[2], id);
            write(nested[1], childId, child);
        }
    }

    /** The stored document with its arrays rebuilt from the other collections. */
    private JsonObject view(String c, String id) {
        JsonObject v = coll(c).get(id).deepCopy();
        switch (c) {
            case "node":
                if (str(v, "type").equals("Node")) v.add("children", related("node", "parentId", id, null));
                break;
            case "project":
                v.add("nodes", related("node", "projectId", id, "Node"));
                v.add("floorMaps", related("floorplan", "projectId", id, null));
                break;
            case "building":
                v.add("projects", related("project", "buildingId", id, null));
                break;
            case "floorplan":
                v.add("deviceCoordinates", related("devicecoordinate", "floorPlanId", id, null));
                break;
            default:
        }
        return v;
    }

    private JsonArray related(String c, String key, String id, String type) {
        JsonArray out = new JsonArray();
        for (JsonObject o : new ArrayList<>(coll(c).values()))
            if (id.equals(str(o, key)) && (type == null || type.equals(str(o, "type")))) out.add(view(c, str(o, "id")));
        return out;
    }

    private boolean delete(String c, String id) {
        JsonObject gone = coll(c).remove(id);
        if (gone == null) return false;
        for (String[] rule : new String[][] {{"project", "node", "projectId"}, {"project", "floorplan", "projectId"},
                {"floorplan", "devicecoordinate", "floorPlanId"}, {"building", "project", "buildingId"}}) {
            if (!rule[0].equals(c)) continue;
            for (JsonObject o : new ArrayList<>(coll(rule[1]).values())) if (id.equals(str(o, rule[2]))) delete(rule[1], str(o, "id"));
        }
        if (c.equals("node")) {
            JsonObject unlink = new JsonObject();
            unlink.addProperty("parentId", "");
            for (JsonObject o : new ArrayList<>(coll("node").values())) if (id.equals(str(o, "parentId"))) write("node", str(o, "id"), unlink);
        }
        return true;
    }

    private String nextRowVersion() {
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(8).putLong(rowCounter.incrementAndGet()).array());
    }

    // ------------------------------------------------------------------ small helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static JsonObject object(byte[] body) {
        JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (!e.isJsonObject()) throw new IllegalStateException("body is not a JSON object");
        return e.getAsJsonObject();
    }

    static String time(long secondsFromNow) {
        return LocalDateTime.now(ZoneOffset.UTC).plusSeconds(secondsFromNow).format(TIME);
    }

    /** Query parameters; '+' stays '+' (the app sends timestamps unencoded). */
    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k.replace("+", "%2B"), StandardCharsets.UTF_8), URLDecoder.decode(v.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return m;
    }

    static Map<String, String> form(String text) {
        Map<String, String> m = new HashMap<>();
        for (String kv : text.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
