/*
 * Signs a request in OAuth 1.0 fashion. The public getOauthUrl draws a nonce and a timestamp and
 * hands everything to the package-private overload, which tests can call with fixed values. That
 * overload adds the oauth_ parameters, percent-encodes and sorts all of them, builds the signature
 * base string from the method, the normalized URL and those parameters, and signs it with
 * HMAC-SHA1 keyed by the two secrets. The caller gets the URL without its query as the return
 * value and the encoded parameters plus oauth_signature appended to the StringBuffer it passed in.
 */
package commons.android;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0 request signing (RFC 5849) with HMAC-SHA1.
 */
public class OAuth {
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 为请求签名
	 * 
	 * @param query
	 *            receives the request's parameters with its signature, percent-encoded
	 * @return the request URL without its query
	 */
	public String getOauthUrl(String url, String httpMethod, String consumerKey,
			String consumerSecret, String tokenKey, String tokenSecret,
			String verifier, String callbackUrl, List<OParameter> params,
			StringBuffer query) {
		// The nonce is a random long in hex, and the timestamp is whole seconds since the epoch,
		// as the protocol requires.
		return getOauthUrl(url, httpMethod, consumerKey, consumerSecret, tokenKey,
				tokenSecret, verifier, callbackUrl, params, query,
				Long.toHexString(RANDOM.nextLong()),
				String.valueOf(System.currentTimeMillis() / 1000));
	}

	String getOauthUrl(String url, String httpMethod, String consumerKey,
			String consumerSecret, String tokenKey, String tokenSecret,
			String verifier, String callbackUrl, List<OParameter> params,
			StringBuffer query, String nonce, String timestamp) {
		// Copies the caller's parameters so that adding the oauth_ entries leaves their list
		// unchanged.
		List<OParameter> all = new ArrayList<OParameter>(params);
		all.add(new OParameter("oauth_consumer_key", consumerKey));
		all.add(new OParameter("oauth_nonce", nonce));
		all.add(new OParameter("oauth_signature_method", "HMAC-SHA1"));
		all.add(new OParameter("oauth_timestamp", timestamp));
		all.add(new OParameter("oauth_version", "1.0"));
		// Token, verifier and callback enter the signature only when non-null, so a request-token
		// call can pass null for the first two.
		if (tokenKey != null) {
			all.add(new OParameter("oauth_token", tokenKey));
		}
		if (verifier != null) {
			all.add(new OParameter("oauth_verifier", verifier));
		}
		if (callbackUrl != null) {
			all.add(new OParameter("oauth_callback", callbackUrl));
		}

		// 参数先编码后排序
		List<OParameter> encoded = new ArrayList<OParameter>();
		for (OParameter p : all) {
			encoded.add(new OParameter(encode(p.getName()), encode(p.getValue())));
		}
		// Sorting follows OParameter's own ordering; the server rebuilds the same string, so any
		// other order gives a signature it rejects.
		Collections.sort(encoded);
		StringBuilder normalized = new StringBuilder();
		for (OParameter p : encoded) {
			if (normalized.length() > 0) {
				normalized.append('&');
			}
			normalized.append(p.getName()).append('=').append(p.getValue());
		}

		String baseUrl = normalizeUrl(url);
		String baseString = httpMethod.toUpperCase() + "&" + encode(baseUrl) + "&"
				+ encode(normalized.toString());
		// With a null tokenSecret the key still ends in "&", which the key form keeps even when
		// there is no token yet.
		String key = encode(consumerSecret) + "&"
				+ encode(tokenSecret == null ? "" : tokenSecret);
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			String signature = Base64.encodeToString(
					mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP);
			// Appends to whatever query already holds, without a leading "&", so callers should
			// pass an empty buffer.
			query.append(normalized).append("&oauth_signature=")
					.append(encode(signature));
		} catch (Exception e) {
			// Any failure from the MAC or the byte conversion reaches the caller unchecked, and
			// query may already hold part of the text.
			throw new IllegalStateException(e);
		}

		return baseUrl;
	}

	/**
	 * scheme and host in lower case, without the default port and the query
	 */
	private static String normalizeUrl(String url) {
		// A relative URL has no scheme, so getScheme returns null and toLowerCase throws.
		java.net.URI uri = java.net.URI.create(url);
		String scheme = uri.getScheme().toLowerCase();
		int port = uri.getPort();
		boolean defaultPort = port == -1 || (scheme.equals("http") && port == 80)
				|| (scheme.equals("https") && port == 443);
		// The raw path keeps its existing percent-escapes, and the query and fragment are dropped
		// because parameters are signed on their own.
		return scheme + "://" + uri.getHost().toLowerCase()
				+ (defaultPort ? "" : ":" + port) + uri.getRawPath();
	}

	/**
	 * RFC 3986 percent-encoding
	 */
	static String encode(String s) {
		try {
			// URLEncoder does form encoding, so its output is adjusted: "a b*~" comes out as
			// "a+b*%7E" and becomes "a%20b%2A~".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20")
					.replace("*", "%2A").replace("%7E", "~");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
