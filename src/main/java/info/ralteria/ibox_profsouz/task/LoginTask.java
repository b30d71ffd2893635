/*
 * Logs in to the payment SDK off the main thread and hands the result to onPostExecute. The
 * controller is fetched on the UI thread before the background work starts. Credentials are set on
 * it, and they are cleared again whenever the login throws or returns no valid result.
 */
package info.ralteria.ibox_profsouz.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.entities.APIAuthResult;

public class LoginTask extends AsyncTask<LoginTask.Parameters, Void, APIAuthResult> {

	private PaymentController _paymentController;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		_paymentController = PaymentController.getInstance();
	}

	@Override
	protected APIAuthResult doInBackground(Parameters... params) {
		long beginTime = System.currentTimeMillis();
		APIAuthResult authResult = null;
		try {
			Parameters parameters = params[0];
			_paymentController.setCredentials(parameters.login, parameters.password);
			authResult = _paymentController.auth(parameters.context);
			// Only reached when auth returns without throwing; a throw skips the minimum wait.
			waitIfNeed(beginTime);
		} catch (Exception e) {
			Log.e("IBOX", "auth", e);
		} finally {
			try {
				// A thrown auth leaves authResult null, so the credentials are cleared and null is
				// returned.
				if (authResult == null || !authResult.isValid()) {
					_paymentController.setCredentials(null, null);
				}
			} catch (Exception e) {
			}
		}
		return authResult;
	}

	/**
	 * An interrupted sleep throws, and the caller logs it, so the result is still returned.
	 */
	private void waitIfNeed(long beginTime) throws InterruptedException {
		long waitTime = System.currentTimeMillis() - beginTime;
		// This pads the call to at least 1.5 s: if auth took 400 ms, the thread sleeps 1100 ms.
		if (waitTime < 1500) {
			Thread.sleep(1500 - waitTime);
		}
	}

	public static class Parameters {
		public final String login, password;
		public final Context context;
		public Parameters(String login, String password, Context context) {
			this.login = login;
			this.password = password;
			this.context = context;
		}
	}
}
