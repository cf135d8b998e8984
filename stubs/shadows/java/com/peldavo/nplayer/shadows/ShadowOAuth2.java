/*
 * One service, shared by all instances, starts on a free port the first time an authorize URL or a
 * login needs it, and then stays up. sCodes ties each issued code to the provider named in the
 * authorize query. The token endpoint removes the code, so a code works for one exchange only, and
 * an unknown or reused code gets 400 with invalid_grant. loginNative posts the code on the calling
 * thread and passes the token JSON unchanged to onLogin.
 */
package com.peldavo.nplayer.shadows;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the native cloud sign-in behind com.peldavo.nplayer.net.OAuth2, which cannot be had,
 * and for the cloud providers' sign-in services: a plain sign-in service on 127.0.0.1 whose authorize
 * page sends the browser back to the redirect URI with a one-time code, and whose token endpoint turns
 * that code into tokens. loginNative posts the code there and reports through onLogin or onError.
 */
@Implements(className = "com.peldavo.nplayer.net.OAuth2", isInAndroidSdk = false)
public class ShadowOAuth2 {

	private static final String REDIRECT_URI = "http://127.0.0.1/oauth2callback";
	private static HttpServer sService;
	private static final Map<String, String> sCodes = new ConcurrentHashMap<>();

	@RealObject
	private Object realAuth;
	private String mProvider;

	private static synchronized int service() throws IOException {
		if (sService == null) {
			sService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			sService.createContext("/authorize", exchange -> {
				String provider = exchange.getRequestURI().getQuery().replaceAll(".*provider=([^&]*).*", "$1");
				String code = UUID.randomUUID().toString();
				sCodes.put(code, provider);
				exchange.getResponseHeaders().add("Location", REDIRECT_URI + "?code=" + code);
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
			});
			sService.createContext("/token", exchange -> {
				String code = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replaceAll(".*code=([^&]*).*", "$1");
				String provider = sCodes.remove(code);
				byte[] body;
				try {
					body = (provider == null ? new JSONObject().put("error", "invalid_grant")
							: new JSONObject().put("access_token", UUID.randomUUID().toString()).put("refresh_token", UUID.randomUUID().toString())
									.put("token_type", "Bearer").put("expires_in", 3600).put("provider", java.net.URLDecoder.decode(provider, "UTF-8")))
							.toString().getBytes(StandardCharsets.UTF_8);
				} catch (org.json.JSONException e) {
					throw new IOException(e);
				}
				exchange.sendResponseHeaders(provider == null ? 400 : 200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			});
			sService.start();
		}
		return sService.getAddress().getPort();
	}

	@Implementation
	protected long newNativeContext(String type) {
		mProvider = type;
		return 1;
	}

	@Implementation
	protected void releaseNativeContext() {
	}

	@Implementation
	protected String getAuthorizeUrlNative() {
		try {
			return "http://127.0.0.1:" + service() + "/authorize?provider=" + URLEncoder.encode(mProvider, "UTF-8")
					+ "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	@Implementation
	protected String getRedirectUriNative() {
		return REDIRECT_URI;
	}

	@Implementation
	protected void loginNative(String code, Object listener) {
		Class<?> type = ReflectionHelpers.loadClass(realAuth.getClass().getClassLoader(), "com.peldavo.nplayer.net.OAuth2$OnOAuth2Listener");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + service() + "/token").openConnection();
			connection.setDoOutput(true);
			connection.getOutputStream().write(("grant_type=authorization_code&code=" + URLEncoder.encode(String.valueOf(code), "UTF-8")).getBytes(StandardCharsets.UTF_8));
			int status = connection.getResponseCode();
			String body = new String((status == 200 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
			if (status == 200) {
				ReflectionHelpers.callInstanceMethod(realAuth, "onLogin", ClassParameter.from(type, listener), ClassParameter.from(String.class, body));
				return;
			}
			ReflectionHelpers.callInstanceMethod(realAuth, "onError", ClassParameter.from(type, listener), ClassParameter.from(String.class, "OAuth2"),
					ClassParameter.from(int.class, status), ClassParameter.from(String.class, new JSONObject(body).optString("error")));
		} catch (Exception e) {
			ReflectionHelpers.callInstanceMethod(realAuth, "onError", ClassParameter.from(type, listener), ClassParameter.from(String.class, "OAuth2"),
					ClassParameter.from(int.class, -1), ClassParameter.from(String.class, String.valueOf(e.getMessage())));
		}
	}
}
