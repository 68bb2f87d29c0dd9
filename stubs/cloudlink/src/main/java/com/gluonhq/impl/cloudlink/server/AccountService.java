// Stands in for the cloud server's media, push, usage, in-app billing and sign-in services.
package com.gluonhq.impl.cloudlink.server;

import com.gluonhq.impl.cloudlink.server.CloudLinkServer.Call;
import com.gluonhq.impl.cloudlink.server.CloudLinkServer.Fail;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Media and resource bundles from the media folder (with ETag and 304), push device tokens and
 * topic subscriptions, usage devices, the in-app billing key and products, and sign-in against
 * users kept in memory.
 */
final class AccountService {

    private static final Set<String> WEB_TYPES = Set.of("FACEBOOK", "GITHUB", "GOOGLE_PLUS", "TWITTER");

    private final Path mediaDir;
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Long>> topics = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    /** login → user; the password is kept in the "password" member and never answered. */
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private String publicKey;

    AccountService(Path mediaDir) {
        this.mediaDir = mediaDir;
    }

    void download(Call c, String name) throws IOException {
        Path file = mediaDir.resolve(name).normalize();
        if (!file.startsWith(mediaDir) || !Files.isRegularFile(file)) {
            throw new Fail(404, "No media " + name);
        }
        String type = Files.probeContentType(file);
        serve(c, file, type == null ? "application/octet-stream" : type);
    }

    /** Serves name_ll_CC.properties, name_ll.properties or name.properties; 404 without body if none. */
    void bundle(Call c, String name) throws IOException {
        List<String> suffixes = new ArrayList<>();
        String locale = c.param("locale") == null ? "" : c.param("locale");
        for (String l = locale; !l.isEmpty(); l = l.contains("_") ? l.substring(0, l.lastIndexOf('_')) : "") {
            suffixes.add("_" + l);
        }
        suffixes.add("");
        for (String s : suffixes) {
            Path file = mediaDir.resolve(name + s + ".properties").normalize();
            if (file.startsWith(mediaDir) && Files.isRegularFile(file)) {
                serve(c, file, "text/plain; charset=UTF-8");
                return;
            }
        }
        c.status(404);
    }

    private static void serve(Call c, Path file, String type) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        String eTag;
        try {
            eTag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)) + "\"";
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        c.ex.getResponseHeaders().set("ETag", eTag);
        String match = c.header("If-None-Match");
        if (match != null && match.replace("\"", "").equals(eTag.replace("\"", ""))) {
            c.status(304);
        } else {
            c.send(200, type, bytes);
        }
    }

    JsonObject registerPush(Call c) {
        String device = c.req("deviceIdentifier");
        JsonObject token = Json.createObjectBuilder().add("deviceIdentifier", device)
                .add("deviceToken", c.req("deviceToken")).add("platform", c.req("platform")).build();
        tokens.put(device, token);
        return token;
    }

    /** Subscribes or unsubscribes a device to a topic; unsubscribing an unknown one gets 404. */
    JsonObject subscribe(Call c, boolean add) {
        String device = c.req("deviceIdentifier");
        String topic = c.req("topic");
        Map<String, Long> mine = topics.computeIfAbsent(device, d -> new ConcurrentHashMap<>());
        Long date = add ? mine.computeIfAbsent(topic, t -> System.currentTimeMillis()) : mine.remove(topic);
        if (date == null) {
            throw new Fail(404, "Device " + device + " is not subscribed to " + topic);
        }
        return Json.createObjectBuilder().add("deviceIdentifier", device).add("topic", topic).add("creationDate", date).build();
    }

    /** Keeps a device with the date it was first and last seen. */
    JsonObject registerUsage(Call c) {
        String id = c.req("deviceIdentifier");
        long now = System.currentTimeMillis();
        JsonObject old = devices.get(id);
        JsonObjectBuilder b = Json.createObjectBuilder().add("identifier", id).add("applicationKey", c.consumerKey())
                .add("firstSeenDate", old == null ? now : old.getJsonNumber("firstSeenDate").longValue()).add("lastSeenDate", now);
        for (String k : new String[] {"platform", "platformModel", "platformString", "platformVersion"}) {
            if (c.param(k) != null) {
                b.add(k, c.param(k));
            }
        }
        JsonObject device = b.build();
        devices.put(id, device);
        return device;
    }

    JsonObject device(String id) {
        return devices.get(id);
    }

    /** The public key of a key pair made for this server, and the products of products.json (or none). */
    synchronized JsonObject billingInfo() throws IOException {
        if (publicKey == null) {
            try {
                publicKey = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return Json.createObjectBuilder().add("androidPublicKey", publicKey)
                .add("products", readArray("products.json", JsonValue.EMPTY_JSON_ARRAY)).build();
    }

    /** The login methods of loginMethods.json, or GITHUB, PASSWORD and CUSTOM. */
    JsonArray loginMethods() throws IOException {
        return readArray("loginMethods.json", Json.createArrayBuilder()
                .add(method("github", "GITHUB")).add(method("password", "PASSWORD")).add(method("custom", "CUSTOM")).build());
    }

    private static JsonObject method(String id, String type) {
        return Json.createObjectBuilder().add("identifier", id).add("method", type).add("configuration", JsonValue.EMPTY_JSON_OBJECT).build();
    }

    private JsonArray readArray(String name, JsonArray fallback) throws IOException {
        Path file = mediaDir.resolve(name);
        return Files.isRegularFile(file) ? CloudLinkServer.parse(Files.readString(file)).asJsonArray() : fallback;
    }

    /**
     * /connect/&lt;TYPE&gt;/&lt;key&gt; (web flow, redirects to the callback with the same query),
     * /connect/callback/&lt;TYPE&gt; (page whose body is the CONNECT JSON; query login=&lt;name&gt;),
     * /connect/PASSWORD/login|signup/&lt;key&gt; and /connect/CUSTOM/&lt;identifier&gt;.
     */
    void connect(Call c, String[] p) throws IOException {
        if (p.length == 2 && p[0].equals("callback") && WEB_TYPES.contains(p[1])) {
            String json = callback(c, p[1]).toString().replace("<", "\\u003c").replace("&", "\\u0026");
            c.text(200, "text/html; charset=UTF-8", "<html><body>" + json + "</body></html>");
        } else if (p.length == 3 && p[0].equals("PASSWORD") && p[1].equals("login")) {
            c.json(200, connected(login(c.req("username"), c.req("password"))));
        } else if (p.length == 3 && p[0].equals("PASSWORD") && p[1].equals("signup")) {
            c.json(200, connected(signUp(c.req("name"), c.req("username"), c.req("password"))));
        } else if (p.length == 2 && p[0].equals("CUSTOM")) {
            boolean known = loginMethods().stream().map(JsonValue::asJsonObject)
                    .anyMatch(m -> m.getString("method", "").equals("CUSTOM") && m.getString("identifier", "").equals(p[1]));
            if (!known) {
                throw new Fail(404, "No custom login method " + p[1]);
            }
            c.json(200, connected(login(c.req("email"), c.req("password"))));
        } else if (p.length == 2 && WEB_TYPES.contains(p[0])) {
            String query = c.ex.getRequestURI().getRawQuery();
            String host = c.header("Host");
            // The browser is sent straight back to this server's own callback, so no provider
            // sign-in page is shown. A real OAuth sign-in first sends the browser to the
            // provider's authorization page.
            c.ex.getResponseHeaders().set("Location", (host == null ? "" : "http://" + host) + "/connect/callback/" + p[0] + (query == null ? "" : "?" + query));
            c.status(302);
        } else {
            throw new Fail(404, "Unknown sign-in path /connect/" + String.join("/", p));
        }
    }

    /** Signs in the user named by the query's login, by default &lt;type&gt;-user. */
    private JsonObject callback(Call c, String type) {
        String login = c.params.getOrDefault("login", type.toLowerCase() + "-user");
        return connected(users.computeIfAbsent(type + ":" + login, k -> user(login, login, type)));
    }

    private static JsonObject user(String name, String login, String provider) {
        return Json.createObjectBuilder().add("key", UUID.nameUUIDFromBytes((provider + ":" + login).getBytes(UTF_8)).toString())
                .add("login", login).add("name", name).add("email", login.contains("@") ? login : "")
                .add("provider", provider).build();
    }

    private static JsonObject connected(JsonObject user) {
        JsonObjectBuilder u = Json.createObjectBuilder(user);
        u.remove("password");
        return Json.createObjectBuilder().add("action", "CONNECT").add("user", u).build();
    }

    private JsonObject login(String login, String password) {
        JsonObject user = users.get(login);
        if (user == null || !password.equals(user.getString("password", null))) {
            throw new Fail(400, "Wrong username or password.");
        }
        return user;
    }

    private JsonObject signUp(String name, String login, String password) {
        if (login.isEmpty() || password.isEmpty()) {
            throw new Fail(400, "Username and password must not be empty.");
        }
        JsonObject user = Json.createObjectBuilder(user(name, login, "PASSWORD")).add("password", password).build();
        if (users.putIfAbsent(login, user) != null) {
            throw new Fail(400, "Username " + login + " is already taken.");
        }
        return user;
    }
}
