/*
 * A plain bean for a signed-in user's key, login and name, filled field by field through its
 * setters, as UserUtil does from the sign-in JSON.
 */
package com.gluonhq.cloudlink.client.user;

/**
 * A signed-in user of the application.
 */
public class User {

    private String key;
    private String login;
    private String name;

    public void setKey(String key) {
        this.key = key;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
