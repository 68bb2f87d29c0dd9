/*
 * Holds the settings of one remote function call: its name, string parameters, an optional raw
 * body and whether caching is on. Subclasses run the call. clearCache deletes the files cached for
 * this call from private storage, whose names come from a hash of the function.
 */
package com.gluonhq.cloudlink.client.data;

import com.gluonhq.attach.storage.StorageService;
import com.gluonhq.impl.cloudlink.client.data.util.RemoteFunctionUtil;

import java.io.File;
import java.util.Map;

public abstract class RemoteFunction {
    private final String functionName;
    private final Map<String, String> params;

    /**
     * Unlike the name and parameters, the raw body can be replaced after construction through
     * setRawBody.
     */
    private byte[] rawBody;
    private boolean cachingEnabled;

    RemoteFunction(String functionName, boolean cachingEnabled, Map<String, String> params, byte[] rawBody) {
        this.functionName = functionName;
        this.cachingEnabled = cachingEnabled;
        this.params = params;
        this.rawBody = rawBody;
    }

    public String getFunctionName() {
        return functionName;
    }

    public boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public byte[] getRawBody() {
        return rawBody;
    }

    public void setRawBody(byte[] rawBody) {
        this.rawBody = rawBody;
    }

    /**
     * Does nothing when no storage service or private storage is available, or when the hash comes
     * back null. Otherwise it deletes the .info and .cache files named after the hash and ignores
     * whether each delete succeeds.
     */
    public void clearCache() {
        StorageService.create()
                .flatMap(StorageService::getPrivateStorage)
                .ifPresent(rootDir -> {
                    String remoteFunctionHash = RemoteFunctionUtil.generateFunctionHash(RemoteFunction.this);
                    if (remoteFunctionHash != null) {
                        File infoFile = new File(rootDir, remoteFunctionHash + ".info");
                        if (infoFile.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            infoFile.delete();
                        }
                        File cacheFile = new File(rootDir, remoteFunctionHash + ".cache");
                        if (cacheFile.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            cacheFile.delete();
                        }
                    }
                });
    }
}
