/*
 * Calls remote functions through RemoteFunctionBuilder against the shared local server, and checks
 * the cache files written under STORAGE. Each call is driven to an end with done, failed or await,
 * and observable state is read on the FX thread through fx. Cache and info paths are found by
 * computing the function hash again with RemoteFunctionUtil. These checks therefore rely on the
 * hash staying the same for the same key, name and parameters, which the last test pins down.
 */
package com.gluonhq.cloudlink.client.data;

import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.data.util.RemoteFunctionUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Remote functions called as an application calls them, against the local server's functions
 * echo (JSON object), split (JSON array), upper (text), discard (204) and splitChunked (SSE).
 */
class RemoteFunctionTest extends CloudTestSupport {

    /** What echo answers: its parameters and raw body. */
    public static class Echo {
        /**
         * Filled from the JSON that echo answers, through the getters and setters.
         */
        private String name;
        private String rawBody;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getRawBody() {
            return rawBody;
        }

        public void setRawBody(String rawBody) {
            this.rawBody = rawBody;
        }
    }

    /** One item of split. */
    public static class Item {
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    @Test
    void objectCallAnswersBeanTextNothingOrFailure() throws Exception {
        GluonObservableObject<Echo> echo = RemoteFunctionBuilder.create("echo").param("name", "ann")
                .rawBody("body".getBytes(StandardCharsets.UTF_8)).object().call(Echo.class);
        GluonObservableObject<String> upper = RemoteFunctionBuilder.create("upper").param("text", "hi").object().call(String.class);
        GluonObservableObject<Map> discard = RemoteFunctionBuilder.create("discard").object().call(Map.class);
        GluonObservableObject<Echo> unknown = RemoteFunctionBuilder.create("nothing").object().call(Echo.class);
        done(echo);
        done(upper);
        done(discard);
        assertEquals("ann", echo.get().getName());
        assertEquals("body", echo.get().getRawBody());
        assertEquals("HI", upper.get());
        // A 204 answer still succeeds, with a null value.
        assertNull(discard.get());
        // An unknown function fails, and the status code appears in the message.
        assertTrue(failed(unknown).getMessage().contains("404"));
    }

    @Test
    void cachedObjectComesFirstThenFreshOne() throws Exception {
        String name = newId();
        RemoteFunctionObject first = RemoteFunctionBuilder.create("echo").param("name", name).rawBody("old".getBytes()).object();
        done(first.call(Echo.class));
        // The first call is cached in the background, so the test waits until the cache file holds
        // "old".
        eventually(() -> read(cache(first)).contains("old"));

        // Same name parameter with a different body. The body is not part of the hash, so this
        // call hits the first call's cache.
        RemoteFunctionObject second = RemoteFunctionBuilder.create("echo").param("name", name).rawBody("new".getBytes()).object();
        List<String> seen = new CopyOnWriteArrayList<>();
        // The listener is attached on the FX thread in the same step as the call, so no change can
        // fire before the listener is attached.
        GluonObservableObject<Echo> echo = fx(() -> {
            GluonObservableObject<Echo> o = second.call(Echo.class);
            o.addListener((obs, ov, nv) -> seen.add(nv.getRawBody()));
            return o;
        });
        done(echo);
        assertEquals(List.of("old", "new"), fx(() -> List.copyOf(seen)));
    }

    @Test
    void withoutConfigurationFileTheAnswerComesFromTheClassPath() throws Exception {
        with(CloudLinkConfiguration.CONFIG_PROPERTY, "missing-" + newId() + ".json", () -> {
            // Caching is disabled, so no cache file can supply "offline". With the configuration
            // file missing, the answer must come from the class path.
            GluonObservableObject<Echo> local = RemoteFunctionBuilder.create("localEcho").cachingEnabled(false).object().call(Echo.class);
            done(local);
            assertEquals("offline", local.get().getName());
        });
    }

    @Test
    void listCallFillsTheListOrFails() throws Exception {
        GluonObservableList<Item> list = RemoteFunctionBuilder.create("split").param("text", "a,b").cachingEnabled(false).list().call(Item.class);
        // Without its text parameter, split answers 400, and the list fails.
        GluonObservableList<Item> bad = RemoteFunctionBuilder.create("split").cachingEnabled(false).list().call(Item.class);
        done(list);
        assertTrue(fx(list::isInitialized));
        assertEquals(List.of("a", "b"), values(list));
        assertTrue(failed(bad).getMessage().contains("400"));
    }

    @Test
    void chunkedListReceivesItemsOverTheEventStream() throws Exception {
        GluonObservableList<Item> list = RemoteFunctionBuilder.create("splitChunked").param("text", "x,y,z").chunkedList().call(Item.class);
        await(() -> list.size() == 3);
        assertEquals(List.of("x", "y", "z"), values(list));
    }

    @Test
    void cacheIsMissedThenHitThenClearedWhenServerIsDown() throws Exception {
        // The text is unique per run, so any cached value must come from this test. The check
        // further down matches its first 10 characters.
        String text = newId() + ",r";
        RemoteFunctionList split = RemoteFunctionBuilder.create("split").param("text", text).list();
        String dead = deadHost();
        // Before any successful call, a failing call against the dead host yields an empty list.
        with(CloudLinkConfiguration.HOST_PROPERTY, dead, () -> assertEquals(List.of(), values(failedList(split))));
        done(split.call(Item.class));
        eventually(() -> read(cache(split)).contains(text.substring(0, 10)));
        // The info file records the converter used for the cached answer.
        assertEquals("{\"converter\":\"json\"}", read(info(split)));
        // The call still fails, but the list is filled from the cache with the two split values.
        with(CloudLinkConfiguration.HOST_PROPERTY, dead, () -> assertEquals(List.of(text.split(",")), values(failedList(split))));
        split.clearCache();
        // After clearCache the failing call is empty again.
        with(CloudLinkConfiguration.HOST_PROPERTY, dead, () -> assertEquals(List.of(), values(failedList(split))));
    }

    @Test
    void functionHashIsSha256OfKeyNameAndParameters() throws Exception {
        RemoteFunction f = RemoteFunctionBuilder.create("fn").param("k", "v").object();
        // The expected hash input joins key, name and parameter as "test-key:fn:k=v".
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("test-key:fn:k=v".getBytes(StandardCharsets.UTF_8));
        assertEquals(HexFormat.of().formatHex(digest), RemoteFunctionUtil.generateFunctionHash(f));
        // Neither the body nor object versus list changes the hash, but a different parameter
        // value does.
        assertEquals(RemoteFunctionUtil.generateFunctionHash(f),
                RemoteFunctionUtil.generateFunctionHash(RemoteFunctionBuilder.create("fn").param("k", "v").rawBody(new byte[1]).list()));
        assertNotEquals(RemoteFunctionUtil.generateFunctionHash(f),
                RemoteFunctionUtil.generateFunctionHash(RemoteFunctionBuilder.create("fn").param("k", "w").object()));
    }

    /**
     * Returns the list after it has failed, so the caller can inspect what it holds.
     */
    private static GluonObservableList<Item> failedList(RemoteFunctionList function) throws Exception {
        GluonObservableList<Item> list = function.call(Item.class);
        failed(list);
        return list;
    }

    private static List<String> values(List<Item> items) throws Exception {
        return fx(() -> items.stream().map(Item::getValue).collect(Collectors.toList()));
    }

    private static Path cache(RemoteFunction f) {
        return STORAGE.resolve(RemoteFunctionUtil.generateFunctionHash(f) + ".cache");
    }

    private static Path info(RemoteFunction f) {
        return STORAGE.resolve(RemoteFunctionUtil.generateFunctionHash(f) + ".info");
    }

    private static String read(Path file) throws Exception {
        // A missing file reads as "", so polling checks can run before the file exists.
        return Files.exists(file) ? Files.readString(file) : "";
    }
}
