/*
 * Wraps Apache HttpClient GET requests that return strings, bitmaps, files or raw entities, each
 * built by buildGet so an optional process-wide User-Agent is attached. A single lazily created
 * client is shared through getClient and swapped by resetClient. createClient configures 30-second
 * timeouts, no automatic redirects, unvalidated cookie acceptance and gzip handling through a
 * request and response interceptor pair. On a non-2xx status the entity is consumed, and the
 * method then either throws an IOException or returns null or false.
 */
package com.velvevo.net;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public final class HttpUtil {
	/**
	 * Set through setUserAgent and read by buildGet for each request; null means no User-Agent
	 * header is added.
	 */
	private static String userAgent;
	/**
	 * Shared client guarded by the class lock in getClient and resetClient.
	 */
	private static AbstractHttpClient client;
	public static boolean downloadFile(final AbstractHttpClient cli, final String url, final File dest) throws IOException {
		return downloadStream(cli, url, dest);
	}
	public static boolean downloadToPath(final AbstractHttpClient cli, final String url, final String file) throws IOException {
		final File dest = new File(file);
		// Deleting and then creating leaves an empty file at the path before the download writes
		// into it.
		if(dest.exists())
			dest.delete();
		dest.createNewFile();
		return downloadStream(cli, url, dest);
	}
	/**
	 * Returns true only for a 2xx response whose body wrote at least one byte; the finally block
	 * consumes the entity and closes both streams on every exit path, including the early false
	 * returns.
	 */
	private static boolean downloadStream(final AbstractHttpClient cli, final String url, final File dest) throws IOException {
		HttpResponse response = null;
		InputStream is = null;
		FileOutputStream out = null;
		try {
			response = cli.execute(buildGet(url));
			final int status = response.getStatusLine().getStatusCode();
			if(status < 200 || status >= 300)
				return false;
			final Header[] h = response.getHeaders("Content-Length");
			if(response.getEntity() != null)
				is = response.getEntity().getContent();
			else
				return false;
			out = new FileOutputStream(dest);
			int length;
			int total = 0;
			final byte[] array = new byte[4096];
			// Copies in 4 KB chunks until read yields no more bytes, counting them so that an
			// empty body makes the method return false.
			while((length = is.read(array)) > 0) {
				total+= length;
				out.write(array, 0, length);
			}
			out.flush();
			return total > 0;
		} finally {
			if(response != null && response.getEntity() != null)
				try {
					response.getEntity().consumeContent();
				} catch(IOException e) {
				}
			if(is != null)
				try {
					is.close();
				} catch(IOException e) {
				}
			if(out != null)
				try {
					out.close();
				} catch(IOException e) {
				}
		}
	}
	public static String fetchString(final AbstractHttpClient cli, final String url) throws IOException {
		HttpEntity entity = executeGet(cli, url);
		String res = null;
		if(entity != null) {
			// Decodes the body with the UTF8 charset name; a null entity makes the method return
			// null rather than an empty string.
			res = EntityUtils.toString(entity, "UTF8");
			entity.consumeContent();
		}
		return res;
	}
	public static Bitmap fetchBitmap(final AbstractHttpClient cli, final String url) throws IOException {
		HttpEntity entity = executeGet(cli, url);
		if(entity == null)
			return null;
		InputStream is = null;
		Bitmap bitmap;
		try {
			is = entity.getContent();
			// The cast assumes the decoded drawable is a BitmapDrawable; any failure, including a
			// ClassCastException or a null drawable, is caught and yields null.
			bitmap = ((BitmapDrawable)Drawable.createFromStream(is, "internet")).getBitmap();
		} catch(Exception e) {
			e.printStackTrace();
			bitmap = null;
		} finally {
			try {
				is.close();
			} catch(Exception e) {
			}
			entity.consumeContent();
		}
		return bitmap;
	}
	/**
	 * Returns the live entity for the caller to read and consume, or null on a non-2xx status, a
	 * missing body, a length mismatch or an I/O error. A one-slot contentLength array receives the
	 * header value, 0 when the header is absent, or -1 after an IOException.
	 */
	public static HttpEntity fetchEntity(final AbstractHttpClient cli,
	                                     final String url,
	                                     final int expectedLength,
	                                     final int[] contentLength) {
		try {
			if(contentLength != null && contentLength.length > 0)
				contentLength[0] = 0;
			HttpResponse res = cli.execute(buildGet(url));
			final int status = res.getStatusLine().getStatusCode();
			if(status < 200 || status >= 300) {
				if(res.getEntity() != null)
					res.getEntity().consumeContent();
				return null;
			}
			if(res.getEntity() == null)
				return null;
			Header[] contLen = res.getHeaders("Content-Length");
			// Example: expectedLength 5000 and a Content-Length header of 4800 make the entity be
			// consumed and null returned; an expectedLength of 0 or a missing header skips the
			// check.
			if((expectedLength > 0) &&
			   (contLen.length > 0) &&
			   (Integer.parseInt(contLen[0].getValue()) != expectedLength)) {
				res.getEntity().consumeContent();
				return null;
			}
			if(contentLength != null &&
			   contentLength.length == 1) {
				if(contLen.length > 0)
					contentLength[0] = Integer.parseInt(contLen[0].getValue());
				else
					contentLength[0] = 0;
			}
			return res.getEntity();
		} catch(IOException e) {
			e.printStackTrace();
			if(contentLength != null && contentLength.length > 0)
				contentLength[0] = -1;
			return null;
		}
	}
	/**
	 * Shared by fetchString and fetchBitmap: on a non-2xx status it consumes the body so the
	 * connection is released, then throws; a 2xx response may still return a null entity.
	 */
	private static HttpEntity executeGet(final AbstractHttpClient cli, final String url) throws IOException {
		HttpResponse res = cli.execute(buildGet(url));
		final int status = res.getStatusLine().getStatusCode();
		if(status < 200 || status >= 300) {
			if(res.getEntity() != null)
				res.getEntity().consumeContent();
			throw new IOException("Status code = " + status);
		}
		return res.getEntity();
	}
	private static HttpGet buildGet(final String url) {
		HttpGet req = new HttpGet(url);
		if(userAgent != null)
			req.addHeader(new BasicHeader("User-Agent", userAgent));
		return req;
	}
	public static void setUserAgent(final String userAgent) {
		HttpUtil.userAgent = userAgent; 
	}
	public static String getUserAgent() {
		return userAgent;
	}
	/**
	 * Creates the shared client on first use; synchronized so concurrent callers get the same
	 * instance.
	 */
	public synchronized static AbstractHttpClient getClient() {
		if(client == null)
			client = createClient();
		return client;
	}
	/**
	 * Does nothing before the first getClient call; otherwise it installs a fresh client, then
	 * closes the old one's expired connections and removes its interceptors. Threads already
	 * holding the old instance keep their reference to it.
	 */
	public synchronized static void resetClient() {
		if(client == null) return;
		AbstractHttpClient old = client;
		client = createClient();
		old.getConnectionManager().closeExpiredConnections();
		old.clearRequestInterceptors();
		old.clearResponseInterceptors();
	}
	public static AbstractHttpClient createClient() {
		// 30000 ms is used for both the connect and the socket read timeouts.
		final int timeout = 30 * 1000;
		final HttpParams httpParams = new BasicHttpParams();
		// Set the timeout for creating a connection
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		 // Set the default socket timeout (SO_TIMEOUT) in milliseconds.
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		// Redirects are not followed, so a 3xx response reaches the 2xx checks and is treated as a
		// failure.
		httpParams.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		final ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		final AbstractHttpClient cli = new DefaultHttpClient(ccm, httpParams);
		
		// Cookie spec that accepts cookies without validating them
		CookieSpecFactory csf = new CookieSpecFactory() {
			public CookieSpec newInstance(HttpParams params) {
				return new BrowserCompatSpec() {
					@Override
					public void validate(Cookie cookie, CookieOrigin origin) {
					}
				};
			}
		};
		// Registers the permissive spec under the name accept_all and selects it as this client's
		// cookie policy.
		cli.getCookieSpecs().register("accept_all", csf);
		cli.getParams().setParameter(ClientPNames.COOKIE_POLICY, "accept_all");
		cli.addRequestInterceptor(new HttpRequestInterceptor() {
		    public void process(
		            final HttpRequest request,
		            final HttpContext context) throws HttpException, IOException {
		        // Asks for gzip unless the caller already set Accept-Encoding; the response
		        // interceptor below undoes the compression.
		        if (!request.containsHeader("Accept-Encoding")) {
		            request.addHeader("Accept-Encoding", "gzip");
		        }
		    }
		});
		cli.addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(final HttpResponse response, final HttpContext context) {
				final HttpEntity entity = response.getEntity();
				if(entity == null)
					return;
				final Header encoding = entity.getContentEncoding();
				if(encoding != null) {
					// Any gzip element in Content-Encoding swaps in InflatingEntity, so callers
					// read decompressed bytes transparently.
					for(HeaderElement element : encoding.getElements()) {
						if(element.getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new InflatingEntity(response.getEntity()));
							break;
						}
					}
				}
			}
		});
		return cli;
	}
	// Entity wrapper that decompresses gzip-encoded content
	static final class InflatingEntity extends HttpEntityWrapper {
		InflatingEntity(final HttpEntity wrapped) {
			super(wrapped);
		}
		@Override
		public InputStream getContent() throws IOException {
			return new GZIPInputStream(wrappedEntity.getContent());
		}
		@Override
		public long getContentLength() {
			// The decompressed size is unknown, so -1 reports an unknown length.
			return -1;
		}
	}
}
