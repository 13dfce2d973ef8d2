package com.quateren.aotp.lib;

import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.Err;
import com.quateren.aotp.lib.card.CAP;
import com.quateren.aotp.lib.card.Card;
import com.quateren.aotp.lib.card.DPA;
import com.quateren.aotp.lib.card.EMV;
import com.quateren.aotp.lib.card.HOTP;
import com.quateren.aotp.lib.card.TOTP;
import com.quateren.aotp.lib.reader.CAPReader;
import com.quateren.aotp.lib.reader.CardReader;
import com.quateren.aotp.lib.reader.DPAReader;
import com.quateren.aotp.lib.reader.EMVReader;
import com.quateren.aotp.lib.reader.HOTPReader;
import com.quateren.aotp.lib.reader.TOTPReader;

/**
 * Builds the card and the card reader that fit a card string's TYPE (hotp, totp, emv, mc, visa;
 * in any case).
 */
public class Factory {

	/**
	 * A null card string gives error 37, a missing or unknown TYPE error 36.
	 */
	public static Card getCard(final String cs) throws AccountException {
		if (cs == null)
			throw Err.create(Err.E_WRONG_CS);
		final String type = new Card(cs).get(Card.TYPE);
		if (type == null)
			throw Err.create(Err.E_WRONG_ALGO);
		final String mode = type.toLowerCase();
		if (mode.equals("hotp"))
			return new HOTP(cs);
		else if (mode.equals("totp"))
			return new TOTP(cs);
		else if (mode.equals("emv"))
			return new EMV(cs);
		else if (mode.equals("mc"))
			return new CAP(cs);
		else if (mode.equals("visa"))
			return new DPA(cs);
		throw Err.create(Err.E_WRONG_ALGO);
	}

	/**
	 * Subclasses are tested before their parents: TOTP before HOTP, DPA before CAP before EMV.
	 */
	public static CardReader getReader(final Card card) throws AccountException {
		if (card instanceof TOTP)
			return new TOTPReader((TOTP) card);
		else if (card instanceof HOTP)
			return new HOTPReader((HOTP) card);
		else if (card instanceof DPA)
			return new DPAReader((DPA) card);
		else if (card instanceof CAP)
			return new CAPReader((CAP) card);
		else if (card instanceof EMV)
			return new EMVReader((EMV) card);
		throw Err.create(Err.E_WRONG_ALGO);
	}
}
