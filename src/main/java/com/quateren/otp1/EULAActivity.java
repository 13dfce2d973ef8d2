/*
 * Shows the end-user license from a bundled HTML asset in a web view on first launch. Pressing
 * approve records that the first launch is over, opens the add-account screen and closes this
 * screen.
 */
package com.quateren.otp1;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.quateren.otp1.sliding_menu.ListMenuFragment;

/**
 * This class is to present user EULA for the first time.
 */

public class EULAActivity extends SherlockActivity {

	private final String className = this.getClass().getSimpleName();

	QuaterenOTP app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (QuaterenOTP)this.getApplication();

		setContentView(R.layout.accept_eula_dialog);

		getSupportActionBar().hide();
		LoadEULA();

		((TextView)findViewById(R.id.approve_button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Storing approval before leaving means later launches see isFirstTime as false
				// and skip this screen.
				app.setFirstTimeFlag();
				ListMenuFragment.addAccountActivity(EULAActivity.this);
				// Finishing removes this screen from the back stack, so Back does not return to
				// the license.
				EULAActivity.this.finish();
			}
		});
	}

	public void LoadEULA() {
		try {
			WebView webView = (WebView)findViewById(R.id.eula_webview);
			// A plain WebViewClient keeps link navigation inside this web view instead of handing
			// it to a browser.
			webView.setWebViewClient(new WebViewClient());

			webView.getSettings().setBuiltInZoomControls(true);  
	        webView.loadUrl("file:///android_asset/Mobile-EULA.html");
	        webView.getSettings().setBuiltInZoomControls(false);  
	        
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, "Couldn't load EULA" + e);
		} 
	}
	
	public void hideActionBarIcon(){
		((ImageView)findViewById(R.id.account_icon)).setVisibility(View.GONE);
		((Button)findViewById(R.id.mode_button)).setVisibility(View.GONE);
		((Button)findViewById(R.id.menu_button)).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.account_icon_border)).setVisibility(View.GONE);
	}
}
