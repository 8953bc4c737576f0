// Stand-in for the sign-in (SSO) service that com.lorroza.ims.SsoAppLibrary talks to: a local HTTP
// server on the loopback address. It takes JSON posts from one site (site number and access token),
// signs in the users whose id and password it holds, issues and ends sign-in tokens, and keeps
// easy-login keys and biometric public keys; each answer is a JSON map with rspCd, rspDtlCd,
// rspDc ("S" or "E") and rspMsg. Start: java -cp CLASSES:GSON_JAR sso.SsoServer PORT SITE_NO ACCESS_TOKEN USER_ID PASSWORD
package sso;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SsoServer {

	private static final Gson GSON = new Gson();
	private static final Type MAP = new TypeToken<Map<String, Object>>(){}.getType();

	private final String siteNo;
	private final String acesTkn;
	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> esyKeys = new ConcurrentHashMap<String, String>();
	private final Map<String, String> keyOwners = new ConcurrentHashMap<String, String>();
	private final Map<String, PublicKey> publicKeys = new ConcurrentHashMap<String, PublicKey>();
	private final Map<String, byte[]> challenges = new ConcurrentHashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;

	public SsoServer(String siteNo, String acesTkn){
		this.siteNo = siteNo;
		this.acesTkn = acesTkn;
	}

	public static void main(String[] args) throws IOException {
		SsoServer server = new SsoServer(args[1], args[2]);
		server.addUser(args[3], args[4]);
		System.out.println("sign-in stand-in at http://127.0.0.1:" + server.start(Integer.parseInt(args[0])));
	}

	public void addUser(String mbrId, String pwd){
		passwords.put(mbrId, pwd);
	}

	/** Listens on 127.0.0.1 at port (0 picks a free one) and returns the port. */
	public int start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
		return http.getAddress().getPort();
	}

	public void stop(){
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, Object> in = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), MAP);
		byte[] out = GSON.toJson(answer(exchange.getRequestURI().getPath(), in == null ? new HashMap<String, Object>() : in)).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private Map<String, Object> answer(String path, Map<String, Object> in){
		if (!siteNo.equals(in.get("ccoSiteNo")) || !acesTkn.equals(in.get("acesTkn"))) return error("10", "Unknown site or access token.");
		String user = find(tokens, in.get("ssoTkn"));
		switch (path) {
			case "/login":
				String mbrId = (String) in.get("mbrId");
				if (mbrId == null || passwords.get(mbrId) == null || !passwords.get(mbrId).equals(in.get("pwd"))) return error("20", "Wrong id or password.");
				return signIn(mbrId);
			case "/sso/login":
				return user == null ? notSignedIn() : signIn(user);
			case "/app/login":
				user = find(tokens, in.get("lpointAppTkn"));
				return user == null ? notSignedIn() : signIn(user);
			case "/logout":
				tokens.remove(String.valueOf(in.get("ssoTkn")));
				return ok("mbrId", user);
			case "/api/mbr":
				return user == null ? notSignedIn() : ok("mbrId", user);
			case "/esy/manage":
				if (user == null) return notSignedIn();
				esyKeys.values().remove(user);
				return newEsyKey(user);
			case "/esy/change":
			case "/esy/release":
				if (user == null || !user.equals(esyKeys.get(String.valueOf(in.get("esyKey"))))) return error("40", "Easy login not registered.");
				esyKeys.remove(String.valueOf(in.get("esyKey")));
				return path.equals("/esy/change") ? newEsyKey(user) : ok("mbrId", user);
			case "/esy/login":
			case "/v2/esy/login":
				user = find(esyKeys, in.get("esyKey"));
				return user == null ? error("40", "Easy login not registered.") : signIn(user);
			case "/fido/manage":
				if (user == null) return notSignedIn();
				publicKeys.put((String) in.get("keyId"), publicKey((String) in.get("pubKey")));
				keyOwners.put((String) in.get("keyId"), user);
				return ok("mbrId", user);
			case "/fido/release":
				if (user == null || !user.equals(keyOwners.get(String.valueOf(in.get("keyId"))))) return error("50", "Biometric login not registered.");
				keyOwners.remove(String.valueOf(in.get("keyId")));
				publicKeys.remove(String.valueOf(in.get("keyId")));
				return ok("mbrId", user);
			case "/fido/challenge":
				if (!keyOwners.containsKey(String.valueOf(in.get("keyId")))) return error("50", "Biometric login not registered.");
				byte[] challenge = new byte[32];
				random.nextBytes(challenge);
				challenges.put(String.valueOf(in.get("keyId")), challenge);
				return ok("challenge", Base64.getEncoder().encodeToString(challenge));
			case "/fido/login":
			case "/v2/fido/login":
			case "/fido/certify":
			case "/fido/sttkey":
				String keyId = String.valueOf(in.get("keyId"));
				user = keyOwners.get(keyId);
				byte[] sent = challenges.remove(keyId);
				if (user == null || sent == null || !verify(publicKeys.get(keyId), sent, (String) in.get("signature"))) return error("51", "Biometric check failed.");
				if (path.endsWith("/login")) return signIn(user);
				return path.equals("/fido/sttkey") ? ok("sttKey", UUID.randomUUID().toString()) : ok("mbrId", user);
			default:
				return error("90", "No such service: " + path);
		}
	}

	private static String find(Map<String, String> owners, Object key){
		return key == null ? null : owners.get(key.toString());
	}

	private Map<String, Object> signIn(String mbrId){
		String ssoTkn = UUID.randomUUID().toString();
		tokens.put(ssoTkn, mbrId);
		Map<String, Object> out = ok("ssoTkn", ssoTkn);
		out.put("mbrId", mbrId);
		return out;
	}

	private Map<String, Object> newEsyKey(String mbrId){
		String esyKey = UUID.randomUUID().toString();
		esyKeys.put(esyKey, mbrId);
		return ok("esyKey", esyKey);
	}

	private static PublicKey publicKey(String encoded){
		try {
			return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static boolean verify(PublicKey key, byte[] challenge, String signature){
		try {
			Signature check = Signature.getInstance("SHA256withECDSA");
			check.initVerify(key);
			check.update(challenge);
			return signature != null && check.verify(Base64.getDecoder().decode(signature));
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	private static Map<String, Object> ok(String key, Object value){
		Map<String, Object> out = result("00", "000", "S", "OK");
		out.put(key, value);
		return out;
	}

	private static Map<String, Object> notSignedIn(){
		return error("30", "Not signed in.");
	}

	private static Map<String, Object> error(String rspCd, String rspMsg){
		return result(rspCd, "001", "E", rspMsg);
	}

	private static Map<String, Object> result(String rspCd, String rspDtlCd, String rspDc, String rspMsg){
		return new HashMap<String, Object>(Map.of("rspCd", rspCd, "rspDtlCd", rspDtlCd, "rspDc", rspDc, "rspMsg", rspMsg));
	}
}
