/*
 * One quiet close helper that callers can use in finally blocks without nested try statements; it
 * never throws on IOException.
 */
package com.sap.b1.sld.common.utils;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.utils.HttpClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quiet closing of streams, writers and HTTP responses.
 */
public class StreamUtils {

	private static final Logger logger = LoggerFactory.getLogger(StreamUtils.class);

	/**
	 * Closes a Closeable or releases an HttpResponse (closing it when it is closeable); null and
	 * other types are ignored, and failures are only logged. One Object parameter, since
	 * CloseableHttpResponse is both a Closeable and an HttpResponse.
	 */
	public static void close(Object resource) {
		// Checked before Closeable so a response is released through HttpClientUtils rather than
		// by a plain close.
		if (resource instanceof HttpResponse) {
			HttpClientUtils.closeQuietly((HttpResponse) resource);
		} else if (resource instanceof Closeable) {
			try {
				((Closeable) resource).close();
			} catch (IOException e) {
				// The failure is logged at debug level only and then swallowed.
				logger.debug("Failed to close resource", e);
			}
		}
	}
}
