package info.ralteria.ibox_profsouz;

import ibox.pro.sdk.external.PaymentController;

import java.lang.reflect.Field;

import org.junit.rules.ExternalResource;

/**
 * Gives the SDK stand-in its account, cashier / secret, and each test a new stand-in and an empty
 * Android Keystore.
 */
public final class StandIn extends ExternalResource {
    @Override
    protected void before() throws Exception {
        AndroidKeyStore.install();
        System.setProperty("payment.login", "cashier");
        System.setProperty("payment.password", "secret");
        // A new stand-in, whose reader has not been tuned yet.
        Field instance = PaymentController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Override
    protected void after() {
        PaymentController.getInstance().disable();
        System.clearProperty("payment.login");
        System.clearProperty("payment.password");
    }
}
