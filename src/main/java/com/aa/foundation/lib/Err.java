/*
 * Defines the numeric error codes and message strings for account errors, and builds
 * AccountException objects from them. A static table, filled once when the class loads, maps each
 * code to its message text. Every create overload yields a new AccountException: the code is
 * always passed through, and the message comes from the caller or from that table. Codes with no
 * table entry get the same generic text that E_UNKNOWN maps to, so callers never receive a null
 * message from the table path.
 */
package com.aa.foundation.lib;

import java.util.Hashtable;

public class Err {
    /**
     * The S_ strings are also used as values in the message table below, so a caller comparing
     * text or passing one to create(code, msg) matches the table exactly.
     */
    public static final String S_GENERIC_NETWORK = "Unexpected network error";
    public static final String S_TIMEOUT = "Connection timed out";
    public static final String S_INVALID_CALLBACK = "Invalid callback";
    public static final String S_FROM_SERVER = "Error in data from Server";
    public static final String S_INVALID_ACTIVATION_CODE = "Invalid Activation Code";
    public static final String S_INVALID_TXNID = "Invalid transaction ID";
    public static final String S_USER_TRANSACTION_DENIED = "User Transaction Denied";
    public static final String S_INVALID_USERRESPONSE = "Invalid user response";
    public static final String S_INVALID_SERVERDATA = "Inavlid Server data";
    public static final String S_INVALID_ORG = "Invalid ORG";
    public static final String S_WRONG_DEVICEID = "Invalid DeviceID";
    public static final String S_INVALID_DEVICETYPE = "Invalid Device Type";
    public static final String S_INVALID_DEVICEOS = "Invalid Device OS";
    public static final String S_INVALID_DEVICENAME = "Invalid Device Name";
    public static final String S_UPDATE_DEVICE_TOKEN_FAILED = "Update devicetoken failed";
    public static final String S_STORE_DELETE = "Error deleting account";

    /**
     * The codes are plain ints with no ordering or ranges enforced; each named constant here has a
     * distinct value. Several have no table entry, for example E_AUTH_EXPIRED,
     * E_REGISTERDEVICE_FAILED and E_INVALID_DEVICETOKEN, and these resolve to the generic message.
     */
    public static final int E_UNKNOWN = 1;
    public static final int E_WRONG_ACCOUNT = 34;
    public static final int E_WRONG_PIN = 35;
    public static final int E_WRONG_ALGO = 36;
    public static final int E_WRONG_CS = 37;
    public static final int E_WRONG_KEY = 38;
    public static final int E_WRONG_CONNECTION_OBJ = 39;

    public static final int E_PROC_DEVLOCK = 41;
    public static final int E_PROC_SERVER = 42;
    public static final int E_PROC_EXPIRED = 44;

    public static final int E_REGISTERDEVICE_FAILED = 27;
    public static final int E_AUTH_REQUEST_FAILED = 101;

    public static final int E_AUTH_EXPIRED = 28;
    public static final int E_AUTH_ALREADY_PROCESSED = 29;
    public static final int E_REGISTERDEVICE_ALREADY_PROCESSED = 30;
    public static final int E_REGISTERDEVICE_ALREADY_REGISTERED = 100;

    public static final int E_UPDATE_DEVICE_TOKEN_FAILED = 98;
    public static final int E_TRANSACTION_ALREADY_PROCESSED = 707063362;

    public static final int E_WRONG_ID = 33;
    public static final int E_WRONG_URL = 31;
    public static final int E_WRONG_XML = 32;
    public static final int E_PROC_XML = 43;
    public static final int E_UNSUPPORTED_ENCODING = 45;

    public static final int E_TOTP_TIME = 51;
    public static final int E_CAP_MODE = 52; // CAP parsing error
    public static final int E_CAP_AA = 53; // CAP parsing error
    public static final int E_CAP_TDS = 54; // CAP parsing error
    public static final int E_CAP_TRCC = 55; // CAP parsing error
    public static final int E_CAP_UN = 56; // CAP parsing error
    public static final int E_CAP_ATC = 71; // CAP parsing error

    // STORE ERR CODES
    public static final int E_STORE_WRITE = 11;
    public static final int E_STORE_READ = 12;
    public static final int E_STORE_DELETE = 13;
    public static final int E_STORE_ACCESS = 14;

    public static final int E_INVALID_ORG = 93;
    public static final int E_INVALID_ACTIVATIONCODE = 23;
    public static final int E_WRONG_DEVICEID = 94;
    public static final int E_INVALID_DEVICETYPE = 95;
    public static final int E_INVALID_DEVICEOS = 96;
    public static final int E_INVALID_DEVICENAME = 97;
    public static final int E_INVALID_DEVICETOKEN = 25;
    public static final int E_INVALID_SERVERDATA = 91;

    public static final int E_NETWORK = 20;
    public static final int E_TIMEOUT = 21;
    public static final int E_INVALID_CALLBACK = 24;
    public static final int E_SERVER_MSG = 22;
    public static final int E_INVALID_TXNID = 90;
    public static final int E_INVALID_USERRESPONSE = 92;
    public static final int E_USER_TRANSACTION_DENIED = 26;

    /**
     * Keys are Integer objects autoboxed by put, and values are Strings. It is private and written
     * only in the static block below, so after class loading it is only read through messageFor.
     */
    private static Hashtable messages = new Hashtable();

    static {
        // This text is the same as the fallback in messageFor, so code 1 and any unmapped code
        // produce identical messages.
        messages.put(E_UNKNOWN, "An internal error has occurred");
        messages.put(E_STORE_WRITE, "Error writing account");
        messages.put(E_STORE_READ, "Error reading account");
        messages.put(E_STORE_DELETE, S_STORE_DELETE);
        messages.put(E_STORE_ACCESS, "Error accessing storage");

        messages.put(E_WRONG_URL, "Invalid namespace");
        messages.put(E_WRONG_XML, "Invalid XML");
        messages.put(E_WRONG_ID, "Invalid account identifier");
        messages.put(E_WRONG_ACCOUNT, "Invalid account");
        messages.put(E_WRONG_PIN, "Invalid PIN");
        messages.put(E_WRONG_ALGO, "Invalid passcode algorithm");
        messages.put(E_WRONG_CS, "Invalid card string");
        messages.put(E_WRONG_KEY, "Invalid attribute");
        messages.put(E_WRONG_CONNECTION_OBJ, "Invalid connection object");

        messages.put(E_PROC_DEVLOCK, "Error processing device locking");
        messages.put(E_PROC_SERVER, "The server threw an error");
        messages.put(E_PROC_XML, "Error processing account XML");
        messages.put(E_PROC_EXPIRED, "Account has expired");

        messages.put(E_UNSUPPORTED_ENCODING, "Error using UTF-8 encoding");
        messages.put(E_TOTP_TIME, "Wrong TOTP time");

        messages.put(E_CAP_MODE, "CAP wrong mode");
        messages.put(E_CAP_AA, "AA missing, wrong length");
        messages.put(E_CAP_TDS, "TDS missing, wrong size, wrong field length");
        messages.put(E_CAP_TRCC, "TRCC missing, wrong length");
        messages.put(E_CAP_UN, "UN missing, wrong length");
        // Codes 72 to 86 have no named constant and are keyed by literal.
        messages.put(81, "AO missing, wrong length");
        messages.put(82, "CVR missing, wrong length");
        messages.put(83, "TD missing, wrong length");
        messages.put(84, "TECC missing, wrong length");
        messages.put(85, "TD missing, wrong length");
        messages.put(86, "TVR missing, wrong length");
        messages.put(72, "AIP missing, wrong length");
        // E_CAP_ATC is 71, so it sits numerically just before the literal CAP codes that follow.
        messages.put(E_CAP_ATC, "ATC missing, wrong length, at max value");
        messages.put(73, "CID missing, wrong length");
        messages.put(74, "CMK missing, wrong length");
        messages.put(75, "IAD missing, wrong length");
        messages.put(76, "IAF missing, wrong length");
        messages.put(77, "IPB missing, wrong length, does not map to data");
        messages.put(78, "PAN missing, wrong length");
        messages.put(79, "PSN missing, wrong length");

        messages.put(E_NETWORK, S_GENERIC_NETWORK);
        messages.put(E_TIMEOUT, S_TIMEOUT);
        messages.put(E_INVALID_CALLBACK, S_INVALID_CALLBACK);
        messages.put(E_SERVER_MSG, S_FROM_SERVER);
        messages.put(E_INVALID_ACTIVATIONCODE, S_INVALID_ACTIVATION_CODE);
        messages.put(E_INVALID_TXNID, S_INVALID_TXNID);
        messages.put(E_INVALID_SERVERDATA, S_INVALID_SERVERDATA);
        messages.put(E_INVALID_USERRESPONSE, S_INVALID_USERRESPONSE);
        messages.put(E_INVALID_ORG, S_INVALID_ORG);
        messages.put(E_WRONG_DEVICEID, S_WRONG_DEVICEID);
        messages.put(E_INVALID_DEVICETYPE, S_INVALID_DEVICETYPE);
        messages.put(E_INVALID_DEVICEOS, S_INVALID_DEVICEOS);
        messages.put(E_INVALID_DEVICENAME, S_INVALID_DEVICENAME);

        messages.put(E_USER_TRANSACTION_DENIED, S_USER_TRANSACTION_DENIED);

        messages.put(E_UPDATE_DEVICE_TOKEN_FAILED, S_UPDATE_DEVICE_TOKEN_FAILED);

    }

    /**
     * The message comes from the table. For example, create(E_STORE_READ) gives code 12 with
     * "Error reading account" and no cause, while create(E_AUTH_EXPIRED) gives code 28 with "An
     * internal error has occurred" because 28 has no entry.
     */
    public static AccountException create(int code) {
        return create(code, messageFor(code));
    }

    /**
     * The caller's text is used as-is and the table is bypassed, so a null msg is passed straight
     * through to the exception.
     */
    public static AccountException create(int code, String msg) {
        return new AccountException(code, msg, null);
    }

    /**
     * The table message is paired with the underlying throwable. Storage uses this overload to
     * wrap any store failure under E_STORE_READ, E_STORE_WRITE or E_STORE_DELETE.
     */
    public static AccountException create(int code, Throwable e) {
        return new AccountException(code, messageFor(code), e);
    }

    /**
     * The int is boxed to match the autoboxed keys, and Integer equality is by value. A missing
     * key returns the generic text rather than null.
     */
    private static String messageFor(int code) {
        Object o = messages.get(new Integer(code));
        if (o == null) return "An internal error has occurred";
        return o.toString();
    }

}
