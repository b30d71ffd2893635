/*
 * Stand-in for the card-payment SDK's controller: no registry serves the SDK, and its card reader
 * and its payment and sign-in server can't be had here. It plays all three. The server's one
 * account is a setting, the system properties payment.login and payment.password; with none set,
 * every sign-in is refused. The reader is always at hand once enabled: it connects and begins to
 * start a step later, has started a step after that, and only then tunes itself or takes a
 * payment. It reads a card a moment after it asks for one. A payment's callbacks come from the
 * stand-in's own thread, which has a Looper. Only the members the app calls.
 */
package ibox.pro.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import ibox.pro.sdk.external.entities.APIAuthResult;
import ibox.pro.sdk.external.entities.ScheduleItem;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PaymentController {
    public enum PaymentMethod { CARD }

    public enum Currency { RUB }

    public enum RegularRepeatType { Monthly }

    public enum RegularEndType { AT_DAY }

    public enum PaymentError {
        CONNECTION_ERROR, SERVER_ERROR, EMV_NOT_ALLOWED, EMV_CANCEL, EMV_DECLINED, EMV_TERMINATED,
        EMV_CARD_ERROR, EMV_DEVICE_ERROR, EMV_CARD_BLOCKED, EMV_CARD_NOT_SUPPORTED, NO_SUCH_TRANSACTION
    }

    public enum ReaderEvent {
        DISCONNECTED, CONNECTED, START_INIT, INIT_SUCCESSFULLY, INIT_FAILED, SWIPE_CARD,
        EMV_TRANSACTION_STARTED, NFC_TRANSACTION_STARTED, WAITING_FOR_CARD, EJECT_CARD, BAD_SWIPE, LOW_BATTERY
    }

    public enum PaymentInputType { }

    /** The reader's pace between two of its steps. */
    private static final long STEP_MILLIS = 1000;

    private static PaymentController instance;

    private final Handler reader;
    private volatile String login, password;
    private volatile PaymentControllerListener listener;
    private volatile boolean enabled, configured;
    /** When the reader will have reported INIT_SUCCESSFULLY, on the SystemClock.uptimeMillis() clock. */
    private volatile long readyAt;
    private int schedules;

    public static synchronized PaymentController getInstance() {
        if (instance == null) {
            instance = new PaymentController();
        }
        return instance;
    }

    private PaymentController() {
        HandlerThread thread = new HandlerThread("card reader");
        thread.start();
        reader = new Handler(thread.getLooper());
    }

    public void setCredentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public void setPaymentControllerListener(PaymentControllerListener listener) {
        this.listener = listener;
    }

    public APIAuthResult auth(Context context) {
        String refusal = checkCredentials();
        return new APIAuthResult(refusal == null, refusal);
    }

    /** The server's answer to the credentials set: null when they are the account's. */
    private String checkCredentials() {
        String accountLogin = System.getProperty("payment.login"),
            accountPassword = System.getProperty("payment.password");
        boolean valid = accountLogin != null && accountPassword != null
            && accountLogin.equals(login) && accountPassword.equals(password);
        return valid ? null : "Wrong login or password";
    }

    /**
     * The reader connects and begins to start a step later, and has started a step after that;
     * what the caller asks meanwhile waits for it.
     */
    public void enable() {
        enabled = true;
        final PaymentControllerListener l = listener;
        readyAt = SystemClock.uptimeMillis() + STEP_MILLIS * 2;
        later(1, () -> {
            l.onReaderEvent(ReaderEvent.CONNECTED);
            l.onReaderEvent(ReaderEvent.START_INIT);
        });
        afterStart(0, () -> l.onReaderEvent(ReaderEvent.INIT_SUCCESSFULLY));
    }

    /** Disconnects the reader and drops whatever is pending, reporting nothing. */
    public void disable() {
        enabled = false;
        reader.removeCallbacksAndMessages(null);
    }

    public void startPayment(Context context, final RegularPaymentContext payment) throws PaymentException {
        if (!enabled) {
            throw new PaymentException("The card reader is not enabled");
        }
        if (!(payment.amount > 0)) {
            throw new PaymentException("The amount must be above zero");
        }
        final PaymentControllerListener l = listener;
        if (configured) {
            afterStart(1, () -> pay(l, payment));
            return;
        }
        // The reader's first payment only tunes it; the caller starts the payment again.
        for (int step = 0; step <= 4; step++) {
            final double progress = step * 25;
            afterStart(1 + step, () -> l.onAutoConfigUpdate(progress));
        }
        afterStart(6, () -> {
            configured = true;
            l.onAutoConfigFinished(true, "default", true);
        });
    }

    private void later(int steps, Runnable step) {
        reader.postDelayed(step, STEP_MILLIS * steps);
    }

    /** Steps after the reader has reported its start, or from now when it has already. */
    private void afterStart(int steps, Runnable step) {
        reader.postAtTime(step, Math.max(readyAt, SystemClock.uptimeMillis()) + STEP_MILLIS * steps);
    }

    private void pay(final PaymentControllerListener l, RegularPaymentContext payment) {
        String refusal = checkCredentials();
        if (refusal != null) {
            l.onError(PaymentError.SERVER_ERROR, refusal);
            return;
        }
        List<Map.Entry<Date, Double>> schedule = schedule(payment);
        if (schedule.isEmpty()) {
            l.onScheduleCreationFailed(PaymentError.SERVER_ERROR, "no monthly charge falls between the start and the end date");
            return;
        }
        if (!l.onConfirmSchedule(schedule, payment.amount * schedule.size())) {
            return;
        }
        l.onReaderEvent(ReaderEvent.WAITING_FOR_CARD);
        later(1, () -> {
            l.onReaderEvent(ReaderEvent.EMV_TRANSACTION_STARTED);
            l.onTransactionStarted(UUID.randomUUID().toString());
        });
        later(2, () -> l.onFinished(new PaymentResultContext(new ScheduleItem(++schedules))));
    }

    /**
     * One charge a month on the payment's day, from the start date's month to the end date; a day
     * past a month's end falls on its last day.
     */
    private static List<Map.Entry<Date, Double>> schedule(RegularPaymentContext payment) {
        Calendar month = Calendar.getInstance();
        month.setTime(payment.startDate);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);
        Date firstDay = month.getTime();
        month.set(Calendar.DATE, 1);

        List<Map.Entry<Date, Double>> schedule = new ArrayList<>();
        while (!month.getTime().after(payment.endDate)) {
            Calendar charge = (Calendar) month.clone();
            charge.set(Calendar.DATE, Math.min(payment.day, charge.getActualMaximum(Calendar.DATE)));
            if (!charge.getTime().before(firstDay) && !charge.getTime().after(payment.endDate)) {
                schedule.add(new AbstractMap.SimpleEntry<>(charge.getTime(), payment.amount));
            }
            month.add(Calendar.MONTH, 1);
        }
        return schedule;
    }
}
