/*
 * Shows the bundled EULA HTML asset in a WebView after setting the host activity's action bar to
 * the EULA title with no mode button or icon.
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

/**
 * The EULA page of the sliding menu: the same page EULAActivity shows, without its accept button.
 */
public class EULAFragment extends SherlockFragment {

	private final String className = this.getClass().getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.eula_fragment, container, false);
		// Because of this cast, the fragment works only when hosted by StartActivity.
		StartActivity sa = (StartActivity)getActivity();
		sa.setActionBarTitle(R.string.EULA);
		sa.hideModeButton();
		sa.hideActionBarIcon();

		LoadEULA(fragmentView);

		return fragmentView;
	}

	public void LoadEULA(View fragmentView) {
		try {
			WebView webView = (WebView)fragmentView.findViewById(R.id.eula_webview);
			// A plain WebViewClient keeps link navigation inside this WebView instead of handing
			// it to another app.
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl("file:///android_asset/Mobile-EULA.html");

		} catch (Exception e) {
			// A load failure is only logged; the inflated view is still returned.
			e.printStackTrace();
			Log.e(className, "Couldn't load EULA" + e);
		}
	}
}
