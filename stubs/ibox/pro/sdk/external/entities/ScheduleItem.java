/*
 * Stand-in for the card-payment SDK's regular-payment schedule (the SDK is not served by any
 * registry). Only what the app calls.
 */
package ibox.pro.sdk.external.entities;

public class ScheduleItem {
    private final int id;

    public ScheduleItem(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
