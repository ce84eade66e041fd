/*
 * Builds the HTTP stack for talking to the server. buildDeviceInfo assembles a device description
 * and stores it in a static field, which fetchString and the client's request interceptor send as
 * User-Agent, so it should run before any request. createHttpClient returns an Apache client with
 * fixed timeouts, no automatic redirects, a TLS socket factory, a custom cookie policy and gzip
 * handling in both directions. fetchString runs a GET on such a client and returns the body only
 * for 2xx replies.
 */
package com.velvevo.informer.net;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public final class NetworkHelper {
	/**
	 * Shared by all callers and overwritten by each buildDeviceInfo call; it is null until the
	 * first call.
	 */
	private static String userAgent;

	public static String buildDeviceInfo(Context c) {
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		String mcc = "-1";
		String mnc = "-1";

		// The operator code is the MCC followed by the MNC, so "25001" gives mcc "250" and mnc
		// "01"; an empty, too-short or literal "null" value keeps both at "-1".
		String netOperator = tm.getNetworkOperator();
		if (!TextUtils.isEmpty(netOperator) && netOperator.length() > 3 && !TextUtils.equals(netOperator, "null")) {
			mcc = netOperator.substring(0, 3);
			mnc = netOperator.substring(3);
		}

		// Produces semicolon-separated key="value" pairs; the android entry is the SDK level,
		// unquoted.
		StringBuffer sb = new StringBuffer("build=\"");
		sb.append(Build.DISPLAY).append("\"; model=\"").append(Build.MODEL).append("\"; imei=\"");
		sb.append(tm.getDeviceId()).append("\"; android=").append(Build.VERSION.SDK_INT).append("; fingerprint=\"");
		sb.append(Build.FINGERPRINT).append("\"; mcc=\"").append(mcc).append("\"; mnc=\"");
		sb.append(mnc).append("\"; locale=\"").append(Locale.getDefault().getLanguage()).append("\";");

		userAgent = sb.toString();
		new StringBuilder().append(userAgent);
		return userAgent;
	}

	public static String fetchString(AbstractHttpClient httpClient, String url) throws IOException {
		HttpGet get = new HttpGet(url);
		Header[] headers = get.getAllHeaders();
		for (Header h : headers) {
			new StringBuilder("head name=").append(h.getName()).append(" value=").append(h.getValue());
		}
		// Added here explicitly, so the request interceptor finds the header present and does not
		// add its own.
		get.addHeader(new BasicHeader("User-Agent", userAgent));
		org.apache.http.HttpResponse response = httpClient.execute(get);
		HttpEntity entity = null;
		int statusCode = response.getStatusLine().getStatusCode();
		// Redirects are disabled in createHttpClient, so a 3xx reply also takes the non-2xx branch
		// and yields null.
		if (statusCode >= 200 && statusCode < 300) {
			entity = response.getEntity();
		} else if (response.getEntity() != null) {
			// releases the connection back to the pool
			response.getEntity().consumeContent();
		}

		String result = null;
		if (entity != null) {
			// UTF8 is the fallback charset when the entity declares none; gzip bodies arrive
			// already decoded by the response interceptor.
			result = EntityUtils.toString(entity, "UTF8");
			entity.consumeContent();
		}
		return result;
	}

	/**
	 * Adapts a platform SSLContext socket factory to the Apache SSLSocketFactory interface,
	 * creating sockets from sslFactory rather than from the parent's own context.
	 */
	static final class TlsSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory {
		private javax.net.ssl.SSLSocketFactory sslFactory;

		public TlsSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
			super(truststore);
			SSLContext context = SSLContext.getInstance("TLS");
			// no custom trust managers: the platform's certificate checks apply
			context.init(null, null, new SecureRandom());
			this.sslFactory = context.getSocketFactory();
			super.setHostnameVerifier(BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			// This affects more than this client: every later HttpsURLConnection in the process
			// uses this factory too.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslFactory);
		}

		@Override
		public Socket createSocket() throws IOException {
			return this.sslFactory.createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			SSLSocket sslSocket = (SSLSocket) this.sslFactory.createSocket(socket, host, port, autoClose);
			// Checks the host name against the layered socket's session and throws on a mismatch
			// before the socket is returned.
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}
	}


	public static AbstractHttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		// Connect and read timeouts are 10000 ms each.
		params.setIntParameter("http.connection.timeout", 10000);
		params.setIntParameter("http.socket.timeout", 10000);
		params.setParameter("http.protocol.handle-redirects", Boolean.FALSE);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty keystore; if building the TLS factory fails, the
			// default Apache factory is used so https stays registered on port 443.
			trustStore.load(null, null);
			sslSocketFactory = new TlsSocketFactory(trustStore);
		} catch (Exception e) {
			sslSocketFactory = SSLSocketFactory.getSocketFactory();
		}
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		AbstractHttpClient httpClient = new DefaultHttpClient(cm, params);
		// Registers a BrowserCompatSpec variant under the name accept_all, and the next lines make
		// it this client's cookie policy.
		final CookieSpecFactory csf = new CookieSpecFactory() {
			@Override
			public CookieSpec newInstance(HttpParams params) {
				return new BrowserCompatSpec() {
					public void validate(Cookie cookie, CookieOrigin origin) {
					}
				};
			}
		};
		httpClient.getCookieSpecs().register("accept_all", csf);
		httpClient.getParams().setParameter("http.protocol.cookie-policy", "accept_all");
		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {

			@Override
			public void process(final org.apache.http.HttpRequest request, final HttpContext context) throws HttpException, IOException {
				// Headers already set by the caller take precedence; gzip is advertised only when
				// no Accept-Encoding is present.
				if (!request.containsHeader("Accept-Encoding")) {
					request.addHeader("Accept-Encoding", "gzip");
				}
				if (!request.containsHeader("User-Agent") && (userAgent != null)) {
					request.addHeader("User-Agent", userAgent);
				}
			}

		});

		httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
			@Override
			public void process(final org.apache.http.HttpResponse response, final HttpContext context) throws HttpException, IOException {
				final HttpEntity entity = response.getEntity();
				if (entity == null) {
					return;
				}
				final Header contentEncoding = entity.getContentEncoding();
				if (contentEncoding != null) {
					for (final HeaderElement codec : contentEncoding.getElements()) {
						// Only a gzip codec triggers wrapping, so callers read decompressed
						// content; other encodings pass through unchanged.
						if (codec.getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipDecompressingEntity(response.getEntity()));
							return;
						}
					}
				}
			}
		});

		return httpClient;
	}
}
