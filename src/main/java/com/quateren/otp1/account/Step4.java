/*
 * PIN-entry step of the add-account flow: it inflates a PIN field and a confirmation field and
 * sets their keyboard from a PIN type. The type is read from NetworkCallback.assignReturnParms
 * under "PIN_TYPE"; 1 gives a digit keyboard, and any other or unreadable value keeps the layout's
 * default.
 */
package com.quateren.otp1.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.quateren.otp1.R;
import com.quateren.otp1.network.NetworkCallback;

import java.util.Hashtable;

public class Step4 extends SherlockFragment implements View.OnClickListener {

    private final String tag = getClass().getSimpleName();
    /**
     * 0 means the layout's default input type and 1 means numeric; getPintype sets it, and
     * setUpControls reads it.
     */
    private int pinType = 0;
    EditText pinEdit;
    EditText confirmPinEdit;
    Button nextButton;

    public static SherlockFragment newInstance() {

        SherlockFragment myFragment = new Step4();
        return myFragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_account_step4, container,
                false);
        setUpControls(view);

        return view;
    }

    public void setUpControls(View view) {

        pinEdit = (EditText) view.findViewById(R.id.EditText_pin_txt);
        confirmPinEdit = (EditText) view.findViewById(R.id.EditText_confirmpin_txt);

        getPintype();
        // setRawInputType changes only the keyboard to digits; it does not change how the entered
        // text is displayed.
        if (pinType == 1) {
            pinEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            confirmPinEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        }
        nextButton = (Button) getActivity().findViewById(R.id.next_button);

        confirmPinEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {

            }

        });

    }

    /**
     * Falls back to 0 when the table is null, the key is missing (parseInt(null) throws
     * NumberFormatException) or the value is not an integer. For example, "1" gives 1 and "abc"
     * gives 0.
     */
    public void getPintype() {
        Hashtable<String, String> responeParms = NetworkCallback
                .assignReturnParms();
        if (responeParms != null) {
            try {

                int value = Integer.parseInt(responeParms.get("PIN_TYPE"));
                Log.i("AddAccountFragmentPagerAdapter", "Pintype: " + value);
                pinType = value;
            } catch (Exception e) {

                pinType = 0;
            }

        } else
            pinType = 0;
    }

    @Override
    public void onClick(View v) {

    }

}
