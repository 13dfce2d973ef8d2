package com.quateren.aotp.lib.reader;

import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.base.crypto.Hex;
import com.quateren.aotp.lib.card.Card;

import java.util.Hashtable;

/**
 * Card reader is a runtime support for card-dependent algorithms and card-type and device-specific card camouflage
 * algorithm.
 * <p>
 * LOCKING THE ACCOUNT:
 * <p>
 * Users must provide a staged pre-masked algorithm data key masking and a key locking value (used to pre-mask the
 * data key). The user initializes the CardReader device with this masked key and locking-value in-place of a normal
 * camouflage key:
 * <ul>
 * <li> reader = new SomeCardReader(someCardExtern);
 * <li> reader.decamouflage(codeCamouflage + lockValue);
 * <li> reader.camouflage(deviceCamouflage);
 * <li> Card camouflagedCard = reader.getCard();
 * </ul>
 * <p>
 * UNLOCKING THE ACCOUNT:
 * <p>
 * Users must provide the same lockValue used to authenticate the account and the algorithm data key masking that was
 * used to initially mask the account:
 * <ul>
 * <li> reader = new SomeCardReader(someCamouflagedCardExtern);
 * <li> reader.decamouflage(deviceCamouflage);
 * <li> reader.camouflage(codeCamouflage + lockValue);
 * <li> Card camouflagedCard = reader.getCard();
 * </ul>
 */
public abstract class CardReader {
	private Card card;

	/**
	 * Build card reader for specified card.
	 *
	 * @param card card to read
	 */
	public CardReader(final Card card) {
		this.card = card;
	}

	/**
	 * Obtain reader's card instance.
	 * <p>
	 * Once all algorithm operations are complete, the camouflaged card can be retrieved from the card reader for
	 * (possibly) storage and/or transmission to the server.
	 *
	 * @return this reader's card
	 */
	public Card getCard() {
		return card;
	}

	/**
	 * Process card to generate data value using algorithm determined by card.
	 *
	 * @param keyvalue masking key to de-mask key sets
	 * @param values input values for the algorithm
	 * @return the generated value
	 * @throws AccountException If exceptional conditions occur
	 * @see #camouflage(byte[])
	 * @see #camouflageKey(byte[])
	 */
	public abstract String process(byte[] keyvalue, Hashtable values)
			throws AccountException;

	/**
	 * Re-camouflage any camouflaged keys.
	 * 
	 * @param oldDPK old device protection key
	 * @param newDPK new device protection key
	 */
	public abstract void recamouflage(byte[] oldDPK, byte[] newDPK);

	/**
	 * Camouflages card using device protection key (DPK).
	 *
	 * @param dpk device protection key (DPK)
	 * @see #process(byte[], Hashtable)
	 */
	public abstract void camouflage(byte[] dpk);

	/**
	 * De-camouflage card using device protection key (DPK).
	 *
	 * @param dpk device protection key (DPK)
	 * @see #process(byte[], Hashtable)
	 */
	public abstract void decamouflage(byte[] dpk);

	/**
	 * Camouflage card key using protection key (DPK).
	 * <p>
	 * The already camouflaged keys of the card are masked again with the given key.
	 *
	 * @param dpkNew new device protection key (DPK)
	 * @see #camouflage(byte[])
	 */
	public abstract void camouflageKey(byte[] dpkNew);

	/**
	 * Get the bitwise camouflaged secret keys.
	 *
	 * @return an array of camouflaged strings containing the secret keys
	 */
	public abstract String[] getKeys();

	protected static String hexEnc(final byte[] data) {
		return Hex.encode(data);
	}

	protected static byte[] hexDec(final String hexdata) {
		return Hex.decode(hexdata);
	}
}
