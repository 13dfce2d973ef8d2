package com.quateren.otp1.account;

import android.app.Activity;
import android.content.Intent;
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
import com.quateren.otp1.R;

public class Step3 extends SherlockFragment implements View.OnClickListener{

    private final String tag = getClass().getSimpleName();
    public String activationCode = null;

    EditText activationCodeEdit;
    AddAccountInterface activationCodeListener;
    Button nextButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            activationCodeListener = (AddAccountInterface) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    public static SherlockFragment newInstance() {

        SherlockFragment myFragment = new Step3();
        return myFragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.add_account_step3, container,
                false);

        Intent i = getActivity().getIntent();

        Uri data = i.getData();
        if (data != null)
            activationCode = data.getQueryParameter("c");

        setUpControls(view);

        return view;
    }

    public void setUpControls(View view) {

        activationCodeEdit = (EditText) view.findViewById(R.id.EditText_activationcode_txt);

        if (activationCode != null) {
            activationCodeEdit.setText(activationCode);
        }

        nextButton = (Button) getActivity().findViewById(R.id.next_button);
        activationCodeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                activationCode = activationCodeEdit.getText().toString().trim();
                activationCodeListener.activationCodeInterface(activationCode);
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

    }

}
