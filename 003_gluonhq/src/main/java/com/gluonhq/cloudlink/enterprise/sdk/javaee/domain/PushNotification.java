package com.gluonhq.cloudlink.enterprise.sdk.javaee.domain;

import com.gluonhq.impl.cloudlink.enterprise.sdk.javaee.validation.MaxPushNotificationExpiration;

import javax.validation.Valid;

/**
 * A push notification to send: how long it may wait for delivery and whom it reaches.
 * Validating it checks the expiration amount against its type and, in cascade, the target.
 */
@MaxPushNotificationExpiration
public class PushNotification {

    /**
     * The unit of the expiration amount, with the largest amount allowed in that unit
     * (four weeks in each unit).
     */
    public enum ExpirationType {
        SECONDS(2419200), MINUTES(40320), HOURS(672), DAYS(28), WEEKS(4);

        private final int maxAmount;

        ExpirationType(int maxAmount) {
            this.maxAmount = maxAmount;
        }

        public int getMaxAmount() {
            return maxAmount;
        }
    }

    private ExpirationType expirationType;
    private int expirationAmount;

    @Valid
    private PushNotificationTarget target;

    public ExpirationType getExpirationType() {
        return expirationType;
    }

    public void setExpirationType(ExpirationType expirationType) {
        this.expirationType = expirationType;
    }

    public int getExpirationAmount() {
        return expirationAmount;
    }

    public void setExpirationAmount(int expirationAmount) {
        this.expirationAmount = expirationAmount;
    }

    public PushNotificationTarget getTarget() {
        return target;
    }

    public void setTarget(PushNotificationTarget target) {
        this.target = target;
    }
}
