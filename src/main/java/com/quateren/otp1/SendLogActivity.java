/*
 * Shows the app's log lines and lets the user email or clear them. On creation it starts
 * LoadLogsTask, which reads logcat off the main thread, keeps the lines that mention the package
 * name, puts a device-info header in front and appends the result to the text view while a wait
 * dialog is shown. The email button rebuilds the same report on the UI thread and hands it to a
 * share chooser. The clear button empties a log file on external storage and the view. The task is
 * kept in loadTask so onDestroy can cancel it.
 */
package com.quateren.otp1;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.quateren.otp1.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

public class SendLogActivity extends SherlockActivity {
	private final String logTag = this.getClass().getSimpleName();

	private Button emailButton;
	private Button clearButton;
	private TextView logsTitle;
	private TextView logView;
	private TextView hiddenLabel;
	/**
	 * Set by loadLogs and read by onDestroy, which cancels the task and closes its dialog.
	 */
	private LoadLogsTask loadTask;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_log);

		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.action_bar_blue);

		// The layout's cancel button is reused as the email button and its help button as the
		// clear button; the title and label views are relabelled, and the label is hidden below.
		emailButton = (Button) findViewById(R.id.cancel_button);
		clearButton = (Button) findViewById(R.id.add_account_help_button);
		logsTitle = (TextView) findViewById(R.id.AuthenticationTitle);

		logView = (TextView) findViewById(R.id.applogs_tv);
		hiddenLabel =  (TextView) findViewById(R.id.addAccountLabel);
		
		hiddenLabel.setVisibility(View.GONE);
		clearButton.setVisibility(View.VISIBLE);
		emailButton.setText(getResources().getString(R.string.EmailLogs));
		clearButton.setText(getResources().getString(R.string.CLEAR));
		logsTitle.setText(getResources().getString(R.string.Logs));

		setupListeners();
		loadLogs();
	}

	@Override
	protected void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
			// a cancelled task skips onPostExecute, which closes the wait dialog, so it is closed here
			if (loadTask.progressDialog != null) loadTask.progressDialog.dismiss();
		}
		super.onDestroy();
	}

	private void setupListeners() {
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendLog();
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrintWriter outFile = null;
				String pathToFile = Environment
						.getExternalStorageDirectory()
						.getAbsolutePath();
				// Opening a PrintWriter on the file truncates it to zero length, or creates it if
				// absent. A FileNotFoundException, such as when storage is unavailable, is only
				// printed, and the view is still cleared below.
				File logfile = new File(pathToFile, "CA-Mobile-OTP"+".log");

				try {
					outFile = new PrintWriter(logfile);
					outFile.print("");

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				finally {
					if (outFile != null) {
						outFile.close();
					}
				}

				logView.setText("");
				// Nothing in this class makes the email button visible again, so it stays hidden
				// after a clear for the life of this activity.
				emailButton.setVisibility(View.INVISIBLE);
				
			}
		});
	}

	private void loadLogs() {
		loadTask = new LoadLogsTask();
		Context[] contexts = {SendLogActivity.this};
		// execute runs doInBackground on a worker thread; onPreExecute and onPostExecute run on
		// the UI thread.
		loadTask.execute(contexts);
	}

	/**
	 * Builds the same report as LoadLogsTask.doInBackground, but on the calling UI thread. Any
	 * exception, from reading logcat or from starting the chooser, is only logged, and no chooser
	 * appears.
	 */
	public void sendLog() {
		try {
			BufferedReader bufferedReader = Util.logcatReader();

			StringBuilder log = new StringBuilder();
			String line;
			log.append("Device Info: \n\n");
			log.append( getDeviceInfo() );
			log.append( "\n\n" );
			log.append( "Logcat details: \n\n" );
			// With flags 0 and find(), a line is kept when the package name occurs anywhere in it;
			// the dots are regex wildcards, so they match any character.
			Pattern pattern = Pattern.compile("com.quateren.otp1", 0);
			while ((line = bufferedReader.readLine()) != null) {
				if (pattern == null || pattern.matcher(line).find()) {
					log.append(line);
					log.append('\n');
				}
			}

			// time stamp
			Calendar c = Calendar.getInstance();
			// Formats as a two-digit day, abbreviated month and four-digit year in the default
			// locale, and the result is appended to the subject.
			SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
			String formattedDate = df.format(c.getTime());

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/html");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "CA Mobile OTP Log Data"
					+ "-" + formattedDate);
			sendIntent.putExtra(Intent.EXTRA_TEXT, log.toString());
			// No EXTRA_EMAIL is set, so the user fills in the recipient in the chosen app.
			startActivity(Intent.createChooser(sendIntent, "Send Email"));

		} catch (Exception e) {
			Log.e(logTag, "Error rendering log" + e);
		}
	}

	/**
	 * Returns an SDK line plus at most one connectivity line. If the active network is connected
	 * but neither mobile nor Wi-Fi reports connected or connecting, only the SDK line is returned.
	 */
	private String getDeviceInfo() {
		StringBuilder dbg = new StringBuilder();
		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		dbg.append( "SDK version : " + Build.VERSION.SDK_INT + " \n" );
		ConnectivityManager cm =
		        (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = (activeNetwork != null) &&
		                      (activeNetwork.isConnected());

		if( isConnected ){
			// Mobile is checked before Wi-Fi, so when both report connected or connecting the text
			// names mobile only.
			// a device without a mobile radio, such as a Wi-Fi-only tablet, has no mobile network info
			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			State state3G = (mobileInfo == null) ? null : mobileInfo.getState();
			State stateWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			if( null != state3G && ( state3G == State.CONNECTED ||state3G == State.CONNECTING ) ){
				dbg.append( "Connected over mobile n/w\n" );
			} else if ( null != stateWifi && (stateWifi == State.CONNECTED || stateWifi == State.CONNECTING )){
				dbg.append( "Connected over WIFI\n" );
			}
		} else {
			dbg.append( "Device NOT Connected to internet\n" );
		}
		return dbg.toString();
	}

	/**
	 * Inner non-static class, so it can use the activity's logView, getDeviceInfo and logTag
	 * directly.
	 */
	public class LoadLogsTask extends AsyncTask<Context, String, String>{

		StringBuilder buffer = new StringBuilder();
		int count = 0;
		ProgressDialog progressDialog;

		protected LoadLogsTask() {
		}

		@Override
		protected String doInBackground(Context... params) {

			StringBuilder log = null;

			try {
				BufferedReader bufferedReader = Util.logcatReader();


				String line;
				log = new StringBuilder();
				log.append("Device Info: \n\n");
				log.append( getDeviceInfo() );
				log.append( "\n\n" );
				log.append( "Logcat details: \n\n" );
				Pattern pattern = Pattern.compile("com.quateren.otp1", 0);
				while ((line = bufferedReader.readLine()) != null) {
					if (pattern == null || pattern.matcher(line).find()) {
						log.append(line);
						log.append('\n');
					}
				}

			} catch (Exception e) {
				Log.e(logTag, "Error rendering log" + e);
			}

			return log.toString();
		}
		@Override
		protected void onPreExecute() {
			// The dialog is created on the UI thread before the background work starts, and
			// onPostExecute closes it.
			progressDialog = new ProgressDialog(SendLogActivity.this);
			progressDialog.setMessage(SendLogActivity.this.getResources().getString(R.string.WAIT_MSG_DEFAULT));
			progressDialog.show();

			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			//Append whatever needs to be appended
			logView.append(result);


			if (progressDialog != null && progressDialog.isShowing()) {
				// The isShowing check skips a dialog that is already closed; cancel closes it.
				progressDialog.cancel();
			}
		}
	}
}
