package com.lorroza.ims;

import android.content.Context;

import java.util.Map;

/**
 * Easy login: a signed-in user registers this device, the sign-in server issues an easy-login key,
 * kept in the app's preferences, and later signs the user in with that key alone. ccoDlyMsg,
 * popYn and rturUrl belong to screens this plain handler does not show.
 */
final class EasyLoginHandler {

	private static final String ESY_KEY = "esyKey";

	private final SsoApiClient apiClient;

	EasyLoginHandler(Context context, String ssoDmn, String ccoSiteNo, String acesTkn, String popRturUrl, String langCode, Boolean debugMode, Boolean natiYn){
		apiClient = new SsoApiClient(context, ssoDmn, ccoSiteNo, acesTkn, popRturUrl, langCode, debugMode);
	}

	void login(String akUrl, String esyCtfDc, CallBack callBack, String aftPcMd, String ccoDlyMsg, String lgoSepYn){
		callBack.sSoCallBack(apiClient.post(akUrl, null, ESY_KEY, apiClient.pref(ESY_KEY), "esyCtfDc", esyCtfDc, "aftPcMd", aftPcMd, "lgoSepYn", lgoSepYn));
	}

	/** Registers this device for the signed-in user; a key held before is replaced. */
	void manage(String akUrl, String esyCtfDc, String ccoDlyMsg, String mngDc, Map<String, Object> akDta, boolean popYn, String rturUrl, CallBack callBack){
		callBack.sSoCallBack(keepKey(apiClient.post(akUrl, akDta, "ssoTkn", apiClient.getSsoTkn(), "esyCtfDc", esyCtfDc, "mngDc", mngDc)));
	}

	/** Has the server replace the key with a new one. */
	void change(String akUrl, CallBack callBack, boolean popYn, String rturUrl){
		callBack.sSoCallBack(keepKey(postKey(akUrl)));
	}

	void release(String akUrl, CallBack callBack, boolean popYn, String rturUrl){
		Map<String, Object> response = postKey(akUrl);
		if (SsoApiClient.isOk(response)) apiClient.pref(ESY_KEY, null);
		callBack.sSoCallBack(response);
	}

	Map<String, Object> isRegistered(){
		return SsoApiClient.ok("rgYn", apiClient.pref(ESY_KEY) != null ? "Y" : "N");
	}

	private Map<String, Object> postKey(String akUrl){
		return apiClient.post(akUrl, null, "ssoTkn", apiClient.getSsoTkn(), ESY_KEY, apiClient.pref(ESY_KEY));
	}

	private Map<String, Object> keepKey(Map<String, Object> response){
		if (response.get(ESY_KEY) != null) apiClient.pref(ESY_KEY, response.get(ESY_KEY).toString());
		return response;
	}
}
