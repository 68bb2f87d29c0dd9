package com.gluonhq.cloudlink.enterprise.sdk.javaee;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.enterprise.util.Nonbinding;
import javax.inject.Qualifier;

@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface CloudLinkConfig {

    /**
     * The hostname of the CloudLink server to be used by the client
     * @return The hostname of the CloudLink server to be used by the client
     */
    @Nonbinding
    String hostname() default "cloud.gluonhq.com";

    /**
     * The server key to connect to the CloudLink server specified
     * @return the server key used as authorization key for the specified
     * Cloud Link enabled server
     */
    @Nonbinding
    String serverKey();
}
