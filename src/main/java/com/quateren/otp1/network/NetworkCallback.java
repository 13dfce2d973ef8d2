/*
 * Handles status reports from the network library, dispatching on the status string ("success",
 * "fail", "warn") and the REQUESTTYPE and CALLBACK_STATE params. A provisioning result marked as
 * needing a PIN either posts a second OTPNew.provisionRequest with the PIN held in
 * AppModel.dataHolder, or stores the params in the static returnParams and calls the registered
 * ICustomCallback. Sync success and error messages become toasts posted on the handler. The static
 * progressDialog, returnParams, pinRequired and mCustomCallback are shared with other classes, and
 * setCustomCallback has to run before provisioning callbacks arrive because nextTask is called on
 * mCustomCallback without a check.
 */
package com.quateren.otp1.network;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.aa.foundation.lib.network.IQuaterenAppCallback;
import com.quateren.otp1.AppModel;
import com.quateren.otp1.R;
import com.quateren.otp1.util.OTPNew;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class NetworkCallback implements IQuaterenAppCallback {

	final private String logTag = this.getClass().getSimpleName();

	/**
	 * Only one dialog is tracked: showProgress overwrites this reference and hideProgressDialog
	 * dismisses it and sets it to null.
	 */
	public static ProgressDialog progressDialog;

	/**
	 * Runs the posted second provisioning request and the toasts for sync and errors.
	 */
	Handler handler;

	Context context;

	Application application;

	OTPNew otpNew;

	public static Hashtable returnParams;//This used when provisioning is divided into two parts

	/**
	 * Starts true, is set true when part 1 finishes without a stored PIN and false on
	 * CB_STATE_DONE, and is read through requirePin.
	 */
	private static boolean pinRequired = true;

	public static ICustomCallback mCustomCallback;

	public static void setCustomCallback(ICustomCallback cb){
		mCustomCallback = cb;
	}

	/**
	 * Only the application context is kept, for toasts and string resources.
	 */
	public NetworkCallback(Handler handler, Application application, OTPNew otpNew) {
		super();
		this.handler = handler;
		this.context = application.getApplicationContext();
		this.application = application;
		this.otpNew = otpNew;
	}

	/**
	 * A null params table is logged and dropped, and a status other than the three known strings
	 * is only logged.
	 */
	public void callback(final String status, final Hashtable params) {

		if (params == null) {
			Log.e(logTag, "callback params is null! aborting");
			return;
		}

		// Same table as params, so the PIN_VALUE added below is seen by the posted runnable.
		final Map callbackParams = params;

		// Key logging is wrapped so that any exception it throws is swallowed and the dispatch
		// below still runs.
		try {
			Log.i(logTag, "status: " + status);

			if (params != null) {
				for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
					Log.i("" + this.getClass(), "param: " + entry.getKey());
				}
			}
		} catch (Exception e) {
		}

		final String requestType = (String) params.get("REQUESTTYPE");
		final String callbackState = (String) params.get("CALLBACK_STATE");

		Log.i(logTag, "requestType: " + requestType + ", CBstate: " + callbackState);
		if ("success".equals(status)) {
			Log.d(logTag, "callback 0: status == STATUS_SUCCESS");

			if ("provisioning".equals(requestType)) {
				Log.d(logTag, "callback 1: requestType == REQTYPE_PROVISION");
				if (callbackState.equals("CB_STATE_PINREQUIRED")) {
					Log.d(logTag, "callback 2: state == PINREQUIRED");
					final String accountKeyHandle = (String) params.get("ACCOUNT_KEY");

					// A non-blank ACCOUNT_KEY ends this branch with a log only, with no dialog
					// hide and no nextTask.
					if (accountKeyHandle != null && accountKeyHandle.trim().length() > 0) {

						Log.i(logTag,"Skiping provision part 2 , as no pin is required");
					} else {
						Log.i(logTag,"Provision part 1 success: proceeding to part 2");

						// A stored PIN counts when its toString is non-blank; it goes into params
						// as PIN_VALUE before the post, so callbackParams carries it to
						// provisionRequest.
						if (AppModel.dataHolder != null && AppModel.dataHolder.toString().trim().length() != 0) {
							Log.i(logTag,"PIN is already provided.");
							params.put("PIN_VALUE", AppModel.dataHolder);
							handler.post(new Runnable() {
								public void run() {
									try {
										//Call provisionRequest on OTPNew
										otpNew.provisionRequest((Map) callbackParams);
										// The stored PIN is cleared only if provisionRequest
										// returns without throwing; on an exception it stays and a
										// provisioning error toast is shown.
										AppModel.cleadData();
									} catch (Exception e) {
										Log.e(logTag, "Error in saving account " + e);

										Toast.makeText(
												context,
												context.getResources()
														.getString(
																R.string.ACCOUNT_PROVISION_ERROR),
														Toast.LENGTH_LONG).show();
									}
								}
							});
						}else{
							// No PIN yet: the params are kept in the static returnParams for
							// assignReturnParms, and nextTask moves on to collect one.
							Log.d(logTag, "callback 3: provision part 1 success, perform nextTask() before part 2");
							hideProgressDialog();
							NetworkCallback.returnParams = params;
							// requirePin then reports true to whatever handles nextTask.
							pinRequired = true;
							mCustomCallback.nextTask();
						}
					}
				} else if (callbackState.equals("CB_STATE_DONE")) {
					// Unlike the sync and error paths, here the dialog is hidden directly on the
					// calling thread, not through the handler.
					Log.d(logTag, "callback 4: state == DONE, Provision Complete");
					Log.i(logTag, "Provision Complete");
					hideProgressDialog();
					pinRequired = false;
					mCustomCallback.nextTask();
				} else {
					// An unrecognised state hides the dialog but does not call nextTask.
					hideProgressDialog();
					Log.i(logTag, "Unknown callback State: " + callbackState);
				}
			} else if ("softsync".equals(requestType)) {
				Log.d(logTag, "callback 6: requestType == REQTYPE_RESET");
				Log.i(logTag, "syncRequest success!");
				handler.post(new Runnable() {
					public void run() {
						NetworkCallback.hideProgressDialog();

						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.MSG_SYNC_SUCCESS), Toast.LENGTH_LONG).show();
					}
				});
			}
		} else if ("fail".equals(status)) {
			Log.d(logTag, "callback 7: status == STATUS_FAILURE");
			String errMsg = null;
			String errCode = null;
			String raw = null;
			try {
				errMsg = (String) params.get("ERR_MSG");
				errCode = (String) params.get("ERR_CODE");
				raw = (String) params.get("INTERNAL_ERROR");

				Log.i(logTag, "error code: " + errCode + ", erroMsg: " + errMsg + ", raw: " + raw);
				final String errCode1 =errCode, errMsg1 =errMsg;

				handler.post(new Runnable() {
					public void run() {
						NetworkCallback.hideProgressDialog();
						String errDesc = null;

						// Defaults to 1, so a missing or non-numeric ERR_CODE falls to the generic
						// error text: "21" gives the timeout message, "abc" gives plain ERROR.
						int errCodeVal = 1;
						try {
							errCodeVal = Integer.parseInt(errCode1);
						} catch (Exception e) {
						}

						switch (errCodeVal) {
						case 20:
							errDesc = context.getResources().getString(R.string.ERR_NETWORK);
							break;
						case 21:
							errDesc = context.getResources().getString(R.string.ERR_NETWORK_TIMEOUT);
							break;
						case 23:
							errDesc = context.getResources().getString(R.string.ERROR) + ": "+context.getResources().getString(R.string.ACTIVATIONCODE);
							break;
						default:
							errDesc = context.getResources().getString(R.string.ERROR);

						}

						Log.i(""+getClass(), " erroMsg: " + errMsg1);
						// The server text is appended when present, e.g. code 20 with ERR_MSG "x"
						// shows the network error text followed by ": x".
						if (errMsg1 != null && errMsg1.trim().length() > 0) {
							errDesc += ": " + errMsg1;
						}

						Toast.makeText(context,
								errDesc,Toast.LENGTH_LONG).show();
					}
				});

			} catch (Exception e) {
				// Reached when a param value is not a String and the cast throws
				// ClassCastException; the dialog is then hidden directly, with no toast.
				Log.e(logTag,
						"error parsing data from Error callback. " + e);
				hideProgressDialog();
			}
		} else if ("warn".equals(status)) {
			Log.d(logTag, "callback 8: status == STATUS_WARN");
			// Warnings are only logged, with no dialog change and no nextTask.
			if ("provisioning".equals(requestType)) {
				Log.w(logTag,
						"Got warning response for REQTYPE_PROVISION, possibly UploadKeys failure ");
			}
		} else{
			Log.w(logTag, "unknown Status in call back");
			Log.d(logTag, "callback 9: unknown status in call back");
		}
	}

	/**
	 * Each call builds a new dialog and replaces the static reference, so hideProgressDialog
	 * reaches only the latest one.
	 */
	public static void showProgress(String msg, Context activity) {

		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("");
		progressDialog.setMessage(msg);
		progressDialog.setMax(100);
		progressDialog.show();

	}

	/**
	 * Can be called when nothing is showing: it dismisses only a showing dialog, always clears the
	 * reference, and ignores exceptions from dismiss.
	 */
	public static void hideProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the table stored when part 1 needed a PIN, or null if that has not happened yet.
	 */
	public static Hashtable assignReturnParms(){
		return returnParams;
	}

	public static boolean requirePin(){
		return pinRequired;
	}

	// Map-based callbacks are ignored
	public void callback(String status, Map params) {
	}
}
