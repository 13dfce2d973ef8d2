package com.quateren.aotp.lib;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.AuthCredential;
import com.aa.foundation.lib.Err;
import com.aa.foundation.lib.store.CommonDBHelper;
import com.quateren.aotp.lib.card.CAP;
import com.quateren.aotp.lib.card.Card;

import java.util.Hashtable;

/**
 * The OTP credential of an AuthAccount: its card, PIN type and attributes.
 */
public class OTPAuthCredential extends AuthCredential {

	private Card card;
	private int pinType = Account.A_PINTYPE_ALPHANUMERIC;

	public OTPAuthCredential() {
		credentialType = CommonDBHelper.CredentialType.OTP;
		att = new Hashtable();
	}

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
	}

	public int getPINType() {
		return pinType;
	}

	public void setPINType(int pinType) {
		this.pinType = pinType;
	}

	/**
	 * As Account.getAttribute: the IAF keys are answered only by a CAP card; other keys come from
	 * the attributes first, then from the card.
	 */
	public String getAttribute(String key) throws AccountException {
		if (key == null)
			throw Err.create(Err.E_WRONG_KEY);
		if (key.equals(Account.A_IAF_AA) || key.equals(Account.A_IAF_TRCC) || key.equals(Account.A_IAF_UN)) {
			if (!(card instanceof CAP))
				return null;
			CAP cap = (CAP) card;
			if (key.equals(Account.A_IAF_AA))
				return "" + cap.needAA();
			if (key.equals(Account.A_IAF_TRCC))
				return "" + cap.needTRCC();
			return "" + cap.needUN();
		}
		String ret = (String) att.get(key);
		if (ret == null && card != null)
			ret = card.get(key);
		return ret;
	}

	/**
	 * The IAF keys and TITR are refused with error 38, as in Account.setAttribute.
	 */
	public void setAttribute(String key, String val) throws AccountException {
		if (key.equals(Account.A_IAF_AA) || key.equals(Account.A_IAF_TRCC) || key.equals(Account.A_IAF_UN)
				|| key.equals(Account.A_TITR))
			throw Err.create(Err.E_WRONG_KEY);
		att.put(key, val);
	}
}
