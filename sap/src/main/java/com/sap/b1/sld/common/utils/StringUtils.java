/*
 * Static helpers shared across the client. All URL getters go through getHostInfoFromURL, so they
 * agree on parsing and on default ports. buildSingleJSONElement and removeExtraComma work as a
 * pair when a JSON object is assembled in a StringBuilder. Text conversions use UTF-8 throughout.
 */
package com.sap.b1.sld.common.utils;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Base64;

/**
 * String helpers of the SLD client: URL parts, number parsing and small JSON building.
 */
public class StringUtils {

	private static final Gson gson = new Gson();
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isTrueValue(String str) {
		// Surrounding whitespace and case are ignored, so TRUE with spaces around it counts as
		// true; null is false.
		return str != null && "true".equalsIgnoreCase(str.trim());
	}

	/**
	 * Never throws: null or a value that is not a number gives -1.
	 */
	public static int parseInt(String str) {
		if (str == null) {
			return -1;
		}
		try {
			// Trimming lets padded values such as 42 parse. Text such as 4x gives -1, and so does
			// a number outside the int range.
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Splits an http or https URL into {scheme, host, port}; a missing port becomes 443 for https
	 * and 80 for http. Returns null when the URL cannot be parsed or has no host.
	 */
	public static String[] getHostInfoFromURL(String url) {
		if (isEmpty(url)) {
			return null;
		}
		URL parsed;
		try {
			// java.net.URL rejects strings without a known protocol, so a bare host:port value
			// gives null.
			parsed = new URL(url.trim());
		} catch (MalformedURLException e) {
			return null;
		}
		if (isEmpty(parsed.getHost())) {
			return null;
		}
		int port = parsed.getPort();
		if (port < 0) {
			port = parsed.getDefaultPort();
		}
		// The port is still negative for protocols that have no default port, such as file, so
		// those URLs give null.
		if (port < 0) {
			return null;
		}
		return new String[] { parsed.getProtocol(), parsed.getHost(), String.valueOf(port) };
	}

	/**
	 * scheme://host:port of the URL without its path, or null when the URL cannot be parsed.
	 */
	public static String getHostOnlyURL(String url) {
		String[] hostInfo = getHostInfoFromURL(url);
		if (hostInfo == null) {
			return null;
		}
		// The path and query are dropped and the default port is made explicit, so an https URL
		// without a port ends in :443.
		return hostInfo[0] + "://" + hostInfo[1] + ":" + hostInfo[2];
	}

	public static String getSchemaNameFromURL(String url) {
		String[] hostInfo = getHostInfoFromURL(url);
		return hostInfo == null ? null : hostInfo[0];
	}

	public static String getHostFromURL(String url) {
		String[] hostInfo = getHostInfoFromURL(url);
		return hostInfo == null ? null : hostInfo[1];
	}

	public static String getPortFromURL(String url) {
		String[] hostInfo = getHostInfoFromURL(url);
		return hostInfo == null ? null : hostInfo[2];
	}

	public static String encodeURL(String str) {
		try {
			// Form encoding: a space becomes + and reserved characters become %XX escapes. UTF-8
			// is always supported, so the catch only satisfies the checked exception.
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encodeBase64(String str) {
		return Base64.getEncoder().encodeToString(str.getBytes(UTF8));
	}

	public static String decodeBase64(String str) {
		// The MIME decoder skips line breaks and other characters outside the alphabet, so wrapped
		// input decodes; encodeBase64 writes a single unwrapped line.
		return new String(Base64.getMimeDecoder().decode(str), UTF8);
	}

	/**
	 * Reads the whole stream as UTF-8 text; the stream is not closed.
	 */
	public static String getStringFromInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return new String(out.toByteArray(), UTF8);
	}

	/**
	 * Appends "key":"value", with a trailing comma; key and value are JSON-escaped.
	 */
	public static void buildSingleJSONElement(StringBuilder sb, String key, String value) {
		// Gson quotes and escapes both parts and writes a null value as JSON null. For example,
		// key a and value x append "a":"x",.
		sb.append(gson.toJson(key)).append(':').append(gson.toJson(value)).append(',');
	}

	/**
	 * The text as it stands between the quotes of a JSON string: quotes, backslashes and control
	 * characters escaped. Null stays null.
	 */
	public static String escapeJSON(String str) {
		if (str == null) {
			return null;
		}
		String quoted = gson.toJson(str);
		// Drops the quotes Gson adds around the string. Gson's default HTML escaping also turns
		// characters such as < and = into unicode escapes.
		return quoted.substring(1, quoted.length() - 1);
	}

	public static void removeExtraComma(StringBuilder sb) {
		// Called after the last buildSingleJSONElement to drop its trailing comma; an empty
		// builder, or one ending in another character, is left alone.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
			sb.deleteCharAt(sb.length() - 1);
		}
	}
}
