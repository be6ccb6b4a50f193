/*
 * Part of the cloud stand-in (see CloudStandIn): the listening socket in front of it. A request
 * that asks for a WebSocket upgrade of /signalr/connect or /signalr/reconnect is served here (the
 * SignalR "ProjectHub" over the webSockets transport); every other connection is passed byte for
 * byte to CloudStandIn's com.sun.net.httpserver, which cannot upgrade connections.
 *
 * Why webSockets only: the app starts the hub with signalr4j 2.0.4's AutomaticTransport, which
 * tries webSockets, then serverSentEvents, then longPolling, but moves on only when a transport's
 * start future fails. WebsocketTransport completes that future only in onOpen; a refused or broken
 * handshake goes to connection.onError instead (which ends the whole connection; on a refused
 * handshake the error is null, the app's error callback throws on it and the connection hangs),
 * and negotiate's TryWebSockets is never read. So the client never settles on
 * another transport, and the only way to serve it as written is a real WebSocket.
 * (Also from signalr4j: WebsocketTransport.start replaces the connection's closed() handler with
 * its own, so the app's closed callback does not run once webSockets is in use; a dropped socket
 * is answered by the client's own abort + /signalr/reconnect, which this front accepts.)
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class HubFront {

    /** One SignalR connection (one negotiate); its socket changes on reconnect. */
    private static final class Hub {
        final String connectionId;
        final Set<String> projects = ConcurrentHashMap.newKeySet();
        volatile Socket socket;
        volatile OutputStream out;
        Hub(String connectionId) { this.connectionId = connectionId; }
    }

    private final CloudStandIn cloud;
    private final int backPort;
    private final ServerSocket server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "cloud-stand-in-front"); t.setDaemon(true); return t; });
    private final ScheduledExecutorService keepAlive = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "cloud-stand-in-keepalive"); t.setDaemon(true); return t; });
    private final Map<String, Hub> hubs = new ConcurrentHashMap<>(); // connection token -> hub connection
    private final AtomicLong messageId = new AtomicLong();

    HubFront(CloudStandIn cloud, int backPort) throws IOException {
        this.cloud = cloud;
        this.backPort = backPort;
        server = new ServerSocket(0, 50, CloudStandIn.LOOPBACK);
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    if (server.isClosed()) return;
                }
            }
        });
        keepAlive.scheduleAtFixedRate(() -> { for (Hub h : hubs.values()) send(h, "{}"); }, 5, 5, TimeUnit.SECONDS);
    }

    int port() { return server.getLocalPort(); }

    void close() {
        try { server.close(); } catch (IOException ignored) { }
        for (Hub h : hubs.values()) closeQuietly(h.socket);
        keepAlive.shutdownNow();
        pool.shutdownNow();
    }

    /** Drops the open hub connections, as a stopped server does. */
    void dropConnections() {
        for (Hub h : hubs.values()) closeQuietly(h.socket);
    }

    /** A new connection for a signed-in caller; its token later admits the WebSocket, which carries no header. */
    JsonObject negotiate() {
        String token = CloudStandIn.randomToken();
        Hub h = new Hub(UUID.randomUUID().toString());
        hubs.put(token, h);
        JsonObject o = JsonParser.parseString("{\"Url\":\"/signalr\",\"KeepAliveTimeout\":20.0,\"DisconnectTimeout\":30.0,"
                + "\"ConnectionTimeout\":110.0,\"TryWebSockets\":true,\"ProtocolVersion\":\"1.3\",\"TransportConnectTimeout\":5.0,"
                + "\"LongPollDelay\":0.0}").getAsJsonObject();
        o.addProperty("ConnectionToken", token);
        o.addProperty("ConnectionId", h.connectionId);
        return o;
    }

    void push(String projectId, JsonObject command) {
        JsonObject call = new JsonObject();
        call.addProperty("H", "ProjectHub");
        call.addProperty("M", "receiveCommand");
        JsonArray args = new JsonArray();
        args.add(command);
        call.add("A", args);
        JsonArray messages = new JsonArray();
        messages.add(call);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("C", "d-" + messageId.incrementAndGet());
        envelope.add("M", messages);
        for (Hub h : hubs.values()) if (h.projects.contains(projectId)) send(h, envelope.toString());
    }

    // ------------------------------------------------------------------ connections

    private void serve(Socket s) {
        try {
            s.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(s.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, matched = 0;
            while (matched < 4 && (b = in.read()) >= 0 && head.size() < 65536) {
                head.write(b);
                matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            if (matched < 4) { s.close(); return; }
            String text = head.toString(StandardCharsets.ISO_8859_1);
            if (!cloud.reachable()) {
                // As a stopped server: the request is not answered (logged for the tests).
                cloud.log(text.substring(0, Math.max(0, text.indexOf(" HTTP/"))) + " (unreachable)");
                s.close();
                return;
            }
            String upgrade = header(text, "upgrade");
            if (upgrade != null && upgrade.equalsIgnoreCase("websocket")) webSocket(s, in, text);
            else proxy(s, in, head.toByteArray());
        } catch (IOException e) {
            closeQuietly(s);
        }
    }

    private void proxy(Socket s, InputStream in, byte[] head) throws IOException {
        Socket back = new Socket(CloudStandIn.LOOPBACK, backPort);
        back.setTcpNoDelay(true);
        OutputStream toBack = back.getOutputStream();
        toBack.write(head);
        pool.execute(() -> {
            try { back.getInputStream().transferTo(s.getOutputStream()); } catch (IOException ignored) { }
            closeQuietly(s);
            closeQuietly(back);
        });
        try {
            in.transferTo(toBack);
            back.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(back);
        }
    }

    private void webSocket(Socket s, InputStream rawIn, String head) throws IOException {
        String target = head.substring(head.indexOf(' ') + 1, head.indexOf(' ', head.indexOf(' ') + 1));
        cloud.log("GET " + target + " (websocket)");
        int q = target.indexOf('?');
        String path = (q < 0 ? target : target.substring(0, q)).toLowerCase(Locale.ROOT);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String token = CloudStandIn.query(q < 0 ? null : target.substring(q + 1)).get("connectionToken");
        Hub h = token == null ? null : hubs.get(token);
        String key = header(head, "sec-websocket-key");
        OutputStream out = s.getOutputStream();
        if (h == null || key == null || !path.matches("/signalr/(re)?connect")) {
            out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            s.close();
            return;
        }
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        synchronized (h) {
            closeQuietly(h.socket);
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            h.socket = s;
            h.out = out;
        }
        send(h, "{\"C\":\"d-" + messageId.incrementAndGet() + "\",\"S\":1,\"M\":[]}");
        DataInputStream in = new DataInputStream(rawIn);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        try {
            while (true) {
                int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte(), op = b0 & 0x0F;
                long len = b1 & 0x7F;
                if (len == 126) len = in.readUnsignedShort();
                else if (len == 127) len = in.readLong();
                byte[] mask = new byte[4];
                if ((b1 & 0x80) != 0) in.readFully(mask);
                if (len > (1 << 24)) break;
                byte[] data = new byte[(int) len];
                in.readFully(data);
                for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
                if (op == 8) { frame(h, s, 8, data.length >= 2 ? new byte[] {data[0], data[1]} : new byte[0]); break; }
                if (op == 9) { frame(h, s, 10, data); continue; }
                if (op != 0 && op != 1) continue;
                message.write(data);
                if ((b0 & 0x80) == 0) continue;
                String text = message.toString(StandardCharsets.UTF_8);
                message.reset();
                onMessage(h, text);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (h) { if (h.socket == s) { h.socket = null; h.out = null; } }
            closeQuietly(s);
        }
    }

    /** A client-to-server hub call: {"I":id,"H":hub,"M":method,"A":[args]}. */
    private void onMessage(Hub h, String text) {
        JsonElement e;
        try { e = JsonParser.parseString(text); } catch (RuntimeException bad) { return; }
        if (!e.isJsonObject() || !e.getAsJsonObject().has("M")) return;
        JsonObject call = e.getAsJsonObject(), reply = new JsonObject();
        reply.addProperty("I", CloudStandIn.str(call, "I"));
        String method = CloudStandIn.str(call, "M");
        JsonArray args = call.get("A") instanceof JsonArray ? call.getAsJsonArray("A") : new JsonArray();
        boolean projectLoaded = method.equalsIgnoreCase("projectLoadedAsync") || method.equalsIgnoreCase("projectLoaded");
        if (!CloudStandIn.str(call, "H").equalsIgnoreCase("ProjectHub")) {
            reply.addProperty("E", "There is no hub named '" + CloudStandIn.str(call, "H") + "'.");
        } else if (!projectLoaded) {
            reply.addProperty("E", "The hub has no method '" + method + "'.");
        } else if (args.size() != 1 || !args.get(0).isJsonPrimitive()) {
            reply.addProperty("E", "'" + method + "' takes one project id.");
        } else {
            String projectId = args.get(0).getAsString();
            h.projects.add(projectId);
            reply.add("R", cloud.pendingCommands(projectId));
        }
        send(h, reply.toString());
    }

    private void send(Hub h, String text) {
        Socket s = h.socket;
        if (s != null) frame(h, s, 1, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes one unmasked, unfragmented frame; a failed write closes that socket. */
    private void frame(Hub h, Socket s, int op, byte[] data) {
        synchronized (h) {
            if (h.socket != s || h.out == null) return;
            try {
                OutputStream out = h.out;
                out.write(0x80 | op);
                if (data.length < 126) out.write(data.length);
                else if (data.length < 65536) { out.write(126); out.write(data.length >> 8); out.write(data.length & 0xFF); }
                else { out.write(127); for (int i = 7; i >= 0; i--) out.write(i >= 4 ? 0 : (data.length >>> (8 * i)) & 0xFF); }
                out.write(data);
                out.flush();
            } catch (IOException e) {
                closeQuietly(s);
            }
        }
    }

    private static String header(String head, String name) {
        for (String line : head.split("\r\n")) {
            int i = line.indexOf(':');
            if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(name)) return line.substring(i + 1).trim();
        }
        return null;
    }

    private static void closeQuietly(Socket s) {
        if (s != null) try { s.close(); } catch (IOException ignored) { }
    }
}
