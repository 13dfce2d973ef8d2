package com.quateren.otp1.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.store.CommonDBHelper;
import com.aa.foundation.lib.store.DbStore;
import com.quateren.otp1.util.Constants;
import com.quateren.otp1.util.Util;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class will provide the custom store for our account to add extra information
 */
public class CustomStore extends DbStore {

	Context context;

	public CustomStore(Context context) {
		super(context);
		this.context = context;
	}

	public void remove(String id) throws Exception {
		// check existing OTP account info
		final Account accInfo = load(id, CommonDBHelper.CredentialType.OTP);
		if (accInfo == null) {
			throw new Exception("Unable to find the specified account");
		}
		try {
			// get logo ids from DB
			String bigKey = accInfo.getAttribute(Constants.BIG_ICON);
			String smallKey = accInfo.getAttribute(Constants.SMALL_ICON);
			// delete the images
			Util.deleteBitmap(bigKey, context);
			Util.deleteBitmap(smallKey, context);
		} catch (Exception e) {

			// fail silently
			e.printStackTrace();
		}

		super.remove(id, CommonDBHelper.CredentialType.OTP);

	}

	@Override
	public void save(Account account) {

		// check existing account info
		Account existingAccInfo = load(account.getId(), CommonDBHelper.CredentialType.OTP);
		// check for null.
		if (existingAccInfo == null) {

			// save the logos with the logoUrl and new key
			String key = Util.createFileName();
			String smallKey = "s" + key;
			String bigKey = "b" + key;
			final Bitmap smallImage = downloadLogo(account.logoUrl,
					"lt=1&d=256x256");
			final Bitmap bigImage = downloadLogo(account.logoUrl,
					"lt=2&d=320x80");
			// save the logos
			Util.saveBitmap(smallKey, smallImage, context);
			Util.saveBitmap(bigKey, bigImage, context);
			// put keys in account
			try {
				// put the attributes for Small and Big Icon
				account.setAttribute(Constants.SMALL_ICON, smallKey);
				account.setAttribute(Constants.BIG_ICON, bigKey);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Set attributes from existingAccInfo

			try {
				account.setAttribute(Constants.SMALL_ICON, existingAccInfo
						.getAttribute(Constants.SMALL_ICON));
				account.setAttribute(Constants.BIG_ICON, existingAccInfo
						.getAttribute(Constants.BIG_ICON));
			} catch (AccountException e) {
				e.printStackTrace();
			}

		}

		// store the account
		super.save(account);

	}

	private Bitmap downloadLogo(String logoUrl, String sizeType) {
		if (logoUrl == null)
			return null;
		String LogoURL = (logoUrl.indexOf("?") >= 0 ? logoUrl + "&" + sizeType
				: logoUrl + "?" + sizeType);

		Log.i("account", "LogoURL was: " + LogoURL);

		// use the logoUrl and download the logo

		Bitmap bm = null;
		try {
			URL url = new URL(LogoURL);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			// connection state check can be done here
			urlConnection.getResponseCode();
			bm = BitmapFactory.decodeStream(urlConnection.getInputStream());
			urlConnection.disconnect();
		} catch (Exception e) {
			// ignored, returns null
		}
		return bm;
	}

}
