package standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.github.signalr4j.client.LogLevel;
import com.github.signalr4j.client.Logger;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.hubs.SubscriptionHandler1;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The cloud stand-in: sign-in, documents, blobs and the SignalR hub as the app's client uses it. */
public class CloudStandInTest {

    private static final String ACCOUNT = "ana@example.test";
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private CloudStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start();
        cloud.addUser(ACCOUNT, "Ana", "ADMIN", "UseMasterdeleteInWbapp");
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    private HttpResponse<String> call(String method, String path, String token, String contentType, byte[] body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(cloud.baseUrl() + path)).timeout(java.time.Duration.ofSeconds(10))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (token != null) b.header("Authorization", "Bearer " + token);
        if (contentType != null) b.header("Content-Type", contentType);
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> json(String method, String path, String token, String body) throws Exception {
        return call(method, path, token, "application/json", body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    private String signIn() throws Exception {
        HttpResponse<String> r = call("POST", "/auth/token", null, "application/x-www-form-urlencoded",
                ("account=" + ACCOUNT.replace("@", "%40")).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, r.statusCode());
        JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
        assertEquals(ACCOUNT, o.get("account").getAsString());
        return o.get("access_token").getAsString();
    }

    @Test
    public void signInGivesATokenThatTheUserRouteAccepts() throws Exception {
        assertEquals(401, json("GET", "/api/user", null, null).statusCode());
        assertEquals(401, json("GET", "/api/user", "made-up", null).statusCode());
        assertEquals(401, json("POST", "/auth/token", null, "{\"account\":\"nobody@example.test\"}").statusCode());
        assertEquals(200, json("GET", "/api/version", null, null).statusCode());

        String token = signIn();
        HttpResponse<String> r = json("GET", "/api/user", token, null);
        assertEquals(200, r.statusCode());
        JsonObject user = JsonParser.parseString(r.body()).getAsJsonObject();
        assertEquals("Ana", user.get("name").getAsString());
        assertEquals("ADMIN", user.get("role").getAsString());
        assertEquals("UseMasterdeleteInWbapp", user.getAsJsonArray("permissions").get(0).getAsString());

        assertEquals(200, json("PUT", "/api/user/terms?action=Approval&version=1&type=Usage", token, "").statusCode());
        JsonObject terms = JsonParser.parseString(json("GET", "/api/User/Terms/", token, null).body()).getAsJsonObject();
        assertEquals(1, terms.getAsJsonObject("usage").get("acceptedVersion").getAsInt());
        assertEquals(0, terms.getAsJsonObject("marketing").get("acceptedVersion").getAsInt());
    }

    @Test
    public void nodePostThenGetKeepsTheClientIdAndSetsTheRowVersion() throws Exception {
        String token = signIn();
        String light = "{\"type\":\"WirelessBasicLuminaire\",\"name\":\"L1\",\"networkAddress\":5,\"parentId\":\"\","
                + "\"customFields\":[{\"key\":\"Temperature\",\"value\":21,\"id\":\"\",\"state\":\"Added\",\"rowVersion\":\"AAAAAAAAAAA=\"}],"
                + "\"id\":\"planned-1\",\"state\":\"Added\",\"rowVersion\":\"AAAAAAAAAAA=\"}";
        HttpResponse<String> posted = json("POST", "/api/Node", token, light);
        assertEquals(201, posted.statusCode());
        JsonObject p = JsonParser.parseString(posted.body()).getAsJsonObject();
        assertEquals("planned-1", p.get("id").getAsString());
        assertNotEquals("AAAAAAAAAAA=", p.get("rowVersion").getAsString());

        HttpResponse<String> got = json("GET", "/api/node/planned-1/", token, null);
        assertEquals(200, got.statusCode());
        JsonObject g = JsonParser.parseString(got.body()).getAsJsonObject();
        assertEquals(p.get("rowVersion"), g.get("rowVersion"));
        assertTrue(got.body().contains("\"networkAddress\":5,"));
        assertTrue(got.body().contains("\"value\":21,"));
        assertTrue(!g.getAsJsonArray("customFields").get(0).getAsJsonObject().get("id").getAsString().isEmpty());
        assertEquals(1, cloud.stored("node").size());

        assertEquals(400, json("POST", "/api/Node", token, null).statusCode());
    }

    @Test
    public void deleteAnswers204Then404() throws Exception {
        String token = signIn();
        assertEquals(201, json("POST", "/api/node/", token, "{\"type\":\"Node\",\"name\":\"G\",\"children\":[],\"id\":\"g1\"}").statusCode());
        assertEquals(204, json("DELETE", "/api/Node/g1", token, null).statusCode());
        assertEquals(404, json("DELETE", "/api/Node/g1", token, null).statusCode());
        assertEquals(404, json("GET", "/api/Node/g1", token, null).statusCode());
    }

    @Test
    public void blobUploadAnswersAnArrayAndServesTheBytes() throws Exception {
        String token = signIn();
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 0, 13, 10, 45, 45, (byte) 0xFF, (byte) 0xD9};
        String boundary = "-------------1700000000000";
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"pic.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        body.write(jpeg);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        HttpResponse<String> r = call("POST", "/api/Blob", token, "multipart/form-data; boundary=" + boundary, body.toByteArray());
        assertEquals(201, r.statusCode());
        JsonObject file = JsonParser.parseString(r.body()).getAsJsonArray().get(0).getAsJsonObject();
        assertTrue(file.get("fileName").getAsString().endsWith(".jpg"));
        HttpResponse<byte[]> got = client.send(HttpRequest.newBuilder(URI.create(file.get("fileUrl").getAsString()))
                .header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, got.statusCode());
        assertArrayEquals(jpeg, got.body());
    }

    @Test
    public void hubConnectsLikeTheAppAndDeliversCommands() throws Exception {
        final String token = signIn();
        final String projectId = cloud.addProject(ACCOUNT, "Depot", "INSTALLER");
        JsonObject waiting = cloud.pushCommand(projectId, "{\"payload\":\"first\"}");

        BlockingQueue<JsonArray> results = new LinkedBlockingQueue<>();
        BlockingQueue<JsonObject> pushed = new LinkedBlockingQueue<>();
        // Built the way LongPollingThread builds it: default URL, AutomaticTransport via start().
        Logger logger = (String message, LogLevel level) -> { };
        HubConnection connection = new HubConnection(cloud.baseUrl(), "", true, logger);
        connection.setCredentials(request -> request.addHeader("Authorization", "Bearer " + token));
        HubProxy proxy = connection.createHubProxy("ProjectHub");
        proxy.on("receiveCommand", (SubscriptionHandler1<JsonElement>) msg -> pushed.add(msg.getAsJsonObject()), JsonElement.class);
        connection.error(Throwable::printStackTrace);
        connection.start().done(obj -> proxy.invoke("projectLoadedAsync", projectId));
        connection.received(msg -> {
            JsonObject o = msg.getAsJsonObject();
            if (o.has("R")) results.add(o.getAsJsonArray("R"));
        });
        try {
            JsonArray r = results.poll(15, TimeUnit.SECONDS);
            assertNotNull("no hub result", r);
            assertEquals(1, r.size());
            assertEquals(waiting.get("id"), r.get(0).getAsJsonObject().get("id"));
            assertEquals("Pending", r.get(0).getAsJsonObject().get("commandState").getAsString());
            assertTrue(cloud.requests().stream().anyMatch(q -> q.startsWith("GET /signalr/connect?") && q.endsWith("(websocket)")));

            JsonObject sent = cloud.pushCommand(projectId, "{\"payload\":\"second\"}");
            JsonObject c = pushed.poll(10, TimeUnit.SECONDS);
            assertNotNull("no pushed command", c);
            assertEquals(sent.get("id"), c.get("id"));
            assertEquals("second", c.get("payload").getAsString());
            assertEquals(projectId, c.get("projectId").getAsString());

            String id = c.get("id").getAsString();
            JsonObject leased = JsonParser.parseString(json("PUT", "/api/command/" + id + "/lease", token, "").body()).getAsJsonObject();
            assertEquals("Executing", leased.get("commandState").getAsString());
            assertTrue(!leased.get("lockedUntil").getAsString().isEmpty());
            JsonObject done = JsonParser.parseString(json("PUT", "/api/command/" + id + "/finish?success=true", token, "").body()).getAsJsonObject();
            assertEquals("Succeeded", done.get("commandState").getAsString());
        } finally {
            connection.stop();
        }
        // signalr4j's WebsocketTransport replaces the connection's closed handler, so stop() is
        // checked on the stand-in's side: the client's abort request arrives.
        long end = System.currentTimeMillis() + 10_000;
        while (cloud.requests().stream().noneMatch(q -> q.startsWith("POST /signalr/abort?")) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(cloud.requests().stream().anyMatch(q -> q.startsWith("POST /signalr/abort?")));
    }
}
