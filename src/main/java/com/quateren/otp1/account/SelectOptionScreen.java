/*
 * Lets the user start adding an account either by scanning a QR code or by opening
 * AddAccountFragActivity for manual entry, and both are gated on a connectivity check. A scan
 * result comes back in onActivityResult, where the payload is Base64-decoded into JSON that must
 * carry non-blank provisioningUrl, userName and activationCode. A worker thread then sends a GET
 * to the mapped URL and hands the body back to the UI thread. provisionAccountWithPin either
 * provisions at once when no PIN is required, or shows a PIN dialog, validates the entry,
 * provisions through the shared OTPNew instance and opens StartActivity; for TOTP accounts with
 * roaming off, a further thread uploads roaming keys. Camera permission is requested on demand,
 * and onRequestPermissionsResult resumes the scan once it is granted.
 */
package com.quateren.otp1.account;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.base.crypto.android.Base64Impl;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.quateren.otp1.AppModel;
import com.quateren.otp1.R;
import com.quateren.otp1.StartActivity;
import com.quateren.otp1.util.OTPNew;
import com.quateren.otp1.util.Util;
import com.google.zxing.client.android.CaptureActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.andengine.util.adt.array.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectOptionScreen extends SherlockActivity {

    private Button scanButton;
    private Button manualEntryButton;
    public Button cancelButton;
    /**
     * Request codes passed to startActivityForResult. onActivityResult only acts on
     * scanRequestCode, so results coming back from the manual-entry activity are ignored by this
     * screen.
     */
    private int scanRequestCode = 0;
    private int addAccountRequestCode = 1;
    /**
     * Shared library instance set in onCreate. The provisioning, version lookup and key upload
     * paths all read it, so it must be assigned before any button can be clicked.
     */
    protected OTPNew lib;
    /**
     * Set in onResume from the Base64-decoded "ck" query parameter of the launching URI. It
     * becomes null when decoding throws, and it keeps its previous value when the intent has no
     * data.
     */
    String provisioningCk = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_option_screen);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar_blue);
        scanButton = (Button) (findViewById(R.id.button_scan_qr_code));
        manualEntryButton = (Button) findViewById(R.id.button_manual_entry);
        // Assigned before the listeners are installed, because every click path can end in a call
        // on lib.
        lib = OTPNew.getLib(SelectOptionScreen.this);
        setUpClickListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Set Click listeners for buttons
     */
    private void setUpClickListeners() {

        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isNetworkAvailable shows its own toast when offline, so the click simply does
                // nothing more.
                if (isNetworkAvailable()) {
                    // hasCameraPermission returns false after it has asked for the permission; if
                    // the user grants it, the scan is started from onRequestPermissionsResult
                    // instead of here.
                    if (hasCameraPermission()) startQRScan();

                }
            }
        });

        manualEntryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNetworkAvailable()) {
                    Intent addAccount = new Intent(SelectOptionScreen.this, AddAccountFragActivity.class);
                    startActivityForResult(addAccount, addAccountRequestCode);
                }

            }
        });

        // This lookup depends on setContentView having run in onCreate, because findViewById
        // searches the inflated layout.
        cancelButton = (Button) this.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("SelectOptionScreen", "Cancel Button Clicked");
                // Delegates to the normal back handling, which finishes this activity unless it is
                // overridden elsewhere.
                SelectOptionScreen.this.onBackPressed();
            }
        });
    }

    /**
     * Start QR Code reading activity
     */
    public void startQRScan() {

        // The SCAN action and these extras configure the ZXing capture activity: scan history is
        // not saved and the decoded text is read as UTF-8.
        Intent intent = new Intent(this, CaptureActivity.class); // capture activity
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.putExtra("SAVE_HISTORY", false);
        intent.putExtra("CHARACTER_SET", "UTF-8");

        startActivityForResult(intent, scanRequestCode);
    }

    /**
     * Receive resultant from QR Code reading activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Flow for a successful scan: decode the Base64 payload to JSON, require three non-blank
        // fields, map the URL, fetch on a worker thread, then continue with
        // provisionAccountWithPin on the UI thread.
        if (requestCode == scanRequestCode) {
            if (resultCode == RESULT_OK) {
                try {
                    Log.d("SelectOptionScreen", "");
                    // A result without SCAN_RESULT falls through silently, with no toast.
                    if (intent.getStringExtra("SCAN_RESULT") != null) {
                        String resultStr = "";

                        try {
                            // If decoding fails, resultStr stays "" and the JSONObject constructor
                            // below throws, so the outer catch also runs and shows the error toast
                            // again.
                            byte[] decoded = new Base64Impl().decode(intent.getStringExtra("SCAN_RESULT"));
                            resultStr = new String(decoded);
                        } catch (Exception e) {
                            Log.d("SelectOptionScreen", "Base64 Decode failed after QR Code scanning...");
                            Toast.makeText(SelectOptionScreen.this, getResources().getString(R.string.ERROR_PROVISIONING), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }

                        JSONObject jo = new JSONObject(resultStr);

                        String provisioningURL = "";
                        String userID = "";
                        String activationCode = "";


                        // getString throws for a missing key, which ends in the outer catch. A key
                        // that is present but blank is rejected here with the same toast and an
                        // early return.
                        if (jo.getString("provisioningUrl") == null || jo.getString("provisioningUrl").trim().length() == 0) {
                            JSONException e = new JSONException("");
                            Log.d("SelectOptionScreen", "Not valid QR Code, hence Account Provisioning Failed...");
                            Toast.makeText(SelectOptionScreen.this, getResources().getString(R.string.ERROR_PROVISIONING), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        } else {
                            Log.d("SelectOptionScreen", "Got Provisioning URL : " + jo.getString("provisioningUrl"));
                            // The URL value is percent-decoded before it is passed through
                            // Util.UrlMap below.
                            provisioningURL = URLDecoder.decode(jo.getString("provisioningUrl"));

                        }

                        if (jo.getString("userName") == null || jo.getString("userName").trim().length() == 0) {
                            JSONException e = new JSONException("");
                            Log.d("SelectOptionScreen", "Not valid QR Code, hence Account Provisioning Failed...");
                            Toast.makeText(SelectOptionScreen.this, getResources().getString(R.string.ERROR_PROVISIONING), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        } else {
                            Log.d("SelectOptionScreen", "Got User ID : " + jo.getString("userName"));
                            userID = jo.getString("userName");

                        }

                        if (jo.getString("activationCode") == null || jo.getString("activationCode").trim().length() == 0) {
                            JSONException e = new JSONException("");
                            Log.d("SelectOptionScreen", "Not valid QR Code, hence Account Provisioning Failed...");
                            Toast.makeText(SelectOptionScreen.this, getResources().getString(R.string.ERROR_PROVISIONING), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        } else {
                            Log.d("SelectOptionScreen", "Got Activation Code");
                            activationCode = jo.getString("activationCode");

                        }

                        // Final copies are needed because the anonymous Runnable below captures
                        // them.
                        final String provisioningUrl = Util.UrlMap(provisioningURL, getApplicationContext());
                        final String user = userID, code = activationCode;
                        // the GET runs on a worker thread; its response is handled back on the UI thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs off the UI thread; on any failure it returns "" after
                                // posting its own toast.
                                final String response = fetchProvisioningResponse(provisioningUrl, user, code);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Covers both a failed request and an empty body. In the
                                        // failure case the user sees two error toasts.
                                        if (response == null || response.trim().length() == 0) {
                                            JSONException e = new JSONException("");
                                            Log.d("SelectOptionScreen", "Not valid QR Code, hence Account Provisioning Failed...");
                                            Toast.makeText(SelectOptionScreen.this, getResources().getString(R.string.ERROR_PROVISIONING), Toast.LENGTH_LONG).show();
                                            e.printStackTrace();
                                        } else {

                                            provisionAccountWithPin(response, provisioningUrl, user, code);

                                        }
                                    }
                                });
                            }
                        }).start();

                    }
                } catch (JSONException e) {
                    Log.d("SelectOptionScreen", "Not valid QR Code, hence Account Provisioning Failed...");
                    Toast.makeText(SelectOptionScreen.this, getResources().getString(R.string.ERROR_PROVISIONING), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            } else if (resultCode == RESULT_CANCELED) {
                Log.d("SelectOptionScreen", "RESULT_CANCELED");
            }

        }
    }

    /**
     * Prompt User to enter pin and provision account with the response from QR scanning
     *
     * @param response
     * @param provisioningUrl
     * @param userID
     * @param activationCode
     */
    private void provisionAccountWithPin(String response, String provisioningUrl, String userID, String activationCode) {
        // Only assigned in the dialog branch, where the Done handler captures it.
        AlertDialog dialog;

        LayoutInflater inflater = getLayoutInflater();
        View pinlayout = inflater.inflate(R.layout.requestpin_headless, null);

        final EditText pinEdit = (EditText) pinlayout.findViewById(R.id.EditText_pin_txt);
        final EditText confirmPinEdit = (EditText) pinlayout.findViewById(R.id.EditText_confirmpin_txt);

        // The "cs" node is split on "::". The PIN is numeric only when one field is exactly
        // "PTYP=1": "X::PTYP=1" gives a numeric PIN, while "PTYP=10" or a missing field gives an
        // alphanumeric one.
        String cs = Util.getNodeValue(response, "cs");
        String[] csFields = cs.split("::");
        if (ArrayUtils.contains(csFields, "PTYP=1")) {
            Log.i("SelectOptionScreen", "Numeric PIN");
            pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            pinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance()); // Insert dots instead of password text entered
            confirmPinEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); // set to Numeric Pin for confirm edittext
            confirmPinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            Log.i("SelectOptionScreen", "Alpha-Numeric PIN");
            pinEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance()); // Insert dots instead of password text entered
            confirmPinEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // set to Password for confirm edittext
            confirmPinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }


        // Minimum PIN length read from the response; 0 selects the branch that asks for no PIN.
        final int minPinLength = Util.requiredPIN(response);

        // No-PIN path: the account is provisioned immediately, with an empty PIN when "roam" is
        // "true" (any case) and AppModel.DEFAULT_PIN otherwise. Unlike the dialog path, this
        // branch neither finishes this activity nor uploads roaming keys.
        if (minPinLength == 0) {
            try {
                String isRoam = Util.getNodeValue(response, "roam");

                Log.i("SelectOptionScreen", "Found minPinLength as \"0\" so started Account Provisioning");

                if ("true".equalsIgnoreCase(isRoam)) {
                    lib.provisionAccount(response, provisioningUrl, activationCode, "");
                } else {
                    lib.provisionAccount(response, provisioningUrl, activationCode, AppModel.DEFAULT_PIN);
                }

                Log.d("SelectOptionScreen", "Account Provisioning completed");

                Intent startActivity = new Intent(SelectOptionScreen.this, StartActivity.class);
                startActivity.putExtra("provisioned", true);
                startActivity.putExtra("isAccountCreated", true);
                startActivity(startActivity);


            } catch (AccountException e) {
                e.printStackTrace();
                Toast.makeText(SelectOptionScreen.this, getResources().getString(R.string.ERROR_PROVISIONING), Toast.LENGTH_LONG).show();
                Log.d("SelectOptionScreen", "Exception occured during provisioning...");
            }
        } else {
            // With back presses and outside touches disabled, the dialog only closes through Done
            // after the inputs pass validation, whether or not provisioning then succeeds.
            AlertDialog.Builder builder = new AlertDialog.Builder(SelectOptionScreen.this);
            builder.setView(pinlayout);
            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false); //this is added because if the user touch on outside of the dialog , it will be dismissed
            // Places the dialog at the top of the window rather than centred.
            dialog.getWindow().getAttributes().gravity = Gravity.TOP;

            pinlayout.findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (validatePinInputs(pinEdit, confirmPinEdit, minPinLength)) {
                        try {

                            // The returned account supplies the algorithm checked below and the
                            // data used for the roaming key upload.
                            Account act = lib.provisionAccount(response, provisioningUrl, activationCode, pinEdit.getText().toString());

                            String isRoamingEnabled = Util.getNodeValue(response, "roam");

                            // Captured as a final local so the upload thread reads the PIN as it
                            // was when Done was tapped.
                            final String pin = pinEdit.getText().toString();
                            // The upload runs only for TOTP accounts where either the "roam" or
                            // the "ROAM" node equals "FALSE", ignoring case. For example, algo
                            // "totp" with roam "false" uploads, while roam "true" with ROAM "true"
                            // does not.
                            if (act.algo.equalsIgnoreCase("TOTP") && (isRoamingEnabled.equalsIgnoreCase("FALSE") || Util.getNodeValue(response, "ROAM").equalsIgnoreCase("FALSE")))
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        uploadRoamingKeys(provisioningUrl, userID, activationCode, act, lib, pin);
                                    }
                                }).start();


                            Log.d("SelectOptionScreen", "Account Provisioning completed");
                            dialog.dismiss();
                            Intent startActivity = new Intent(SelectOptionScreen.this, StartActivity.class);
                            startActivity.putExtra("provisioned", true);
                            startActivity.putExtra("isAccountCreated", true);
                            startActivity(startActivity);

                            // Removes this screen so that back from StartActivity does not return
                            // to it.
                            finish();
                        } catch (AccountException e) {
                            e.printStackTrace();
                            Toast.makeText(SelectOptionScreen.this, getResources().getString(R.string.ERROR_PROVISIONING), Toast.LENGTH_LONG).show();
                            Log.d("SelectOptionScreen", "Exception occured during provisioning...");
                        }
                        dialog.dismiss();
                    }

                }
            });

            dialog.setTitle("");
            dialog.show();
        }


    }

    /**
     * @param pinEdit        pin edit text
     * @param confirmPinEdit confirm pin edit text
     * @param minPinLength   min pin length
     * @return true if pin and confirm PIN are same and not shorter than min pin length
     */
    private boolean validatePinInputs(EditText pinEdit, EditText confirmPinEdit, int minPinLength) {
        // Checks run in order and the first failure shows its toast and returns false. All
        // comparisons use the trimmed text. For example, PIN "1234" with a matching confirmation
        // and minPinLength 6 fails with PINLEN_ERROR followed by " 6".
        boolean isValidInputs = false;

        String pin = pinEdit.getText().toString().trim();
        String pinConf = confirmPinEdit.getText().toString().trim();

        if (pin.length() == 0) {
            showToast(getResources().getString(R.string.ERR_PIN_EMPTY));
            confirmPinEdit.requestFocus();

        } else if (pinConf.length() == 0) {

            showToast(getResources().getString(R.string.ERR_CONFIN_EMPTY));
            confirmPinEdit.requestFocus();

        } else if (!pin.equals(pinConf)) {

            showToast(getResources().getString(R.string.ERR_PINCONF_MISMATCH));

        } else if (pin.length() < minPinLength) {

            showToast(getResources().getString(R.string.PINLEN_ERROR) + " " + minPinLength);

        } else {
            isValidInputs = true;
        }

        return isValidInputs;
    }

    /**
     * @param provisioningUrl Https Request URL Get response from server
     * @param userID          user id
     * @param activationCode
     * @return response
     */
    private String fetchProvisioningResponse(String provisioningUrl, String userID, String activationCode) {

        // Returned when anything throws, including the IOException that HttpURLConnection raises
        // from getInputStream for error statuses; callers treat "" as failure.
        String response = "";
        try {

            // Relaxes the StrictMode thread policy for the calling thread so that network I/O on
            // it is not flagged.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build());
            // Parameters are appended starting with "&", so the mapped URL is expected to already
            // contain a query string.
            provisioningUrl = (provisioningUrl + "&uid=" + userID) + "&code=" + activationCode + "&version=" + lib.getVersion();
            URL url = new URL(provisioningUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            int responseCode = con.getResponseCode();

            InputStream in = con.getInputStream();
            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader buffer = new BufferedReader(reader);
            StringBuffer responseBuffer = new StringBuffer();

            String line = "";
            while ((line = buffer.readLine()) != null) {
                // readLine strips line terminators, so a body spread over several lines is joined
                // into one string with no separators.
                responseBuffer.append(line);
            }

            buffer.close();
            return responseBuffer.toString();

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("SelectOptionScreen", "Issue while making GET call to provURL");
            showToast(getResources().getString(R.string.ERROR_PROVISIONING));
        }

        return response;

    }

    /**
     * Upload roaming keys to the server if the algorithm is of type TOTP and ROAM is set as ROAM = "FALSE"
     *
     * @param provisioningUrl
     * @param userID
     * @param activationCode
     * @param act
     * @param otpn
     * @param SharedPin
     */
    private void uploadRoamingKeys(String provisioningUrl, String userID, String activationCode, Account act, OTPNew otpn, String SharedPin) {

        // Collects the roaming keys, a fresh OTP generated with the PIN just set, the account id
        // and the "UIDS" attribute, and sends them all as a GET query with reqtype=uploadkey. Only
        // the keys are URL-encoded, as UTF-8. Any status other than 200 is turned into an
        // exception, so it takes the same log and toast path as a network error.
        try {
            String keys = otpn.getRomingKeys(act);
            String otp = otpn.generateOTP(act.getId(), SharedPin, null);
            String accountId = act.accountId;
            String uids = act.getAttribute("UIDS").toString();
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build());
            provisioningUrl = provisioningUrl + "&reqtype=uploadkey&uid=" + userID + "&uids=" + uids + "&code=" + activationCode + "&version=" + lib.getVersion() + "&otp=" + otp + "&keys=" + URLEncoder.encode(keys, "UTF-8") + "&uidf=" + accountId;
            URL url = new URL(provisioningUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            int responseCode = con.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                throw new Exception("Upload Key answered " + responseCode);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("SelectOptionScreen", "Issue while making GET call to provURL during Upload Key");
            // This runs on the upload thread, which is why showToast posts to the UI thread.
            showToast(getResources().getString(R.string.ERROR_PROVISIONING));
        }
    }

    /**
     * Returns true only when an active network exists and reports that it is connected. Otherwise
     * it shows the connectivity toast and returns false.
     */
    public boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isAvailable = false;

        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            isAvailable = true;
        } else {
            showToast(getResources().getString(R.string.CHECK_NETWORK_CNX));
        }
        return isAvailable;
    }

    /**
     * Checks if the user has granted permission to Camera, otherwise request permission
     *
     * @return true if the camera permission is granted
     */
    private boolean hasCameraPermission() {
        boolean hasPermission = (checkSelfPermission(
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            requestCameraPermission();
            return false;
        }
        return true;
    }

    /**
     * Show a message if Rationale to be shown, else request Camera Permission
     */
    private void requestCameraPermission() {
        // When a rationale is due, only the explanatory toast is shown and no request is made on
        // this tap, so the user must tap scan again.
        if (shouldShowRequestPermissionRationale(
                Manifest.permission.CAMERA)) {
            Toast.makeText(this, getResources().getString(R.string.CAMERA_PERMISSION_MESSAGE), Toast.LENGTH_LONG).show();

        } else {
            // Request code 1 is the case handled in onRequestPermissionsResult.
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, which happens when the request is interrupted, is
                // treated the same as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startQRScan();
                } else {
                    showToast(getResources().getString(R.string.CAMERA_PERMISSION_DENIED));
                }
                return;
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The launching intent is read again on every resume, so provisioningCk is refreshed
        // whenever this activity comes to the front.
        Intent i = getIntent();

        Uri data = i.getData();
        if (data != null) {
            try {

                // Any exception while decoding the parameter, including from a missing "ck",
                // resets provisioningCk to null.
                String cookie = data.getQueryParameter("ck");
                byte[] decoded = new Base64Impl().decode(cookie);
                provisioningCk = new String(decoded);
            } catch (Exception e) {
                provisioningCk = null;
            }
        }

    }

    /**
     * To show the toast in long duration
     *
     * @param msg
     */
    private void showToast(final String msg) {
        // the server requests' worker threads call it too, so the toast is made on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SelectOptionScreen.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

}
