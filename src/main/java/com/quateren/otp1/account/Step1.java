/*
 * First add-account step: it decides the initial server URL and reports every change to the host
 * activity through AddAccountInterface. The launch URI's "u" parameter takes precedence over the
 * URL saved under "serverURL" in the "server_url" preferences. On a first run with neither
 * available, an empty URL is reported. The edit field's watcher pushes each trimmed edit to the
 * host. onAttach requires the host activity to implement AddAccountInterface.
 */
package com.quateren.otp1.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.quateren.otp1.QuaterenOTP;
import com.quateren.otp1.R;

public class Step1 extends SherlockFragment implements View.OnClickListener,
        AddAccountInterface {

    private final String tag = getClass().getSimpleName();
    /**
     * Holds the current URL. setUpControls reads it to prefill the field, and the watcher and
     * onClick update it.
     */
    public String serverURL = null;
    private QuaterenOTP otpApp;

    EditText serverUrlEdit;

    AddAccountInterface serverUrlListener;

    Button nextButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The application object supplies isFirstTime, which is used to choose the empty default
        // URL.
        otpApp = (QuaterenOTP) activity.getApplication();

        try {
            // Fails fast when the host activity does not implement AddAccountInterface; the
            // rethrown exception carries the activity's description as its message.
            serverUrlListener = (AddAccountInterface) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    public static SherlockFragment newInstance() {

        SherlockFragment myFragment = new Step1();

        return myFragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_account_step1, container,
                false);
        SharedPreferences prefs = getActivity().getSharedPreferences("server_url", 0);

        serverURL = prefs.getString("serverURL", null);

        Intent i = getActivity().getIntent();


        Uri data = i.getData();
        // When the URI supplies the URL, the host is not notified here. The prefill in
        // setUpControls happens before the watcher is attached, so the host first hears of it on
        // an edit or a click.
        if (data != null) {
            serverURL = data.getQueryParameter("u");
        } else if (serverURL != null)
            serverUrlListener.serverURLInterface(serverURL.toString());
        else if (otpApp.isFirstTime()) {
            serverURL = "";
            serverUrlListener.serverURLInterface(serverURL.toString());
        }


        setUpControls(view);

        return view;
    }

    public void setUpControls(View view) {
        // The Next button belongs to the host activity's layout, not this fragment's view, so it
        // is looked up through getActivity().
        nextButton = (Button) getActivity().findViewById(R.id.next_button);

        serverUrlEdit = (EditText) view
                .findViewById(R.id.EditText_server_txt);


        if (serverURL != null) {
            serverUrlEdit.setText(serverURL);
        }

        serverUrlEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including clearing the field, is trimmed and reported straight away.
                serverURL = serverUrlEdit.getText().toString().trim();
                serverUrlListener.serverURLInterface(serverURL);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

        });

    }

    @Override
    public void onClick(View v) {
        serverURL = serverUrlEdit.getText().toString().trim();
        serverUrlListener.serverURLInterface(serverURL);

    }


    @Override
    public void userIDInterface(String userID) {

    }

    @Override
    public void serverURLInterface(String serverURL) {

        // setText fires the watcher above, which already reports the trimmed text; the explicit
        // call below then reports the value exactly as passed in.
        serverUrlEdit.setText(serverURL);

        serverUrlListener.serverURLInterface(serverURL);

    }

    @Override
    public void activationCodeInterface(String activationCode) {

    }

}
