// Stands in for the cloud server's data store and remote functions: lists and objects kept in
// memory, and a few named functions computed from the call's parameters.
package com.gluonhq.impl.cloudlink.server;

import com.gluonhq.impl.cloudlink.server.CloudLinkServer.Call;
import com.gluonhq.impl.cloudlink.server.CloudLinkServer.Fail;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static com.gluonhq.impl.cloudlink.server.SseHub.frame;

/**
 * Lists (uid → payload, in insertion order) and standalone objects (identifier → payload), where a
 * payload is the JSON text the client sent as {@code target}. Every change is sent as an event to
 * the other streams that registered the list or object.
 */
final class DataService {

    private final Map<String, String> objects = new HashMap<>();
    private final Map<String, Map<String, String>> lists = new HashMap<>();
    private final SseHub sse;

    DataService(SseHub sse) {
        this.sse = sse;
    }

    private static JsonObject item(String uid, String payload) {
        return Json.createObjectBuilder().add("uid", uid).add("payload", payload).build();
    }

    private Map<String, String> list(String id) {
        return lists.computeIfAbsent(id, k -> new LinkedHashMap<>());
    }

    synchronized JsonObject retrieveList(Call c) {
        String id = c.req("identifier");
        sse.registerList(c.param("sseIdentifier"), id, c.flag("listReadThrough"), c.flag("objectReadThrough"));
        JsonArrayBuilder a = Json.createArrayBuilder();
        list(id).forEach((uid, payload) -> a.add(item(uid, payload)));
        return Json.createObjectBuilder().add("payload", a).build();
    }

    synchronized JsonObject retrieveObject(Call c) {
        String id = c.req("identifier");
        sse.registerObject(c.param("sseIdentifier"), id);
        String payload = objects.get(id);
        return payload == null ? JsonValue.EMPTY_JSON_OBJECT : item(id, payload);
    }

    /** storeObject, and updateObject, which creates a missing object only when create is set. */
    synchronized JsonObject storeObject(Call c, boolean create) {
        String id = c.req("identifier");
        String target = c.req("target");
        String listId = c.param("listIdentifier");
        sse.registerObject(c.param("sseIdentifier"), id);
        if (!create && !(listId == null ? objects.containsKey(id) : list(listId).containsKey(id))) {
            throw new Fail(404, "No object " + id + (listId == null ? "" : " in list " + listId));
        }
        return listId == null ? putObject(id, target, c.param("sseIdentifier")) : putItem(listId, id, target, c.param("sseIdentifier"));
    }

    synchronized JsonObject addToList(Call c) {
        return putItem(c.req("identifier"), c.req("objectIdentifier"), c.req("target"), c.param("sseIdentifier"));
    }

    synchronized JsonObject removeFromList(Call c) {
        String listId = c.req("identifier");
        String uid = c.req("objectIdentifier");
        String old = list(listId).remove(uid);
        if (old == null) {
            throw new Fail(404, "No object " + uid + " in list " + listId);
        }
        sse.toList(listId, c.param("sseIdentifier"), frame("remove", listId, uid));
        return item(uid, old);
    }

    synchronized JsonObject deleteObject(Call c) {
        String id = c.req("identifier");
        String old = objects.remove(id);
        if (old == null) {
            throw new Fail(404, "No object " + id);
        }
        sse.toObject(id, Set.of(), c.param("sseIdentifier"), frame("delete", id, id));
        sse.forgetObject(id);
        return item(id, old);
    }

    /** Merges {@code target}, a JSON object of one field, into the stored object. */
    synchronized JsonObject updateField(Call c) {
        String id = c.req("objectIdentifier");
        String listId = c.param("listIdentifier");
        JsonObject field = CloudLinkServer.object(c.req("target"));
        String old = listId == null ? objects.get(id) : list(listId).get(id);
        if (old == null || field.isEmpty()) {
            throw new Fail(old == null ? 404 : 400, old == null ? "No object " + id : "No field in " + field);
        }
        JsonObjectBuilder merged = Json.createObjectBuilder(CloudLinkServer.object(old));
        field.forEach(merged::add);
        String payload = merged.build().toString();
        if (listId == null) {
            objects.put(id, payload);
        } else {
            lists.get(listId).put(id, payload);
        }
        sse.toObject(id, listsHolding(id), c.param("sseIdentifier"), frame("update", id, field.toString()));
        return item(id, payload);
    }

    private JsonObject putObject(String id, String target, String except) {
        sendUpdates(id, objects.put(id, target), target, except);
        return item(id, target);
    }

    private JsonObject putItem(String listId, String uid, String target, String except) {
        String old = list(listId).put(uid, target);
        if (old == null) {
            sse.toList(listId, except, frame("add", listId, item(uid, target).toString()));
        } else {
            sendUpdates(uid, old, target, except);
        }
        return item(uid, target);
    }

    private Set<String> listsHolding(String uid) {
        return lists.entrySet().stream().filter(e -> e.getValue().containsKey(uid)).map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /** One update event per field that differs between the old and the new JSON object. */
    private void sendUpdates(String id, String old, String target, String except) {
        JsonValue now = CloudLinkServer.parse(target);
        JsonValue before = old == null ? JsonValue.EMPTY_JSON_OBJECT : CloudLinkServer.parse(old);
        if (now.getValueType() != JsonValue.ValueType.OBJECT || before.getValueType() != JsonValue.ValueType.OBJECT) {
            return;
        }
        Set<String> holding = listsHolding(id);
        Map<String, JsonValue> changed = new LinkedHashMap<>();
        now.asJsonObject().forEach((k, v) -> {
            if (!v.equals(before.asJsonObject().get(k))) {
                changed.put(k, v);
            }
        });
        before.asJsonObject().keySet().stream().filter(k -> !now.asJsonObject().containsKey(k)).forEach(k -> changed.put(k, JsonValue.NULL));
        changed.forEach((k, v) -> sse.toObject(id, holding, except,
                frame("update", id, Json.createObjectBuilder().add(k, v).build().toString())));
    }

    /**
     * Runs the remote function named by {@code identifier}: echo (JSON object of the params and
     * raw body), split (JSON array), upper (text/plain), discard (204) and splitChunked (the split
     * items as remote_function_chunk events on the caller's stream). Anything else gets 404.
     */
    void call(Call c) throws IOException {
        String fn = c.req("identifier");
        String raw = c.param("rawBody");
        switch (fn) {
            case "echo" -> {
                JsonObjectBuilder b = Json.createObjectBuilder();
                c.params.forEach((k, v) -> {
                    if (k.startsWith("param_")) {
                        b.add(k.substring(6), v);
                    }
                });
                if (raw != null) {
                    b.add("rawBody", raw);
                }
                c.json(200, b.build());
            }
            case "split" -> c.json(200, split(c));
            case "upper" -> c.text(200, "text/plain; charset=UTF-8", text(c).toUpperCase(Locale.ROOT));
            case "discard" -> c.status(204);
            case "splitChunked" -> {
                JsonArray items = split(c);
                String sseId = c.req("sseIdentifier");
                if (!sse.isOpen(sseId)) {
                    throw new Fail(400, "No open SSE stream " + sseId);
                }
                c.send(200, "application/json; charset=UTF-8", new byte[0]);
                items.forEach(i -> sse.send(sseId, frame("remote_function_chunk", fn, i.toString())));
            }
            default -> throw new Fail(404, "Unknown remote function " + fn);
        }
    }

    private static String text(Call c) {
        String text = c.params.getOrDefault("param_text", c.param("rawBody"));
        if (text == null) {
            throw new Fail(400, "Missing param text or raw body");
        }
        return text;
    }

    /** Splits param text (or the raw body) at param separator (default ",") into index/value objects. */
    private static JsonArray split(Call c) {
        JsonArrayBuilder a = Json.createArrayBuilder();
        String[] parts = text(c).split(Pattern.quote(c.params.getOrDefault("param_separator", ",")), -1);
        for (int i = 0; i < parts.length; i++) {
            a.add(Json.createObjectBuilder().add("index", i).add("value", parts[i]));
        }
        return a.build();
    }
}
