/*
 * Shows a help page from bundled HTML assets, picked by the device's default language. When its
 * view is built, it sets the host activity's title, hides the host's mode button and icon, and
 * loads the page into a web view. The fragment is retained across configuration changes.
 */
package com.quateren.otp1;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Locale;

/**
 * This class will load the help information.  
 */

public class HelpFragment extends SherlockFragment {

	private final String className = this.getClass().getSimpleName();

	/**
	 * Language codes that have a matching help asset; any other language falls back to English.
	 */
	String[] languages = {"en", "es", "fr", "de", "it", "ja", "ko", "pt"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.help_fragment, container, false);
		// The host activity must be StartActivity; any other host throws ClassCastException here.
		StartActivity sa = (StartActivity)getActivity();
		sa.setActionBarTitle(R.string.HELP);
		sa.hideModeButton();
		sa.hideActionBarIcon();

		LoadHelp(fragmentView);

		return fragmentView;
	}


	public void LoadHelp(View fragmentView) {
		try {
			WebView webView = (WebView)fragmentView.findViewById(R.id.help_webview);
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(getHelpUrl());

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, "Couldn't load Help" + e);
		} 
	}
	

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	
	/**
	 * Example: a French device reports fr, which is listed, so the URL ends in OTPhelp_fr.html;
	 * Russian ru is not listed, so it becomes OTPhelp_en.html, as does a blank language or any
	 * exception.
	 */
	private String getHelpUrl(){
		String res = "en";
		try{
			String locale = Locale.getDefault().getLanguage();
			Log.d("TAG", "Locale is " + locale);
			boolean suppoted = false;
			if(locale!= null && locale.trim().length() > 0){
				locale = locale.trim();
				for(String lang : languages){
					if(locale.equals(lang)){
						suppoted = true;
						break;
					}
				}
				if(!suppoted){
					locale = "en";
				}
			}else{
				locale = "en";
			}
			res = locale;
			Log.d("TAG", "Current language is " + locale);
		}catch(Exception e){
			res = "en";
		}

		return "file:///android_asset/OTPhelp_"+ res +".html";
	}

}
