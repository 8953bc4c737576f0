package com.lorroza.ims;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts JSON to the sign-in server at ssoDmn + akUrl, with the site number and access token the
 * library was built with, and returns the server's JSON answer as a map. An answer carrying ssoTkn
 * is a good login: the token is kept in the app's preferences, where getSsoTkn reads it. ccoDlyMsg
 * is the text of a progress dialog, which this client does not show.
 */
final class SsoApiClient {

	private static final String LOGOUT_URL = "/logout";
	private static final String APP_LOGIN_URL = "/app/login";

	private static final OkHttpClient HTTP = new OkHttpClient();
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private static final Gson GSON = new Gson();
	private static final Type MAP = new TypeToken<Map<String, Object>>(){}.getType();

	private final Context context;
	private final String ssoDmn;
	private final String ccoSiteNo;
	private final String acesTkn;
	private final String popRturUrl;
	private final String langCode;

	SsoApiClient(Context context, Boolean natiYn){
		this(context, null, null, null, null, null, false);
	}

	SsoApiClient(Context context, String ssoDmn, String ccoSiteNo, String acesTkn, String popRturUrl, String langCode, Boolean debugMode){
		this.context = context;
		this.ssoDmn = ssoDmn;
		this.ccoSiteNo = ccoSiteNo;
		this.acesTkn = acesTkn;
		this.popRturUrl = popRturUrl;
		this.langCode = langCode;
	}

	Map<String, Object> login(String akUrl, Map<String, Object> akDta, String aftPcMd, String ccoDlyMsg, String lgoSepYn){
		return post(akUrl, akDta, "aftPcMd", aftPcMd, "lgoSepYn", lgoSepYn);
	}

	/** Signs in to this site with the kept token of an existing sign-on. */
	Map<String, Object> ssoLogin(String akUrl, Map<String, Object> akDta, String aftPcMd, String ccoDlyMsg, String lgoSepYn){
		return post(akUrl, akDta, "aftPcMd", aftPcMd, "lgoSepYn", lgoSepYn, "ssoTkn", getSsoTkn());
	}

	Map<String, Object> ciLogin(String akUrl, Map<String, Object> akDta, String aftPcMd, String ccoDlyMsg, String lgoSepYn){
		return login(akUrl, akDta, aftPcMd, ccoDlyMsg, lgoSepYn);
	}

	/** Signs in with the token set by setLpointAppTkn. */
	Map<String, Object> lpointAppLogin(String rturUrl){
		return post(APP_LOGIN_URL, null, "lpointAppTkn", pref("lpointAppTkn"), "rturUrl", rturUrl);
	}

	/** Ends the token on the server and drops it here, whatever the server answers. */
	Map<String, Object> logout(){
		Map<String, Object> response = post(LOGOUT_URL, null, "ssoTkn", getSsoTkn());
		pref("ssoTkn", null);
		return response;
	}

	String getSsoTkn(){
		return pref("ssoTkn");
	}

	Map<String, Object> callApi(String akUrl, Map<String, Object> akDta, String ccoDlyMsg){
		return post(akUrl, akDta, "ssoTkn", getSsoTkn());
	}

	/** Opens the server's screen at akUrl in the browser, with the default screen parameters as query. */
	Map<String, Object> callScreen(String akUrl, Map<String, Object> akDta, String ccoDlyMsg){
		Map<String, Object> params = screenParams(akDta, "1", "0");
		Uri.Builder uri = Uri.parse(ssoDmn + akUrl).buildUpon();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			if (param.getValue() != null) uri.appendQueryParameter(param.getKey(), param.getValue().toString());
		}
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri.build()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return screenAnswer(akUrl, params);
	}

	/** The url and parameters a caller posts to open the server's screen in its own web view. */
	Map<String, Object> getCallScreenParams(String akUrl, Map<String, Object> akDta, String scrnDc, String scrnSttDc, String ccoDlyMsg){
		return screenAnswer(akUrl, screenParams(akDta, scrnDc, scrnSttDc));
	}

	Map<String, Object> getLpointAppTknInf(){
		return ok("lpointAppTkn", pref("lpointAppTkn"));
	}

	Map<String, Object> setLpointAppTkn(String lpointAppTkn){
		pref("lpointAppTkn", lpointAppTkn);
		return ok("lpointAppTkn", lpointAppTkn);
	}

	void removeLpointAppTkn(){
		pref("lpointAppTkn", null);
	}

	/** Sends akDta with the site, access token and the name/value pairs in fields; keeps a token the answer gives. */
	Map<String, Object> post(String akUrl, Map<String, Object> akDta, Object... fields){
		try (Response response = HTTP.newCall(new Request.Builder().url(ssoDmn + akUrl)
				.post(RequestBody.create(JSON, GSON.toJson(body(akDta, fields)))).build()).execute()) {
			Map<String, Object> answer = GSON.fromJson(response.body().string(), MAP);
			if (answer.get("ssoTkn") != null) pref("ssoTkn", answer.get("ssoTkn").toString());
			return answer;
		} catch (IOException | RuntimeException e) {
			return LogUtil.getResultMap("99", "999", "E", String.valueOf(e));
		}
	}

	String pref(String key){
		return prefs().getString(key, null);
	}

	/** A null value removes the key. */
	void pref(String key, String value){
		prefs().edit().putString(key, value).apply();
	}

	static boolean isOk(Map<String, Object> answer){
		return "S".equals(answer.get("rspDc"));
	}

	static Map<String, Object> ok(String key, Object value){
		Map<String, Object> result = LogUtil.getResultMap("00", "000", "S", "OK");
		result.put(key, value);
		return result;
	}

	private SharedPreferences prefs(){
		return context.getSharedPreferences("sso", Context.MODE_PRIVATE);
	}

	private Map<String, Object> body(Map<String, Object> akDta, Object... fields){
		Map<String, Object> body = akDta == null ? new HashMap<String, Object>() : new HashMap<String, Object>(akDta);
		body.put("ccoSiteNo", ccoSiteNo);
		body.put("acesTkn", acesTkn);
		for (int i = 0; i + 1 < fields.length; i += 2) body.put((String) fields[i], fields[i + 1]);
		return body;
	}

	private Map<String, Object> screenParams(Map<String, Object> akDta, String scrnDc, String scrnSttDc){
		return body(akDta, "scrnDc", scrnDc, "scrnSttDc", scrnSttDc, "ssoTkn", getSsoTkn(), "rturUrl", popRturUrl, "langCode", langCode);
	}

	private Map<String, Object> screenAnswer(String akUrl, Map<String, Object> params){
		Map<String, Object> result = ok("url", ssoDmn + akUrl);
		result.put("params", params);
		return result;
	}
}
