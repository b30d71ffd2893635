/*
 * Stand-in for the card-payment SDK's listener (the SDK is not served by any registry). The
 * callbacks PayActivity overrides.
 */
package ibox.pro.sdk.external;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface PaymentControllerListener {
    void onTransactionStarted(String transactionID);

    void onFinished(PaymentResultContext paymentResultContext);

    void onError(PaymentController.PaymentError paymentError, String message);

    void onReaderEvent(PaymentController.ReaderEvent readerEvent);

    boolean onConfirmSchedule(List<Map.Entry<Date, Double>> schedule, double totalAmount);

    boolean onScheduleCreationFailed(PaymentController.PaymentError paymentError, String message);

    boolean onCancellationTimeout();

    void onSwitchedToCNP();

    void onAutoConfigUpdate(double progress);

    void onAutoConfigFinished(boolean success, String config, boolean isDefault);

    PaymentController.PaymentInputType onSelectInputType(List<PaymentController.PaymentInputType> inputTypes);

    void onPinRequest();

    void onPinEntered();

    int onSelectApplication(List<String> applications);

    void onBatteryState(double percent);
}
