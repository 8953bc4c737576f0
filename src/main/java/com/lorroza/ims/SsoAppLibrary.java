/*
 * Gives an Android app one entry point for sign-in. The constructors build an SsoApiClient, an
 * EasyLoginHandler and a FidoHandler from one Context and one set of settings, and every later
 * call goes to one of these three. Client calls (password, SSO, CI and app logins, logout, token
 * and screen calls) log their input, forward to the API client, log the reply and return it.
 * Easy-login, management and FIDO calls check their input, pick a handler by exact URL or type
 * code, and report through CallBack.sSoCallBack. Input errors come back as LogUtil.getResultMap
 * maps with codes "44", "002", "E".
 */
package com.lorroza.ims;

import android.content.Context;

import java.util.Map;

public class SsoAppLibrary{

	/**
	 * Tag passed to every LogUtil.log call in this class.
	 */
	public static final String TAG = "SsoAppLibrary";

	/**
	 * Each constructor sets all three, and every public call delegates to one of them.
	 */
	private SsoApiClient apiClient;
	private EasyLoginHandler easyLoginHandler;
	private FidoHandler fidoHandler;
	/**
	 * Starts as false, and only the full eight-argument constructor changes it. Every log call
	 * passes it to LogUtil.log.
	 */
	private Boolean debugMode = false;

	/**
	 * Delegates with natiYn false, so no domain, site, token or language is set.
	 */
	public SsoAppLibrary(Context ccoSrnInf){
		this(ccoSrnInf, false);
	}

	public SsoAppLibrary(Context ccoSrnInf, String ssoDmn, String ccoSiteNo, String acesTkn, String popRturUrl){
		// Fills langCode with an empty string.
		this(ccoSrnInf, ssoDmn, ccoSiteNo, acesTkn, popRturUrl, "");
	}

	public SsoAppLibrary(Context ccoSrnInf, String ssoDmn, String ccoSiteNo, String acesTkn, String popRturUrl, String langCode){
		this(ccoSrnInf, ssoDmn, ccoSiteNo, acesTkn, popRturUrl, langCode, false);
	}

	public SsoAppLibrary(Context ccoSrnInf, String ssoDmn, String ccoSiteNo, String acesTkn, String popRturUrl, String langCode, Boolean debugMode){
		// Fills natiYn with true, then ends in the full constructor.
		this(ccoSrnInf, ssoDmn, ccoSiteNo, acesTkn, popRturUrl, langCode, debugMode, true);
	}

	/**
	 * The handlers get no sign-in server here, so their calls to it answer with the "99" map.
	 */
	public SsoAppLibrary(Context ccoSrnInf, Boolean natiYn){
		// Unlike the full constructor, this path writes no log and leaves the context's locale
		// unchanged.
		apiClient = new SsoApiClient(ccoSrnInf, natiYn);
		// debugMode is still its false default here, because this constructor never assigns it.
		easyLoginHandler = new EasyLoginHandler(ccoSrnInf, null, null, null, null, null, debugMode, natiYn);
		fidoHandler = new FidoHandler(ccoSrnInf, null, null, null, null, null, natiYn, null);
	}

	public SsoAppLibrary(Context ccoSrnInf, String ssoDmn, String ccoSiteNo, String acesTkn, String popRturUrl, String langCode, Boolean debugMode, Boolean natiYn) {
		this.debugMode = debugMode;
		LogUtil.log(debugMode, "d", TAG, "SsoAppLibrary [ ccoSrnInf:" + LogUtil.nvl(ccoSrnInf, null) + " | ssoDmn:" + LogUtil.nvl(ssoDmn, null) + " | ccoSiteNo:" + LogUtil.nvl(ccoSiteNo, null) + " | acesTkn:" + LogUtil.nvl(acesTkn, null) + " | popRturUrl:" + LogUtil.nvl(popRturUrl, null) + " | langCode:" + LogUtil.nvl(langCode, null) + " | debugMode:" + LogUtil.nvl(debugMode, null) + " | natiYn:" + LogUtil.nvl(natiYn, null) + " ]");
		apiClient = new SsoApiClient(ccoSrnInf, ssoDmn, ccoSiteNo, acesTkn, popRturUrl, langCode, debugMode);
		easyLoginHandler = new EasyLoginHandler(ccoSrnInf, ssoDmn, ccoSiteNo, acesTkn, popRturUrl, langCode, debugMode, natiYn);
		fidoHandler = new FidoHandler(ccoSrnInf, ssoDmn, ccoSiteNo, acesTkn, popRturUrl, langCode, debugMode, natiYn);

		// The locale is logged before and after LogUtil.setLocale so the switch to langCode shows
		// in debug output. A null langCode is passed on as an empty string.
		LogUtil.log(debugMode, "d", TAG, "locale :" + ccoSrnInf.getResources().getConfiguration().locale);
		LogUtil.setLocale(ccoSrnInf, LogUtil.nvl(langCode,""));
		LogUtil.log(debugMode, "d", TAG, "locale change :" + ccoSrnInf.getResources().getConfiguration().locale);
	}

	public Map<String, Object> callLogin(String akUrl, Map<String, Object> akDta, String aftPcMd){
		// Fills ccoDlyMsg with an empty string.
		return callLogin(akUrl, akDta, aftPcMd, "");
	}

	public Map<String, Object> callLogin(String akUrl, Map<String, Object> akDta, String aftPcMd, String ccoDlyMsg){
		// Fills lgoSepYn with "N".
		return callLogin(akUrl, akDta, aftPcMd, ccoDlyMsg, "N");
	}

	public Map<String, Object> callLogin(String akUrl, Map<String, Object> akDta, String aftPcMd, String ccoDlyMsg, String lgoSepYn){

		LogUtil.log(debugMode, "d", TAG, "callLogin [akUrl:" + akUrl + "|akDta:" + akDta + "|aftPcMd:" + aftPcMd + "|ccoDlyMsg:" + ccoDlyMsg + "|lgoSepYn:" + lgoSepYn + "]");
		// A null lgoSepYn also becomes "N" here. The next line calls toString on the reply, so a
		// null reply from the client would throw there.
		Map<String, Object> response = apiClient.login(akUrl, akDta, aftPcMd, ccoDlyMsg, LogUtil.nvl(lgoSepYn, "N"));
		LogUtil.log(debugMode, "d", TAG, "callLogin [response Data:" + response.toString() + "]");

		return response;
	}


	public Map<String, Object> callSsoLogin(String akUrl, Map<String, Object> akDta, String aftPcMd){
		// Same default chain as callLogin, but the request ends in the client's ssoLogin.
		return callSsoLogin(akUrl, akDta, aftPcMd, "");
	}

	public Map<String, Object> callSsoLogin(String akUrl, Map<String, Object> akDta, String aftPcMd, String ccoDlyMsg){
		return callSsoLogin(akUrl, akDta, aftPcMd, ccoDlyMsg, "N");
	}

	public Map<String, Object> callSsoLogin(String akUrl, Map<String, Object> akDta, String aftPcMd, String ccoDlyMsg, String lgoSepYn){

		LogUtil.log(debugMode, "d", TAG, "callSsoLogin [akUrl:" + akUrl + "|akDta:" + akDta + "|aftPcMd:" + aftPcMd + "|ccoDlyMsg:" + ccoDlyMsg + "|lgoSepYn:" + lgoSepYn + "]");
		Map<String, Object> response = apiClient.ssoLogin(akUrl, akDta, aftPcMd, ccoDlyMsg, LogUtil.nvl(lgoSepYn, "N"));
		LogUtil.log(debugMode, "d", TAG, "callSsoLogin [response Data:" + response.toString() + "]");

		return response;
	}

	/**
	 * Forwards rturUrl unchanged; there are no defaults or checks on this path.
	 */
	public Map<String, Object> callLpointAppLogin(String rturUrl){

		LogUtil.log(debugMode, "d", TAG, "callLpointAppLogin [rturUrl:" + rturUrl + "]");
		Map<String, Object> response = apiClient.lpointAppLogin(rturUrl);
		LogUtil.log(debugMode, "d", TAG, "callLpointAppLogin [response Data:" + response.toString() + "]");

		return response;
	}

	public void callEasyLogin(String akUrl, String esyCtfDc, CallBack callBack, String aftPcMd, String ccoDlyMsg) {
		// Fills lgoSepYn with "N".
		callEasyLogin(akUrl, esyCtfDc, callBack, aftPcMd, ccoDlyMsg, "N");
	}

	public void callEasyLogin(String akUrl, String esyCtfDc, CallBack callBack, String aftPcMd, String ccoDlyMsg, String lgoSepYn) {
		LogUtil.log(debugMode, "d", TAG, "callEasyLogin [akUrl:" + akUrl + "|esyCtfDc:" + esyCtfDc + "|callBack:" + callBack + "|aftPcMd:" + aftPcMd + "|ccoDlyMsg:" + ccoDlyMsg + "|lgoSepYn:" + lgoSepYn + "]");

		if(LogUtil.isEmpty(akUrl)){
			LogUtil.log(debugMode, "e", TAG, SsoConstants.ERR_AK_URL_EMPTY);
			// callBack is used here without a null check, so callers must always supply one.
			callBack.sSoCallBack(LogUtil.getResultMap("44", "002", "E", SsoConstants.ERR_AK_URL_EMPTY));
			return;
		}

		// Routing is by exact URL match. Any other akUrl is answered with an error map.
		if (akUrl.equals(SsoConstants.EASY_LOGIN_URL) || akUrl.equals(SsoConstants.EASY_LOGIN_ALT_URL)) {
			easyLoginHandler.login(akUrl, esyCtfDc, callBack, aftPcMd, ccoDlyMsg, LogUtil.nvl(lgoSepYn, "N"));
		} else if (akUrl.equals(SsoConstants.FIDO_LOGIN_URL) || akUrl.equals(SsoConstants.FIDO_LOGIN_ALT_URL)) {
			fidoHandler.login(akUrl, esyCtfDc, callBack, aftPcMd, ccoDlyMsg, LogUtil.nvl(lgoSepYn, "N"));
		} else {
			callBack.sSoCallBack(LogUtil.getResultMap("44", "002", "E", SsoConstants.ERR_AK_URL_UNKNOWN));
		}
	}

	public void callEasyLoginManagement(String akUrl, String esyCtfDc, CallBack callBack){
		LogUtil.log(debugMode, "d", TAG, "callEasyLoginManagement [akUrl:" + akUrl + "|esyCtfDc:" + esyCtfDc + "|callBack:" + callBack + "]");

		if (LogUtil.isEmpty(akUrl)) {
			// The log line uses the management-specific message, while the callback gets the
			// generic empty-URL message.
			LogUtil.log(debugMode, "e", TAG, SsoConstants.ERR_MANAGEMENT_AK_URL);
			callBack.sSoCallBack(LogUtil.getResultMap("44", "002", "E", SsoConstants.ERR_AK_URL_EMPTY));
			return;
		}

		// Management entry points are chosen by exact URL, with fixed arguments. An unmatched URL
		// gets an error map.
		if (akUrl.equals(SsoConstants.EASY_LOGIN_MANAGE_URL)) easyLoginHandler.manage(akUrl, "", "", "1", null, false, "", callBack);
		else if (akUrl.equals(SsoConstants.EASY_LOGIN_CHANGE_URL)) easyLoginHandler.change(akUrl, callBack, false, "");
		else if (akUrl.equals(SsoConstants.EASY_LOGIN_RELEASE_URL)) easyLoginHandler.release(akUrl, callBack, false, "");
		else if (akUrl.equals(SsoConstants.FIDO_MANAGE_URL)) fidoHandler.manage(akUrl, "", "", "1", null, callBack);
		else if (akUrl.equals(SsoConstants.FIDO_RELEASE_URL)) fidoHandler.release(akUrl, callBack);
		else callBack.sSoCallBack(LogUtil.getResultMap("44", "002", "E", SsoConstants.ERR_AK_URL_UNKNOWN));
	}

	public Map<String, Object> isEasyLoginRegistered(String esyCtfDc){

		LogUtil.log(debugMode, "d", TAG, "isEasyLoginRegistered [esyCtfDc:" + esyCtfDc + "]");
		Map<String, Object> response;
		// "0" selects the easy-login handler and "1" the FIDO handler. Any other value, null
		// included, gets an error map, because equals is called on the literal.
		if("0".equals(esyCtfDc)){
			response = easyLoginHandler.isRegistered();
		} else if("1".equals(esyCtfDc)){
			response = fidoHandler.isRegistered();
		} else {
			response = LogUtil.getResultMap("44", "002", "E", SsoConstants.ERR_ESY_CTF_DC);
		}

		LogUtil.log(debugMode, "d", TAG, "isEasyLoginRegistered [response Data:" + response + "]");

		return response;
	}

	/**
	 * Forwards to the capitalised callCILogin with lgoSepYn "N".
	 */
	public Map<String, Object> callCiLogin(String akUrl, Map<String, Object> akDta, String aftPcMd, String ccoDlyMsg){
		return callCILogin(akUrl, akDta, aftPcMd, ccoDlyMsg, "N");
	}
	public Map<String, Object> callCILogin(String akUrl, Map<String, Object> akDta, String aftPcMd, String ccoDlyMsg, String lgoSepYn){

		LogUtil.log(debugMode, "d", TAG, "callCiLogin [akUrl:" + akUrl + "|akDta:" + akDta + "|aftPcMd:" + aftPcMd + "|ccoDlyMsg:" + ccoDlyMsg + "|lgoSepYn:" + lgoSepYn + "]");
		// A null lgoSepYn becomes "N" before it reaches the client.
		Map<String, Object> response = apiClient.ciLogin(akUrl, akDta, aftPcMd, ccoDlyMsg, LogUtil.nvl(lgoSepYn, "N"));
		LogUtil.log(debugMode, "d", TAG, "callCiLogin [response Data:" + response.toString() + "]");

		return response;
	}

	public void cancelFingerprintDlg(){

		// Both log lines print the same text, so debug output shows it once before and once after
		// the dialog is cancelled.
		LogUtil.log(debugMode, "d", TAG, "cancelFingerprint");
		fidoHandler.cancelDialog();
		LogUtil.log(debugMode, "d", TAG, "cancelFingerprint");
	}

	public Map<String, Object> callLogout(){

		LogUtil.log(debugMode, "d", TAG, "callLogout");
		Map<String, Object> response = apiClient.logout();
		LogUtil.log(debugMode, "d", TAG, "callLogout [response Data:" + response.toString() + "]");

		return response;
	}

	public String getSsoTkn(){

		LogUtil.log(debugMode, "d", TAG, "getSsoTkn");
		// The token is returned as the client gives it and is also written to the debug log.
		String ssoTkn = apiClient.getSsoTkn();
		LogUtil.log(debugMode, "d", TAG, "getSsoTkn [ssoTkn:" + ssoTkn + "]");
		return ssoTkn;
	}

	public Map<String, Object> callApi(String akUrl, Map<String, Object> akDta, String ccoDlyMsg){

		LogUtil.log(debugMode, "d", TAG, "callApi [akUrl:" + akUrl + "|akDta:" + akDta + "|ccoDlyMsg:" + ccoDlyMsg + "]");
		// Passes all three arguments through unchanged; a null reply would throw in the toString
		// on the next line.
		Map<String, Object> response = apiClient.callApi(akUrl, akDta, ccoDlyMsg);
		LogUtil.log(debugMode, "d", TAG, "callApi [response Data:" + response.toString() + "]");
		return response;
	}

	public Map<String, Object> callScreen(String akUrl, Map<String, Object> akDta, String ccoDlyMsg){

		LogUtil.log(debugMode, "d", TAG, "callScreen [akUrl:" + akUrl + "|akDta:" + akDta + "|ccoDlyMsg:" + ccoDlyMsg + "]");
		Map<String, Object> response = apiClient.callScreen(akUrl, akDta, ccoDlyMsg);
		LogUtil.log(debugMode, "d", TAG, "callScreen [response Data:" + response.toString() + "]");
		return response;
	}

	public Map<String, Object> getCallScreenParams(String akUrl, Map<String, Object> akDta, String ccoDlyMsg){
		// Fills scrnDc with "1" and scrnSttDc with "0".
		return getCallScreenParams(akUrl, akDta, "1", "0", ccoDlyMsg);
	}

	public Map<String, Object> getCallScreenParams(String akUrl, Map<String, Object> akDta, String scrnDc, String scrnSttDc, String ccoDlyMsg){
		// This log line omits scrnDc and scrnSttDc, though both are forwarded to the client.
		LogUtil.log(debugMode, "d", TAG, "getCallScreenParams [akUrl:" + akUrl + "|akDta:" + akDta + "|ccoDlyMsg:" + ccoDlyMsg + "]");
		Map<String, Object> response = apiClient.getCallScreenParams(akUrl, akDta, scrnDc, scrnSttDc, ccoDlyMsg);
		LogUtil.log(debugMode, "d", TAG, "getCallScreenParams [response Data:" + response.toString() + "]");

		return response;
	}

	public Map<String, Object> getLpointAppTknInf(){

		LogUtil.log(debugMode, "d", TAG, "getLpointAppTknInf");
		Map<String, Object> response = apiClient.getLpointAppTknInf();
		LogUtil.log(debugMode, "d", TAG, "getLpointAppTknInf [response Data:" + response.toString() + "]");

		return response;
	}

	public Map<String, Object> setLpointAppTkn(String lpointAppTkn){

		LogUtil.log(debugMode, "d", TAG, "setLpointAppTkn [lpointAppTkn:" + lpointAppTkn + "]");
		// Hands the token to the client and returns the client's result map.
		Map<String, Object> response = apiClient.setLpointAppTkn(lpointAppTkn);
		LogUtil.log(debugMode, "d", TAG, "setLpointAppTkn [response data:" + response.toString() + "]");

		return response;
	}

	public void removeLpointAppTkn(){

		LogUtil.log(debugMode, "d", TAG, "removeLpointAppTkn");
		// Nothing is returned, so the caller learns nothing from the client about the removal.
		apiClient.removeLpointAppTkn();
		LogUtil.log(debugMode, "d", TAG, "removeLpointAppTkn");
	}

	public void callFidoCtf(String akUrl, String esyCtfDc, String ccoDlyMsg, CallBack callBack) {

		LogUtil.log(debugMode, "i", TAG, "callFidoCtf [akUrl:" + akUrl + "|esyCtfDc:" + esyCtfDc + "|callBack:" + callBack + "|ccoDlyMsg:" + ccoDlyMsg + "]");

		// The checks run in order and stop at the first failure. The URL and type checks call
		// callBack directly, so an empty URL with a null callBack throws before the callBack check
		// is reached.
		if(LogUtil.isEmpty(akUrl)){
			LogUtil.log(debugMode, "e", TAG, SsoConstants.ERR_AK_URL_EMPTY);
			callBack.sSoCallBack(LogUtil.getResultMap("44", "002", "E", SsoConstants.ERR_AK_URL_EMPTY));
			return;
		}else if(LogUtil.isEmpty(esyCtfDc)){
			LogUtil.log(debugMode, "e", TAG, SsoConstants.ERR_ESY_CTF_DC);
			callBack.sSoCallBack(LogUtil.getResultMap("44", "002", "E", SsoConstants.ERR_ESY_CTF_DC));
			return;
		}else if(LogUtil.isEmpty(callBack)){
			LogUtil.log(debugMode, "e", TAG, SsoConstants.ERR_CALL_BACK);
			// The null guard lets this error reach the caller only when a callback object exists;
			// otherwise only the log line records it.
			if (callBack != null) {
				callBack.sSoCallBack(LogUtil.getResultMap("44", "002", "E", SsoConstants.ERR_CALL_BACK));
			}
			return;
		}

		// Runs only once the URL, type code and callback checks have all passed.
		fidoHandler.certify(akUrl, esyCtfDc, callBack, ccoDlyMsg);
	}

	public void callFidoCtfSttKeyIsu(String akUrl, String esyCtfDc, String sttDc, String ccoDlyMsg, CallBack callBack) {

		LogUtil.log(debugMode, "i", TAG, "callFidoCtfSttKeyIsu [akUrl:" + akUrl + "|esyCtfDc:" + esyCtfDc + "|sttDc:" + sttDc + "|callBack:" + callBack + "|ccoDlyMsg:" + ccoDlyMsg + "]");

		// Same check order as callFidoCtf, with an sttDc check placed before the callback check.
		if(LogUtil.isEmpty(akUrl)){
			LogUtil.log(debugMode, "e", TAG, SsoConstants.ERR_AK_URL_EMPTY);
			callBack.sSoCallBack(LogUtil.getResultMap("44", "002", "E", SsoConstants.ERR_AK_URL_EMPTY));
			return;
		}else if(LogUtil.isEmpty(esyCtfDc)){
			LogUtil.log(debugMode, "e", TAG, SsoConstants.ERR_ESY_CTF_DC);
			callBack.sSoCallBack(LogUtil.getResultMap("44", "002", "E", SsoConstants.ERR_ESY_CTF_DC));
			return;
		}else if(LogUtil.isEmpty(sttDc)) {
			LogUtil.log(debugMode, "e", TAG, SsoConstants.ERR_STT_DC);
			callBack.sSoCallBack(LogUtil.getResultMap("44", "002", "E", SsoConstants.ERR_STT_DC));
			return;
		}else if(LogUtil.isEmpty(callBack)){
			LogUtil.log(debugMode, "e", TAG, SsoConstants.ERR_CALL_BACK);
			if (callBack != null) {
				callBack.sSoCallBack(LogUtil.getResultMap("44", "002", "E", SsoConstants.ERR_CALL_BACK));
			}
			return;
		}

		// Runs only once all four checks have passed, asking the FIDO handler to issue the key for
		// sttDc.
		fidoHandler.issueSttKey(akUrl, sttDc, callBack);
	}
}
