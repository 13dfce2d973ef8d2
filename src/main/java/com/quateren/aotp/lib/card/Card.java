package com.quateren.aotp.lib.card;

import com.aa.foundation.lib.base.util.StringTokenizer;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Card data class used by card readers/algorithms as storage for card data.
 * <p>
 * Card is a key/value map stored as String elements. A Card is typically
 * initialized from an extern (String format generated externally by some external services),
 * but it can also be initialized by the algorithm as it updates the card.
 * <p>
 * Card provide some card-type-invariant data (TYPE, USER, etc.), all other
 * data is card-type-dependent and stored using key constants related to each
 * card type.
 */
public class Card {

	/**
	 * Card type identifier.
	 */
	public static final String TYPE = "TYPE";

	/**
	 * User ID identifier.
	 */
	public static final String USER = "USER";

	/**
	 * Organization Name identifier.
	 */
	public static final String ORG = "ORG_";

	/**
	 * Mobile Phone Number identifier.
	 */
	public static final String MPL = "MPL_";

	/**
	 * Algorithm Version Number identifier.
	 */
	public static final String VER = "VER_";

	private Hashtable data;

	/**
	 * Builds Card object from specified extern.
	 *
	 * @param extern A deliminated string of "key=value" pairs.
	 */
	public Card(final String extern) {
		data = new Hashtable();
		final StringTokenizer st = new StringTokenizer(extern, "::");
		for (; ; ) {
			final String kv = st.nextToken();
			if (kv == null) break;
			final int ix = kv.indexOf("=");
			if (ix == -1) continue;
			final String k = kv.substring(0, ix);
			final String v = kv.substring(ix + 1);
			if (k == null || k.trim().length() == 0 || v == null) continue;

			// EMV card numbers also serve as user IDs
			if (k.equals(EMV.PAN)) data.put(HOTP.UID, v);
			else if (k.equals(EMV.PSN)) data.put(HOTP.UIDS, v);

			data.put(k, v);
		}
	}

	/**
	 * Get card data value associated with specified key.
	 *
	 * @param key key to search for card data
	 * @return the card data value associated with the given key
	 */
	public String get(final String key) {
		return (String) data.get(key);
	}

	/**
	 * Set card data value and associate it with specified key.
	 *
	 * @param what key to use with card data
	 * @param value the card data value to associate
	 */
	public void set(final String what, final String value) {
		if (value != null) {
			data.put(what, value);
		}
	}

	/**
	 * Remove card data value associated with specified key.
	 *
	 * @param key key to use to locate card data
	 */
	public void remove(final String key) {
		data.remove(key);
	}

	/**
	 * Enumerate the card data keys for all the data known to this card.
	 *
	 * @return enumeration of keys in this card
	 */
	public Enumeration getKeys() {
		return data.keys();
	}

	/**
	 * Get serialized String representation of the complete card data.
	 *
	 * @return a string representaion of the complete card
	 */
	public String getString() {
		String s = "";
		final Enumeration e = data.keys();
		final StringBuffer buf = new StringBuffer();
		while (e.hasMoreElements()) {
			s = (String) e.nextElement();
			final String v = get(s);
			if (v != null) {
				buf.append("::").append(s + "=").append(v);
			}
		}
		buf.append("::");
		return buf.toString();
	}
}
