/*
 * Checks which property paths the default Bean Validation validator reports for a
 * PushNotification: the expiration amount against the bounds of its expiration type, and the
 * target's topic or device token against the target's type. Small helpers fill notifications and
 * targets through their setters, and paths reduces the violations of one validation to sorted path
 * strings for comparison.
 */
package com.gluonhq.cloudlink.enterprise.sdk.javaee.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gluonhq.cloudlink.enterprise.sdk.javaee.domain.PushNotification.ExpirationType;
import com.gluonhq.cloudlink.enterprise.sdk.javaee.domain.PushNotificationTarget.Type;

import java.util.Set;
import java.util.TreeSet;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.jupiter.api.Test;

class PushNotificationValidationTest {

    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    private static PushNotification notification(ExpirationType expirationType, int amount, PushNotificationTarget target) {
        PushNotification n = new PushNotification();
        n.setExpirationType(expirationType);
        n.setExpirationAmount(amount);
        n.setTarget(target);
        return n;
    }

    private static PushNotificationTarget target(Type type, String topic, String deviceToken) {
        PushNotificationTarget t = new PushNotificationTarget();
        t.setType(type);
        t.setTopic(topic);
        t.setDeviceToken(deviceToken);
        return t;
    }

    /**
     * Collects each violation's property path as a string; a set drops duplicates and makes the
     * comparison with Set.of independent of the order validate returns them in, for example
     * {"expirationAmount", "target.topic"}.
     */
    private Set<String> paths(PushNotification n) {
        Set<String> paths = new TreeSet<>();
        for (ConstraintViolation<PushNotification> v : validator.validate(n)) {
            paths.add(v.getPropertyPath().toString());
        }
        return paths;
    }

    @Test
    void validNotificationHasNoViolationsAndBadOneNamesItsFields() {
        assertEquals(Set.of(), paths(notification(ExpirationType.DAYS, 7, target(Type.TOPIC, "news", null))));
        // One bad notification yields two paths at once: 29 is out of range for DAYS, and a
        // one-space topic counts as blank, not just null. Both constraints fire, and the target's
        // violation is nested under "target".
        assertEquals(Set.of("expirationAmount", "target.topic"),
                paths(notification(ExpirationType.DAYS, 29, target(Type.TOPIC, " ", null))));
    }

    @Test
    void expirationAmountIsBoundedInclusivelyByItsType() {
        // An ALL_DEVICES target needs neither a topic nor a device token, so only the amount can
        // be reported here.
        PushNotificationTarget all = target(Type.ALL_DEVICES, null, null);
        // WEEKS accepts 0 through 4: -1 and 5 fail while both ends, 0 and 4, pass, so the bounds
        // are inclusive.
        assertEquals(Set.of("expirationAmount"), paths(notification(ExpirationType.WEEKS, -1, all)));
        assertEquals(Set.of("expirationAmount"), paths(notification(ExpirationType.WEEKS, 5, all)));
        assertEquals(Set.of(), paths(notification(ExpirationType.WEEKS, 0, all)));
        assertEquals(Set.of(), paths(notification(ExpirationType.WEEKS, 4, all)));
        // without an expiration type the amount is not checked
        assertEquals(Set.of(), paths(notification(null, -1, all)));
    }

    @Test
    void targetNeedsWhatItsTypeNames() {
        // Each target type is checked only for its own field: TOPIC ignores the device token "t"
        // and SINGLE_DEVICE ignores the topic, while the null expiration type keeps the amount out
        // of the result.
        assertEquals(Set.of("target.topic"), paths(notification(null, 0, target(Type.TOPIC, null, "t"))));
        assertEquals(Set.of("target.deviceToken"), paths(notification(null, 0, target(Type.SINGLE_DEVICE, "news", null))));
        // A tab-only token is blank too, just like a missing one.
        assertEquals(Set.of("target.deviceToken"), paths(notification(null, 0, target(Type.SINGLE_DEVICE, null, "\t"))));
        assertEquals(Set.of(), paths(notification(null, 0, target(Type.SINGLE_DEVICE, null, "token"))));
        // A target without a type, or no target at all, raises nothing.
        assertEquals(Set.of(), paths(notification(null, 0, target(null, null, null))));
        assertEquals(Set.of(), paths(notification(null, 0, null)));
    }
}
