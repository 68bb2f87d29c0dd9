// Stands in for the cloud server that the cloud clients (data, functions, media, push, usage,
// in-app billing, sign-in) talk to: a local HTTP server that keeps everything in memory.
package com.gluonhq.impl.cloudlink.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Local stand-in for the cloud server. It listens on 127.0.0.1 and serves the paths the cloud
 * clients call: data (/client/retrieveList … /client/updateField), live updates (/client/sse),
 * remote functions (/client/call), media (/client/download, /client/resourcebundle), push and
 * usage (/client/register, /client/subscribe, /client/unsubscribe), in-app billing
 * (/client/info) and sign-in (/client/loginMethods, /connect/...). Media, resource bundles and
 * the optional {@code products.json} and {@code loginMethods.json} are read from its media folder.
 * <p>
 * Tests start it with {@code CloudLinkServer.start(0, dir)}, read {@link #getPort()} and call
 * {@link #stop()} at the end.
 */
public class CloudLinkServer {

    static final Logger LOG = Logger.getLogger(CloudLinkServer.class.getName());

    /** The port used when the command line gives none. */
    private static final int DEFAULT_PORT = 8787;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path mediaDir;
    private final SseHub sse = new SseHub();
    private final DataService data = new DataService(sse);
    private final AccountService accounts;

    private CloudLinkServer(int port, Path mediaDir) throws IOException {
        this.mediaDir = mediaDir == null ? Files.createTempDirectory("cloudlink-media") : Files.createDirectories(mediaDir);
        this.accounts = new AccountService(this.mediaDir);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloudlink-server");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts a server on 127.0.0.1.
     *
     * @param port the port, or 0 for a free one
     * @param mediaDir the folder media and resource bundles are served from, created when missing;
     *                 null for a new temporary folder
     * @return the running server
     * @throws IOException when the port cannot be bound
     */
    public static CloudLinkServer start(int port, Path mediaDir) throws IOException {
        CloudLinkServer s = new CloudLinkServer(port, mediaDir);
        LOG.info("Cloud server stand-in listening on http://127.0.0.1:" + s.getPort() + ", media in " + s.mediaDir);
        return s;
    }

    /** @return the port the server listens on */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** @return the folder media, resource bundles, products.json and loginMethods.json are read from */
    public Path getMediaDir() {
        return mediaDir;
    }

    /**
     * Writes a file into the media folder, e.g. an image or {@code messages_en.properties}.
     *
     * @param name the file name
     * @param content the bytes
     * @return the file written
     * @throws IOException when writing fails
     */
    public Path putFile(String name, byte[] content) throws IOException {
        return Files.write(mediaDir.resolve(name), content);
    }

    /**
     * Returns a device the usage service keeps.
     *
     * @param identifier the device identifier
     * @return the device with its first and last seen dates, or null if it never registered
     */
    public JsonObject getDevice(String identifier) {
        return accounts.device(identifier);
    }

    /** Closes all live-update streams and stops the server. */
    public void stop() {
        sse.closeAll();
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Starts the server and waits until the process ends.
     *
     * @param args optional port (default 8787) and optional media folder (default a temporary one)
     * @throws Exception when the server cannot start
     */
    public static void main(String[] args) throws Exception {
        CloudLinkServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                args.length > 1 ? Path.of(args[1]) : null);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        new CountDownLatch(1).await();
    }

    private void handle(HttpExchange ex) {
        Call c = null;
        try {
            c = new Call(ex);
            LOG.fine(() -> ex.getRequestMethod() + " " + ex.getRequestURI());
            route(c, c.path);
        } catch (Fail f) {
            reply(c, f.code, f.getMessage());
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Request failed: " + ex.getRequestURI(), e);
            reply(c, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void reply(Call c, int code, String message) {
        try {
            if (c != null) {
                c.json(code, Json.createObjectBuilder().add("message", message).build());
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "Could not send error", e);
        }
    }

    private void route(Call c, String p) throws IOException {
        if (p.startsWith("/client/download/")) {
            accounts.download(c, p.substring(17));
        } else if (p.startsWith("/client/resourcebundle/")) {
            accounts.bundle(c, p.substring(23));
        } else if (p.startsWith("/connect/")) {
            accounts.connect(c, p.substring(9).split("/"));
        } else {
            switch (p) {
                case "/client/sse" -> sse.open(c);
                case "/client/call" -> data.call(c);
                case "/client/retrieveList" -> c.json(200, data.retrieveList(c));
                case "/client/retrieveObject" -> c.json(200, data.retrieveObject(c));
                case "/client/storeObject" -> c.json(200, data.storeObject(c, true));
                case "/client/updateObject" -> c.json(200, data.storeObject(c, c.flag("alwaysCreate")));
                case "/client/addToList" -> c.json(200, data.addToList(c));
                case "/client/removeFromList" -> c.json(200, data.removeFromList(c));
                case "/client/deleteObject" -> c.json(200, data.deleteObject(c));
                case "/client/updateField" -> c.json(200, data.updateField(c));
                case "/client/register" -> c.json(200, c.params.containsKey("deviceToken")
                        ? accounts.registerPush(c) : accounts.registerUsage(c));
                case "/client/subscribe" -> c.json(200, accounts.subscribe(c, true));
                case "/client/unsubscribe" -> c.json(200, accounts.subscribe(c, false));
                case "/client/info" -> c.json(200, accounts.billingInfo());
                case "/client/loginMethods" -> c.json(200, accounts.loginMethods());
                default -> throw new Fail(404, "Unknown path " + p);
            }
        }
    }

    static JsonValue parse(String json) {
        try (JsonReader r = Json.createReader(new StringReader(json))) {
            return r.readValue();
        } catch (JsonException e) {
            throw new Fail(400, "Not JSON: " + json);
        }
    }

    /** An error answer: status code and message. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its path, its query, form and multipart parameters, and the answer helpers. */
    static final class Call {

        private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
        private static final Pattern OAUTH_KEY = Pattern.compile("oauth_consumer_key=\"?([^\",]*)");

        final HttpExchange ex;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final byte[] body;

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.path = ex.getRequestURI().getPath();
            parseForm(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
            String type = header("Content-Type") == null ? "" : header("Content-Type");
            if (type.startsWith("multipart/")) {
                parseMultipart(type.substring(type.indexOf("boundary=") + 9));
            } else if (type.isEmpty() || type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, UTF_8));
            }
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                params.put(URLDecoder.decode(k, UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }

        /** Reads the fields of a multipart body, as the cloud clients send it, into the parameters. */
        private void parseMultipart(String boundary) {
            String s = new String(body, ISO_8859_1);
            for (String part : s.split(Pattern.quote("--" + boundary))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher m = NAME.matcher(h < 0 ? "" : part.substring(0, h));
                if (m.find()) {
                    String v = part.substring(h + 4);
                    v = v.endsWith("\r\n") ? v.substring(0, v.length() - 2) : v;
                    params.put(m.group(1), new String(v.getBytes(ISO_8859_1), UTF_8));
                }
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return params.get(name);
        }

        /** A parameter that must be present. */
        String req(String name) {
            String v = params.get(name);
            if (v == null) {
                throw new Fail(400, "Missing parameter " + name);
            }
            return v;
        }

        boolean flag(String name) {
            return Boolean.parseBoolean(params.get(name));
        }

        /** The consumer key of the OAuth Authorization header the cloud clients send. */
        String consumerKey() {
            Matcher m = OAUTH_KEY.matcher(header("Authorization") == null ? "" : header("Authorization"));
            return m.find() ? URLDecoder.decode(m.group(1), UTF_8) : "";
        }

        void send(int code, String type, byte[] bytes) throws IOException {
            if (type != null) {
                ex.getResponseHeaders().set("Content-Type", type);
            }
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }

        void json(int code, JsonValue value) throws IOException {
            send(code, "application/json; charset=UTF-8", value.toString().getBytes(UTF_8));
        }

        void text(int code, String type, String text) throws IOException {
            send(code, type, text.getBytes(StandardCharsets.UTF_8));
        }

        void status(int code) throws IOException {
            send(code, null, new byte[0]);
        }
    }

    static JsonObject object(String json) {
        JsonValue v = parse(json);
        if (v.getValueType() != JsonValue.ValueType.OBJECT) {
            throw new Fail(400, "Not a JSON object: " + json);
        }
        return v.asJsonObject();
    }
}
