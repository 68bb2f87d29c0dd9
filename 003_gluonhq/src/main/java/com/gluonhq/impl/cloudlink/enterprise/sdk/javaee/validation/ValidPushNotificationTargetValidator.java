/*
 * Bean Validation check that a push notification target carries the field its type needs: a topic
 * for TOPIC, or a device token for SINGLE_DEVICE. A null target, a null type or ALL_DEVICES passes
 * without checks. On failure, the violation is reattached to the missing field.
 */
package com.gluonhq.impl.cloudlink.enterprise.sdk.javaee.validation;

import com.gluonhq.cloudlink.enterprise.sdk.javaee.domain.PushNotificationTarget;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class ValidPushNotificationTargetValidator implements ConstraintValidator<ValidPushNotificationTarget, PushNotificationTarget> {

    @Override
    public void initialize(ValidPushNotificationTarget constraintAnnotation) {
        // nothing to do
    }

    @Override
    public boolean isValid(PushNotificationTarget target, ConstraintValidatorContext context) {
        if (target == null || target.getType() == null || target.getType() == PushNotificationTarget.Type.ALL_DEVICES) {
            // nothing to check when there is no target or the target is all devices
            return true;
        }
        switch (target.getType()) {
            case TOPIC:
                // Trimming first means a topic made only of spaces, such as "   ", counts as
                // missing and is rejected.
                if (target.getTopic() != null && !target.getTopic().trim().isEmpty()) {
                    return true;
                }
                // The default violation would name the whole target; replacing it points the error
                // at the topic property instead.
                context.disableDefaultConstraintViolation();
                context
                        .buildConstraintViolationWithTemplate(context.getDefaultConstraintMessageTemplate())
                        .addPropertyNode("topic")
                        .addConstraintViolation();
                return false;
            case SINGLE_DEVICE:
                if (target.getDeviceToken() != null && !target.getDeviceToken().trim().isEmpty()) {
                    return true;
                }
                context.disableDefaultConstraintViolation();
                context
                        .buildConstraintViolationWithTemplate(context.getDefaultConstraintMessageTemplate())
                        .addPropertyNode("deviceToken")
                        .addConstraintViolation();
                return false;
            // Any other type is rejected and keeps the default, object-level violation, since that
            // violation is never disabled here.
            default:
                return false;
        }
    }
    
}
