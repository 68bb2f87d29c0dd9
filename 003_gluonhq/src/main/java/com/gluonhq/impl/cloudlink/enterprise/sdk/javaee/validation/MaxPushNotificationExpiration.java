package com.gluonhq.impl.cloudlink.enterprise.sdk.javaee.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The expiration amount of a push notification lies between 0 and the max amount of its
 * expiration type; the violation is reported on {@code expirationAmount}.
 */
@Documented
@Constraint(validatedBy = MaxPushNotificationExpirationValidator.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MaxPushNotificationExpiration {

    String message() default "must lie between 0 and the max amount of the expiration type";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
