/*
 * Derives a SHA-256 fingerprint of a remote function call by joining the configured application
 * key, the function name and its parameters into one string, hashing it as UTF-8 and returning the
 * digest as lowercase hex, or null if SHA-256 or UTF-8 is unavailable.
 */
package com.gluonhq.impl.cloudlink.client.data.util;

import com.gluonhq.cloudlink.client.data.RemoteFunction;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class RemoteFunctionUtil {

    

    public static String generateFunctionHash(RemoteFunction remoteFunction) {

        StringBuilder input = new StringBuilder();
        input.append(CloudLinkConfiguration.get().getApplicationKey()).append(":");
        input.append(remoteFunction.getFunctionName());
        // Params are appended in the map's iteration order, so key "app", function "f" and params
        // {a=1} give "app:f:a=1"; another order gives another hash.
        for (Map.Entry<String, String> entry : remoteFunction.getParams().entrySet()) {
            input.append(":").append(entry.getKey()).append("=").append(entry.getValue());
        }

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(input.toString().getBytes("UTF-8"));
            return RemoteFunctionUtil.hex(md.digest());
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Adding 0x100 forces three hex digits before the first is dropped, which keeps
            // leading zeros: byte 10 gives "10a", then "0a".
            builder.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return builder.toString();
    }
}
