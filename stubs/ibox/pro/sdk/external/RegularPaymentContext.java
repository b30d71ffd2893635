/*
 * Stand-in for the card-payment SDK's recurring payment request (the SDK is not served by any
 * registry). Only the setters the app calls; the stand-in controller reads the fields it needs.
 */
package ibox.pro.sdk.external;

import java.util.Date;

public class RegularPaymentContext {
    PaymentController.PaymentMethod method;
    double amount;
    PaymentController.Currency currency;
    String description;
    String receiptPhone;
    PaymentController.RegularRepeatType repeatType;
    Date startDate;
    PaymentController.RegularEndType endType;
    Date endDate;
    int day;

    public void setMethod(PaymentController.PaymentMethod method) {
        this.method = method;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setReceiptPhone(String receiptPhone) {
        this.receiptPhone = receiptPhone;
    }

    public void setRepeatType(PaymentController.RegularRepeatType repeatType) {
        this.repeatType = repeatType;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndType(PaymentController.RegularEndType endType) {
        this.endType = endType;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setDay(int day) {
        this.day = day;
    }
}
