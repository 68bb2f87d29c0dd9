package com.gluonhq.cloudlink.client.user;

import javax.json.JsonObject;

/**
 * Reads users from the JSON the sign-in answers with.
 */
public class UserUtil {

    private UserUtil() {
    }

    /**
     * Returns null when the JSON is null or has no "key".
     */
    public static User fromJson(JsonObject json) {
        if (json == null || json.getString("key", null) == null) {
            return null;
        }
        User user = new User();
        user.setKey(json.getString("key"));
        user.setLogin(json.getString("login", null));
        user.setName(json.getString("name", null));
        return user;
    }
}
