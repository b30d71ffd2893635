/*
 * Stand-in for the card-payment SDK's payment result (the SDK is not served by any registry).
 * Only what the app calls.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.ScheduleItem;

public class PaymentResultContext {
    private final ScheduleItem scheduleItem;

    public PaymentResultContext(ScheduleItem scheduleItem) {
        this.scheduleItem = scheduleItem;
    }

    public ScheduleItem getScheduleItem() {
        return scheduleItem;
    }
}
