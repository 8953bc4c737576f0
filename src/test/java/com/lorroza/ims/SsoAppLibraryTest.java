/*
 * Exercises SsoAppLibrary against a local SSO server that has one member, kim. It covers password
 * login, token-based API calls, logout, app-token login, screen launches, easy login, FIDO flows
 * and the error maps returned for bad input. The library keeps the SSO token between calls, so
 * most tests log in first and later calls rely on that stored token. The server and the library
 * are built anew before each test, and the server is stopped after it.
 */
package com.lorroza.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import sso.SsoServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SsoAppLibraryTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Map<String, Object>> answers = new ArrayList<Map<String, Object>>();
	/**
	 * Appends each callback answer in arrival order, so answers.get(0) is a test's first reply and
	 * last reads the newest.
	 */
	private final CallBack callBack = answers::add;
	private SsoServer server;
	private String ssoDmn;
	private SsoAppLibrary lib;

	@Before
	public void startServer() throws Exception {
		// The site and app codes here are the same ones the library is built with below. Only kim
		// with pw1 can sign in.
		server = new SsoServer("S01", "AT01");
		server.addUser("kim", "pw1");
		// Port 0 lets the server pick a free port. The returned port forms the domain that every
		// library call is sent to.
		ssoDmn = "http://127.0.0.1:" + server.start(0);
		lib = new SsoAppLibrary(app, ssoDmn, "S01", "AT01", "app://back");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Posts member id kim with the given password to /login. The reply map is returned directly
	 * rather than through callBack.
	 */
	private Map<String, Object> login(String pwd) {
		Map<String, Object> akDta = new HashMap<String, Object>();
		akDta.put("mbrId", "kim");
		akDta.put("pwd", pwd);
		return lib.callLogin("/login", akDta, "");
	}

	private Object last(String key) {
		return answers.get(answers.size() - 1).get(key);
	}

	@Test
	public void constructorSwitchesLocaleAndLogsOnlyInDebugMode() {
		// The library built in setup is not in debug mode, so nothing has been logged under its
		// tag yet. The seven-argument constructor with language ko and debug true both switches
		// the app's locale and logs the change.
		assertTrue(ShadowLog.getLogsForTag(SsoAppLibrary.TAG).isEmpty());
		new SsoAppLibrary(app, ssoDmn, "S01", "AT01", "", "ko", true);
		assertEquals("ko", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertTrue(ShadowLog.getLogsForTag(SsoAppLibrary.TAG).stream().anyMatch(l -> l.msg.equals("locale change :ko")));
	}

	@Test
	public void loginKeepsTokenForApiAndLogoutEndsIt() {
		// A wrong password answers E and stores no token. Only the successful login's token is
		// kept and sent with callApi, and logout clears it, so the same API call then fails.
		assertEquals("E", login("wrong").get("rspDc"));
		assertNull(lib.getSsoTkn());
		Map<String, Object> answer = login("pw1");
		assertEquals("S", answer.get("rspDc"));
		assertEquals(answer.get("ssoTkn"), lib.getSsoTkn());
		assertEquals("kim", lib.callApi("/api/mbr", null, "").get("mbrId"));
		assertEquals("S", lib.callLogout().get("rspDc"));
		assertNull(lib.getSsoTkn());
		assertEquals("E", lib.callApi("/api/mbr", null, "").get("rspDc"));
	}

	@Test
	public void ssoAndAppTokenLogins() {
		login("pw1");
		String first = lib.getSsoTkn();
		lib.setLpointAppTkn(first);
		assertEquals(first, lib.getLpointAppTknInf().get("lpointAppTkn"));
		// Logging in with the stored session issues a fresh token that replaces the first one.
		assertEquals("S", lib.callSsoLogin("/sso/login", null, "").get("rspDc"));
		assertNotEquals(first, lib.getSsoTkn());
		// App-token login uses the token set above. After removeLpointAppTkn there is no token and
		// the same login answers E.
		assertEquals("kim", lib.callLpointAppLogin("app://back").get("mbrId"));
		lib.removeLpointAppTkn();
		assertNull(lib.getLpointAppTknInf().get("lpointAppTkn"));
		assertEquals("E", lib.callLpointAppLogin("app://back").get("rspDc"));
	}

	@Test
	public void screenOpensWithSiteTokenAndScreenCodes() {
		login("pw1");
		lib.callScreen("/scrn/join", null, "");
		Uri uri = shadowOf(app).getNextStartedActivity().getData();
		// With the query cleared, the URI is just the domain plus the path. Screen code 1 and the
		// current token travel as query parameters.
		assertEquals(ssoDmn + "/scrn/join", uri.buildUpon().clearQuery().build().toString());
		assertEquals("1", uri.getQueryParameter("scrnDc"));
		assertEquals(lib.getSsoTkn(), uri.getQueryParameter("ssoTkn"));
		// The third argument comes back as scrnDc, and the return URL is the one the library was
		// built with.
		Map<?, ?> params = (Map<?, ?>) lib.getCallScreenParams("/scrn/join", null, "2", "1", "").get("params");
		assertEquals("2", params.get("scrnDc"));
		assertEquals("app://back", params.get("rturUrl"));
	}

	/** Registers while signed in, signs out, then signs in through callEasyLogin. */
	private void registerAndSignIn(String manageUrl, String loginUrl, String esyCtfDc) {
		// Registration needs a signed-in session. After logout only the easy-login call can supply
		// the token, which must equal the one in its answer.
		login("pw1");
		lib.callEasyLoginManagement(manageUrl, esyCtfDc, callBack);
		assertEquals("Y", lib.isEasyLoginRegistered(esyCtfDc).get("rgYn"));
		lib.callLogout();
		lib.callEasyLogin(loginUrl, esyCtfDc, callBack, "", "");
		assertNotNull(lib.getSsoTkn());
		assertEquals(last("ssoTkn"), lib.getSsoTkn());
	}

	private void release(String releaseUrl, String esyCtfDc) {
		lib.callEasyLoginManagement(releaseUrl, esyCtfDc, callBack);
		assertEquals("S", last("rspDc"));
		assertEquals("N", lib.isEasyLoginRegistered(esyCtfDc).get("rgYn"));
	}

	@Test
	public void easyLoginRegisterLoginChangeRelease() {
		// Easy login uses code 0: register, sign in, change the key and release. After that, a
		// login through the other URL is refused.
		registerAndSignIn(SsoConstants.EASY_LOGIN_MANAGE_URL, SsoConstants.EASY_LOGIN_URL, "0");
		lib.callEasyLoginManagement(SsoConstants.EASY_LOGIN_CHANGE_URL, "0", callBack);
		assertNotNull(last("esyKey"));
		release(SsoConstants.EASY_LOGIN_RELEASE_URL, "0");
		lib.callEasyLogin(SsoConstants.EASY_LOGIN_ALT_URL, "0", callBack, "", "");
		assertEquals("E", last("rspDc"));
	}

	@Test
	public void fidoRegisterLoginCertifyIssueRelease() {
		// FIDO uses code 1. Certification answers with the member, a state key issue answers with
		// a key, and after release certification answers E.
		registerAndSignIn(SsoConstants.FIDO_MANAGE_URL, SsoConstants.FIDO_LOGIN_URL, "1");
		lib.callFidoCtf("/fido/certify", "1", "", callBack);
		assertEquals("kim", last("mbrId"));
		lib.callFidoCtfSttKeyIsu("/fido/sttkey", "1", "01", "", callBack);
		assertNotNull(last("sttKey"));
		release(SsoConstants.FIDO_RELEASE_URL, "1");
		lib.callFidoCtf("/fido/certify", "1", "", callBack);
		assertEquals("E", last("rspDc"));
	}

	@Test
	public void emptyFieldsAndUnknownEsyCtfDcGiveErrorMaps() {
		lib.callEasyLogin("", "0", callBack, "", "");
		// An empty URL gives the 44/002 error map with the empty-URL message, and it is this
		// test's first answer.
		assertEquals(LogUtil.getResultMap("44", "002", "E", SsoConstants.ERR_AK_URL_EMPTY), answers.get(0));
		lib.callFidoCtf("/fido/certify", "", "", callBack);
		assertEquals(SsoConstants.ERR_ESY_CTF_DC, last("rspMsg"));
		lib.callFidoCtfSttKeyIsu("/fido/sttkey", "1", "", "", callBack);
		assertEquals(SsoConstants.ERR_STT_DC, last("rspMsg"));
		// An unknown code such as 9 gets its error map returned at once from
		// isEasyLoginRegistered, not through a callback.
		assertEquals(LogUtil.getResultMap("44", "002", "E", SsoConstants.ERR_ESY_CTF_DC), lib.isEasyLoginRegistered("9"));
		// no server address: the failure comes back as the "99" map
		SsoAppLibrary bare = new SsoAppLibrary(app);
		assertEquals("99", bare.callLogin("/login", new HashMap<String, Object>(), "").get("rspCd"));
		bare.callEasyLogin(SsoConstants.EASY_LOGIN_URL, "0", callBack, "", "");
		assertEquals("99", last("rspCd"));
		// Without a server nothing is registered, so the check reads N.
		assertEquals("N", bare.isEasyLoginRegistered("0").get("rgYn"));
	}
}
