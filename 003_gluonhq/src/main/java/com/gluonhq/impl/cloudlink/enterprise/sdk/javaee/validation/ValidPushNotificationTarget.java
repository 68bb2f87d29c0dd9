package com.gluonhq.impl.cloudlink.enterprise.sdk.javaee.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A push notification target names what its type needs: a topic for TOPIC, a device token for
 * SINGLE_DEVICE; the violation is reported on the missing property.
 */
@Documented
@Constraint(validatedBy = ValidPushNotificationTargetValidator.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ValidPushNotificationTarget {

    String message() default "must not be blank for this target type";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
