/*
 * Builds a diagnostic report from device information and the app's own log lines, shows it on
 * screen and lets the user send it through an email chooser. render runs once from onCreate. It
 * sets a custom action bar, reads the log through Util.logcatReader and keeps the matching lines.
 * The finished text is captured for the send button. getDeviceInfo adds the SDK level and the
 * connection type, and each part falls back to an "unable" line when it fails.
 */
package com.quateren.otp1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.quateren.otp1.util.Util;

import java.io.BufferedReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

public class LogView extends SherlockFragmentActivity {
	private final String className = this.getClass().getSimpleName();
	Button sendButton; 
	String email;
	ActionBarSherlock actionBarSherlock;
	
	/**
	 * The wrapper is created along with the activity, so render can configure the action bar
	 * through it.
	 */
	public LogView(){
		actionBarSherlock = ActionBarSherlock.wrap(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		render();
	}

	public void render(){
		try{
			// A missing extras bundle throws here and is only logged, which leaves email null;
			// nothing else in this class reads email.
			email = getIntent().getExtras().getString("email");
		}catch(Exception e){
			Log.e(className, "No email specified");
		}
		
		// Any failure below, including one while reading the log, is only logged and leaves the
		// screen partly built.
		try{
			setContentView(R.layout.logview);
			
			actionBarSherlock.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBarSherlock.getActionBar().setCustomView(R.layout.action_bar_grey);

			((Button)findViewById(R.id.menu_button)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LogView.this.onBackPressed();
				}
			});
			((Button)findViewById(R.id.mode_button)).setVisibility(View.GONE);
			BufferedReader bufferedReader = Util.logcatReader();
			final StringBuilder logText = new StringBuilder();
			logText.append("Device Info: "+ "\n\n");
			
			logText.append(getDeviceInfo());
			logText.append("\n\n");
			logText.append("Logcat details: "+ "\n\n");
			
			// A line is kept when either pattern is found anywhere in it, so lines naming the
			// app's package and lines carrying the QuaterenOTP tag both appear.
			Pattern quaterenOTPFilter = Pattern.compile("com.quateren.otp1", 0);
			Pattern customOTPFilter = Pattern.compile("QuaterenOTP", 0);
			String line;
			// Reads until the reader returns null at end of stream, so the report holds whatever
			// log output exists at render time.
			while ((line = bufferedReader.readLine()) != null) {
				if(quaterenOTPFilter != null && customOTPFilter != null)
					if(quaterenOTPFilter.matcher(line).find() || customOTPFilter.matcher(line).find()){
						logText.append(line);
						logText.append('\n');
					}
			}
			TextView tv = (TextView) findViewById(R.id.msg);

			tv.setText(logText.toString());
			
			Calendar cal = Calendar.getInstance();
			// The date is fixed when the screen renders and is reused for every send from this
			// screen.
			final String dateText = new SimpleDateFormat("dd-MMM-yyyy").format(cal.getTime());
			
			sendButton = (Button)findViewById(R.id.send);
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//send mail without email ids
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/html");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "CA Mobile OTP Log Data-" + dateText);
					// logText is complete by this point, so the mail body matches the text shown
					// on screen.
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, logText.toString());

					startActivity(Intent.createChooser(emailIntent, "Send Email"));
					
					
				}
			});
		} catch (Exception e) {
			Log.e(className, "Error rendering log" + e);
		}
	}
	@SuppressLint("LongLogTag")
	private String getDeviceInfo(){
		String result = "";
		try{
			StringBuilder deviceInfo = new StringBuilder();
			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			
	        try{
		        deviceInfo.append("SDK version : " + android.os.Build.VERSION.SDK_INT + "\n");
	        }catch(Exception e){
		        deviceInfo.append("SDK version: Unable to get info" + "\n");
	        }
	        
	        try{
	        	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo info = connMgr.getActiveNetworkInfo();
		        // When there is no active network, or it is not connected, the report gets the
		        // "NOT Connected" line instead.
		        if(info != null && info.isConnected()){
					// a device without a mobile radio, such as a Wi-Fi-only tablet, has no mobile network info
					NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					State mobile = (mobileInfo == null) ? null : mobileInfo.getState();
			        // A null Wi-Fi info throws here and is reported as "Unable to get info". If
			        // neither mobile nor Wi-Fi is connected or connecting, no connection line is
			        // added.
			        State wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
					if (mobile == State.CONNECTED || mobile == State.CONNECTING) {
						deviceInfo.append("Connected over mobile n/w" + "\n");
					}else if (wifi == State.CONNECTED || wifi == State.CONNECTING) {
						deviceInfo.append("Connected over WIFI" + "\n");
					}
		        }else{
		        	deviceInfo.append("Device NOT Connected to internet" + "\n");
		        }
	        }catch(Exception e){
	        	deviceInfo.append("Connectivity: Unable to get info" + "\n");
	        }
	        
	        result = deviceInfo.toString();
		}catch(Exception e){
			Log.w("LogView-capabilityGrabber: ", "Unable to get platform info " + e);
			try{
				result = "Unable to get Device/platform info" + "\n";
			}catch(Exception e1){
				//do nothing
			}
		}
		
        return result;
	}
}
