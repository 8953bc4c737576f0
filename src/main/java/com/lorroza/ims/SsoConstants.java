/*
 * Holds only string constants: paths under the sign-in domain for easy login, FIDO login and their
 * management, plus fixed error texts. Nothing here keeps state, so the values can be compared or
 * returned from any thread.
 */
package com.lorroza.ims;

/**
 * Paths under ssoDmn that SsoAppLibrary routes by, and the error messages it logs and returns.
 */
public final class SsoConstants {

	public static final String EASY_LOGIN_URL = "/esy/login";
	/**
	 * Each login path has a second form under a /v2 prefix; both are plain strings to compare
	 * against akUrl.
	 */
	public static final String EASY_LOGIN_ALT_URL = "/v2/esy/login";
	public static final String FIDO_LOGIN_URL = "/fido/login";
	public static final String FIDO_LOGIN_ALT_URL = "/v2/fido/login";
	public static final String EASY_LOGIN_MANAGE_URL = "/esy/manage";
	public static final String EASY_LOGIN_CHANGE_URL = "/esy/change";
	public static final String EASY_LOGIN_RELEASE_URL = "/esy/release";
	public static final String FIDO_MANAGE_URL = "/fido/manage";
	public static final String FIDO_RELEASE_URL = "/fido/release";

	/**
	 * The messages are fixed text with no placeholders, so callers add no values to them.
	 */
	public static final String ERR_AK_URL_EMPTY = "akUrl is empty.";
	public static final String ERR_AK_URL_UNKNOWN = "akUrl is unknown.";
	public static final String ERR_MANAGEMENT_AK_URL = "callEasyLoginManagement: akUrl is empty.";
	public static final String ERR_ESY_CTF_DC = "esyCtfDc is empty or unknown.";
	public static final String ERR_STT_DC = "sttDc is empty.";
	public static final String ERR_CALL_BACK = "callBack is empty.";

	/**
	 * The private constructor stops instances; only the static fields are meant to be used.
	 */
	private SsoConstants(){
	}
}
