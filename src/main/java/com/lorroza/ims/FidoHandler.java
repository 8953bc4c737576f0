package com.lorroza.ims;

import android.content.Context;
import android.os.CancellationSignal;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import sso.Authenticator;

/**
 * Biometric (FIDO) login: registering makes a key pair on the device's authenticator and hands the
 * public key to the sign-in server; login, certification and settlement-key issue ask the server for
 * a challenge, have the authenticator sign it behind the fingerprint prompt and send the signature.
 * ccoDlyMsg is the text of a progress dialog, which this plain handler does not show.
 */
final class FidoHandler {

	private static final String CHALLENGE_URL = "/fido/challenge";

	private static final String KEY_ID = "fidoKeyId";

	private final SsoApiClient apiClient;
	private volatile CancellationSignal prompt;

	FidoHandler(Context context, String ssoDmn, String ccoSiteNo, String acesTkn, String popRturUrl, String langCode, Boolean debugMode, Boolean natiYn){
		apiClient = new SsoApiClient(context, ssoDmn, ccoSiteNo, acesTkn, popRturUrl, langCode, debugMode);
	}

	void login(String akUrl, String esyCtfDc, CallBack callBack, String aftPcMd, String ccoDlyMsg, String lgoSepYn){
		callBack.sSoCallBack(signed(akUrl, "esyCtfDc", esyCtfDc, "aftPcMd", aftPcMd, "lgoSepYn", lgoSepYn));
	}

	void certify(String akUrl, String esyCtfDc, CallBack callBack, String ccoDlyMsg){
		callBack.sSoCallBack(signed(akUrl, "esyCtfDc", esyCtfDc));
	}

	void issueSttKey(String akUrl, String sttDc, CallBack callBack){
		callBack.sSoCallBack(signed(akUrl, "sttDc", sttDc));
	}

	/** Registers a new key of this device for the signed-in user. */
	void manage(String akUrl, String esyCtfDc, String ccoDlyMsg, String mngDc, Map<String, Object> akDta, CallBack callBack){
		String keyId = UUID.randomUUID().toString();
		String pubKey = Base64.getEncoder().encodeToString(Authenticator.createKey(keyId).getEncoded());
		Map<String, Object> response = apiClient.post(akUrl, akDta, "ssoTkn", apiClient.getSsoTkn(), "esyCtfDc", esyCtfDc, "mngDc", mngDc, "keyId", keyId, "pubKey", pubKey);
		if (SsoApiClient.isOk(response)) apiClient.pref(KEY_ID, keyId);
		else Authenticator.deleteKey(keyId);
		callBack.sSoCallBack(response);
	}

	void release(String akUrl, CallBack callBack){
		String keyId = apiClient.pref(KEY_ID);
		Map<String, Object> response = apiClient.post(akUrl, null, "ssoTkn", apiClient.getSsoTkn(), "keyId", keyId);
		if (SsoApiClient.isOk(response)) {
			Authenticator.deleteKey(keyId);
			apiClient.pref(KEY_ID, null);
		}
		callBack.sSoCallBack(response);
	}

	Map<String, Object> isRegistered(){
		return SsoApiClient.ok("rgYn", Authenticator.hasKey(apiClient.pref(KEY_ID)) ? "Y" : "N");
	}

	/** Cancels a fingerprint prompt that is waiting; its call answers with an error map. */
	void cancelDialog(){
		CancellationSignal waiting = prompt;
		if (waiting != null) waiting.cancel();
	}

	private Map<String, Object> signed(String akUrl, Object... fields){
		String keyId = apiClient.pref(KEY_ID);
		Map<String, Object> challenge = apiClient.post(CHALLENGE_URL, null, "keyId", keyId);
		if (!SsoApiClient.isOk(challenge)) return challenge;
		prompt = new CancellationSignal();
		byte[] signature = Authenticator.sign(keyId, Base64.getDecoder().decode(challenge.get("challenge").toString()), prompt);
		prompt = null;
		if (signature == null) return LogUtil.getResultMap("45", "001", "E", "Fingerprint not verified.");
		Map<String, Object> proof = new HashMap<String, Object>();
		proof.put("keyId", keyId);
		proof.put("signature", Base64.getEncoder().encodeToString(signature));
		return apiClient.post(akUrl, proof, fields);
	}
}
