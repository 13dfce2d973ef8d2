/*
 * Holds the activation code for this page, seeds it from the launching intent's data URI and
 * reports each edit to the host activity through AddAccountInterface.
 */
package com.quateren.otp1.account;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.quateren.otp1.R;

/**
 * Page 2 of the add-account wizard: the activation code, pre-filled from a provisioning link's "c".
 */
public class Step3 extends SherlockFragment {

    /**
     * Null until a link supplies a code or the user edits the field; after an edit it holds the
     * trimmed text.
     */
    public String activationCode = null;

    EditText activationCodeEdit;

    public static SherlockFragment newInstance() {
        return new Step3();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.add_account_step3, container,
                false);

        // The intent's data URI is read on each view creation; its c query parameter, already
        // decoded by Uri, becomes the prefilled code.
        Uri data = getActivity().getIntent().getData();
        if (data != null)
            activationCode = data.getQueryParameter("c");

        activationCodeEdit = (EditText) view.findViewById(R.id.EditText_activationcode_txt);
        if (activationCode != null) {
            activationCodeEdit.setText(activationCode);
        }
        // The listener is added after the prefill, so the link's code does not notify the activity
        // and only user edits do; the host must implement AddAccountInterface for the cast to
        // succeed.
        activationCodeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                activationCode = activationCodeEdit.getText().toString().trim();
                ((AddAccountInterface) getActivity()).activationCodeInterface(activationCode);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        return view;
    }
}
