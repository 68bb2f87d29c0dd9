/*
 * Bean Validation check that a push notification's expiration amount lies between zero and the
 * maximum its expiration type allows, inclusive; a null notification or a null expiration type
 * passes.
 */
package com.gluonhq.impl.cloudlink.enterprise.sdk.javaee.validation;

import com.gluonhq.cloudlink.enterprise.sdk.javaee.domain.PushNotification;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class MaxPushNotificationExpirationValidator implements ConstraintValidator<MaxPushNotificationExpiration, PushNotification> {

    @Override
    public void initialize(MaxPushNotificationExpiration constraintAnnotation) {
        // nothing to do
    }

    @Override
    public boolean isValid(PushNotification notification, ConstraintValidatorContext context) {
        // The violation is pointed at expirationAmount before the result is known; the framework
        // reports it only when isValid returns false, so valid notifications are unaffected.
        context.disableDefaultConstraintViolation();
        context
            .buildConstraintViolationWithTemplate(context.getDefaultConstraintMessageTemplate())
            .addPropertyNode("expirationAmount")
            .addConstraintViolation();
        return notification == null || notification.getExpirationType() == null || 
                ( notification.getExpirationAmount() >= 0 && 
                  notification.getExpirationAmount() <= notification.getExpirationType().getMaxAmount());
    }
}
