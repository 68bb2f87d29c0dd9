package com.gluonhq.cloudlink.client.user;

/**
 * A signed-in user of the application.
 */
public class User {

    private String key;
    private String login;
    private String name;
    private String email;
    private String picture;

    public String getKey() {
        return key;
    }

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    @Override
    public String toString() {
        return "User{key=" + key + ", login=" + login + ", name=" + name + "}";
    }
}
