/*
 * Collects a function name, parameters, a raw body and a caching flag, then creates an object,
 * list or chunked-list remote function from them.
 */
package com.gluonhq.cloudlink.client.data;

import java.util.HashMap;
import java.util.Map;

public class RemoteFunctionBuilder {
    private final String functionName;

    /**
     * Caching is on unless turned off.
     */
    private boolean cachingEnabled = true;
    /**
     * The same map instance goes to every function built here, so later param calls also show in
     * functions already built.
     */
    private final Map<String, String> params = new HashMap<>();
    private byte[] rawBody;

    public static RemoteFunctionBuilder create(String functionName) {
        return new RemoteFunctionBuilder(functionName);
    }

    private RemoteFunctionBuilder(String functionName) {
        this.functionName = functionName;
    }

    public RemoteFunctionBuilder cachingEnabled(boolean cachingEnabled) {
        this.cachingEnabled = cachingEnabled;
        return this;
    }

    /**
     * A repeated key keeps only the last value.
     */
    public RemoteFunctionBuilder param(String key, String value) {
        params.put(key, value);
        return this;
    }

    public RemoteFunctionBuilder rawBody(byte[] rawBody) {
        this.rawBody = rawBody;
        return this;
    }

    public RemoteFunctionObject object() {
        return new RemoteFunctionObject(functionName, cachingEnabled, params, rawBody);
    }

    public RemoteFunctionList list() {
        return new RemoteFunctionList(functionName, cachingEnabled, params, rawBody);
    }

    /**
     * The caching flag is not passed on; chunked lists are always built with caching off.
     */
    public RemoteFunctionChunkedList chunkedList() {
        return new RemoteFunctionChunkedList(functionName, params, rawBody);
    }
}
