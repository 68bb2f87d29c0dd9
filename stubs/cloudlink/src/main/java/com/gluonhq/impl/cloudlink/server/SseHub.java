// Stands in for the cloud server's live-update channel (/client/sse): keeps the open event streams
// and the lists and objects each one registered.
package com.gluonhq.impl.cloudlink.server;

import javax.json.JsonObject;
import javax.json.JsonValue;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Level;

import static com.gluonhq.impl.cloudlink.server.CloudLinkServer.LOG;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The open event streams. Each stream first gets {@code register} with its new identifier, then
 * the add / remove / update / delete / remote_function_chunk events meant for it, each as an
 * {@code event: <type>} line followed by one or two {@code data: <value>} lines.
 */
final class SseHub {

    private static final String CLOSE = "event: closed\ndata: server stopped\n\n";

    /** One open stream and what it registered. */
    private static final class Conn {
        final String id = UUID.randomUUID().toString();
        final Set<String> lists = ConcurrentHashMap.newKeySet();
        final Set<String> itemLists = ConcurrentHashMap.newKeySet();
        final Set<String> objects = ConcurrentHashMap.newKeySet();
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    }

    private final Map<String, Conn> conns = new ConcurrentHashMap<>();

    static String frame(String type, String... data) {
        StringBuilder sb = new StringBuilder("event: ").append(type).append('\n');
        for (String d : data) {
            sb.append("data: ").append(d).append('\n');
        }
        return sb.append('\n').toString();
    }

    /** Serves one stream until the client goes away or the server stops. */
    void open(CloudLinkServer.Call c) throws IOException {
        Conn conn = new Conn();
        String body = new String(c.body, UTF_8).trim();
        JsonObject reg = body.startsWith("{") ? CloudLinkServer.object(body) : JsonValue.EMPTY_JSON_OBJECT;
        if (reg.containsKey("lists")) {
            for (JsonValue v : reg.getJsonArray("lists")) {
                JsonObject l = v.asJsonObject();
                register(conn, l.getString("id"), l.getBoolean("lrt", false), l.getBoolean("ort", false));
            }
        }
        if (reg.containsKey("objects")) {
            reg.getJsonArray("objects").getValuesAs(javax.json.JsonString.class).forEach(s -> conn.objects.add(s.getString()));
        }
        conns.put(conn.id, conn);
        c.ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        c.ex.getResponseHeaders().set("Cache-Control", "no-cache");
        c.ex.sendResponseHeaders(200, 0);
        OutputStream out = c.ex.getResponseBody();
        try {
            String event = frame("register", conn.id);
            while (event != null) {
                out.write(event.getBytes(UTF_8));
                out.flush();
                if (event.equals(CLOSE)) {
                    out.close();
                    break;
                }
                String next = conn.queue.poll(15, TimeUnit.SECONDS);
                // A comment line keeps the stream alive and shows when the client has gone.
                event = next == null ? ":\n\n" : next;
            }
        } catch (IOException | InterruptedException e) {
            LOG.log(Level.FINE, "SSE stream " + conn.id + " ended", e);
        } finally {
            conns.remove(conn.id);
        }
    }

    private static void register(Conn conn, String list, boolean lrt, boolean ort) {
        if (lrt) {
            conn.lists.add(list);
        }
        if (ort) {
            conn.itemLists.add(list);
        }
    }

    void registerList(String sseId, String list, boolean lrt, boolean ort) {
        Conn conn = sseId == null ? null : conns.get(sseId);
        if (conn != null) {
            register(conn, list, lrt, ort);
        }
    }

    void registerObject(String sseId, String object) {
        Conn conn = sseId == null ? null : conns.get(sseId);
        if (conn != null) {
            conn.objects.add(object);
        }
    }

    /** Drops a deleted object from every stream's registrations. */
    void forgetObject(String object) {
        conns.values().forEach(c -> c.objects.remove(object));
    }

    boolean isOpen(String sseId) {
        return conns.containsKey(sseId);
    }

    /** Sends an event on one stream; false when there is no such stream. */
    boolean send(String sseId, String event) {
        Conn conn = sseId == null ? null : conns.get(sseId);
        return conn != null && conn.queue.offer(event);
    }

    /** Sends an add or remove event to every other stream that registered the list. */
    void toList(String list, String except, String event) {
        to(c -> c.lists.contains(list), except, event);
    }

    /**
     * Sends an update or delete event to every other stream that registered the object, or a
     * list holding it with object read-through.
     */
    void toObject(String object, Set<String> inLists, String except, String event) {
        to(c -> c.objects.contains(object) || inLists.stream().anyMatch(c.itemLists::contains), except, event);
    }

    private void to(Predicate<Conn> registered, String except, String event) {
        conns.values().stream().filter(c -> !c.id.equals(except) && registered.test(c)).forEach(c -> c.queue.offer(event));
    }

    /** Sends closed to every stream and waits up to a second for them to end. */
    void closeAll() {
        conns.values().forEach(c -> c.queue.offer(CLOSE));
        for (int i = 0; i < 100 && !conns.isEmpty(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
