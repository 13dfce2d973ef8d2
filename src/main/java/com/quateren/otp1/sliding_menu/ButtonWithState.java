/*
 * Button that toggles between EDIT and DONE and shows the matching label from string resources.
 * Each constructor starts in EDIT but sets no text, so the label comes from the layout until
 * setStateTo or toggleButton runs.
 */
package com.quateren.otp1.sliding_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.quateren.otp1.R;

public class ButtonWithState extends Button{
	public enum STATE
	{
		EDIT, DONE;
	};
	public STATE state = STATE.EDIT;
	final ButtonWithState thisButton = this;
	
	public ButtonWithState( Context context, AttributeSet attrs, int defStyle )
	{
		super(context, attrs, defStyle);
		state = STATE.EDIT;
	}
	
	public ButtonWithState( Context context, AttributeSet attrs )
	{
		super(context, attrs);
		state = STATE.EDIT;
	}
	public ButtonWithState( Context context )
	{
		super(context);
		state = STATE.EDIT;
	}
	
	public void toggleButton()
	{
		if( state == STATE.EDIT ){
			setStateTo( STATE.DONE );
		}
		else{
			setStateTo( STATE.EDIT );
		}
	}
	/**
	 * Any value other than EDIT, null included, selects DONE and its label.
	 */
	public void setStateTo( STATE newState )
	{
		if( newState == STATE.EDIT )
		{
			this.state = STATE.EDIT;
			setText(R.string.EDIT);
		}
		else
		{
			this.state = STATE.DONE;
			setText(R.string.DONE);
		}
	}
	public boolean isEditState(){
		return state == STATE.EDIT;
	}
	
	/**
	 * Because state is public and checked only against EDIT, this is true for any other value,
	 * including null.
	 */
	public boolean isDoneState(){
		return !isEditState();
	}
}
