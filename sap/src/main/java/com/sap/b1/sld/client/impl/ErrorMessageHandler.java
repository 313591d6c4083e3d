/*
 * Converts an HTTP response with status 400 or above into an SLDServiceException carrying the
 * error read from its JSON body, so callers can invoke it on every response.
 */
package com.sap.b1.sld.client.impl;

import com.google.gson.Gson;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.model.json.GenericErrorMessageResponse;
import com.sap.b1.sld.common.utils.StringUtils;

import java.io.ByteArrayInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorMessageHandler {

	protected static final Logger logger = LoggerFactory
			.getLogger(ErrorMessageHandler.class);

	public void handleErrorMessage(HttpResponse httpRes) {

		int repCode = httpRes.getStatusLine().getStatusCode();

		// Any status below 400, such as 200 or 302, returns without consuming the entity.
		if (repCode < 400) {
			return;
		}

		GenericErrorMessageResponse resObj = null;
		ByteArrayInputStream in = null;
		try {
			in = new ByteArrayInputStream(
					EntityUtils.toByteArray(httpRes.getEntity()));

			String respData = StringUtils.getStringFromInputStream(in);

			resObj = new Gson().fromJson(respData,
					GenericErrorMessageResponse.class);

			throw new SLDServiceException(resObj.getError().toString());

		} catch (SLDServiceException e) {
			// Rethrown unchanged so the parsed message is not wrapped by the generic catch below.
			throw e;
		} catch (Exception e) {
			logger.error("Exception on SLD error message handling", e);
			// Read, parse or missing-field failures are logged, then wrapped.
			throw new SLDServiceException(e);
		}

	}

}
