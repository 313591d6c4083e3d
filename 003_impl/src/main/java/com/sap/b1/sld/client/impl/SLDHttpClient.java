package com.sap.b1.sld.client.impl;

import com.google.gson.Gson;
import com.sap.b1.sld.client.SLDType;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.model.json.GetSystemInformationResponse;
import com.sap.b1.sld.common.utils.Assert;
import com.sap.b1.sld.common.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that run SLD requests and turn error statuses into SLDServiceException through an
 * ErrorMessageHandler.
 */
public class SLDHttpClient {

	private static final Logger logger = LoggerFactory
			.getLogger(SLDHttpClient.class);

	private static HttpClient httpClient;

	private static final ErrorMessageHandler defErrorHandler = new ErrorMessageHandler();

	public static HttpResponse doServiceWithoutInnerLogin(
			HttpRequestBase httpReq, HttpContext httpContext) {
		return doServiceWithoutInnerLogin(httpReq, httpContext, defErrorHandler);
	}

	public static HttpResponse doServiceWithoutInnerLogin(
			HttpRequestBase httpReq, HttpContext httpContext,
			ErrorMessageHandler errorHandler) {

		Assert.notNull(httpReq, "Http request object should NOT be Null");

		// Need to check whether the URL is with HTTP Security
		if (httpClient == null) {
			// The shared client is built once, on first use. Whether it is set up for HTTPS
			// depends only on the URL of that first request.
			httpClient = HttpClientCustomBuilder.initHttpClient(httpReq.getURI().toString()
					.startsWith("https://"));
		}

		if (httpContext == null) {
			// A fresh context per call, so nothing from earlier calls carries over when the caller
			// passes null.
			httpContext = new BasicHttpContext();
		}

		try {
			HttpResponse execResp = httpClient.execute(httpReq, httpContext);

			// Throws for status 400 and above, so only non-error responses are returned. The
			// caller owns the returned response.
			errorHandler.handleErrorMessage(execResp);

			return execResp;

		} catch (SLDServiceException e) {
			// Already logged or formed upstream; pass it on without wrapping.
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new SLDServiceException("Execution error", e);
		}
	}

	public static GetSystemInformationResponse getSystemInfo(String targetURL) {
		// get full URL
		String reqURL = null;

		if (targetURL.endsWith("/SystemInformation")
				|| targetURL.endsWith("/SystemInformation/")) {
			reqURL = targetURL;
		} else {
			if (targetURL.endsWith("/sld0100.svc")) {
				reqURL = targetURL + "/SystemInformation";
			}

			if (targetURL.endsWith("/sld0100.svc/")) {
				reqURL = targetURL + "SystemInformation";
			}
		}

		if (reqURL == null) {
			throw new SLDServiceException(String.format(
					"Invalid URL [%s] for retrieving System Information",
					targetURL));
		}

		CloseableHttpClient httpClient = HttpClientCustomBuilder.initHttpClient(reqURL.startsWith("https://"));

		HttpContext httpContext = new BasicHttpContext();

		HttpGet httpGet = new HttpGet(reqURL);

		return getSystemInfo(httpClient, httpContext, httpGet);
	}

	public static GetSystemInformationResponse getSystemInfo(
			CloseableHttpClient httpClient, HttpContext httpContext,
			HttpGet httpReq) {
		return getSystemInfo(httpClient, httpContext, httpReq, defErrorHandler);
	}

	private static GetSystemInformationResponse getSystemInfo(
			CloseableHttpClient httpClient, HttpContext httpContext,
			HttpGet httpReq, ErrorMessageHandler errorHandler) {

		// Both headers are set unconditionally, replacing any the caller set. doService only fills
		// them in when they are absent.
		httpReq.setHeader(new BasicHeader("Content-Type",
				"application/json;odata=verbose"));
		httpReq.setHeader(new BasicHeader("Accept", "application/json"));

		HttpResponse httpRes = null;

		try {
			httpRes = doServiceWithoutInnerLogin(httpReq, httpContext);

			GetSystemInformationResponse resObj = new Gson().fromJson(
					new InputStreamReader(httpRes.getEntity().getContent()),
					GetSystemInformationResponse.class);

			// A missing results list is only logged. The object is still returned.
			if (resObj.getD().getResults() == null) {
				logger.error("Illegal JSON content");
			}

			return resObj;
		} catch (SLDServiceException e) {
			logger.error(getErrorMessage(httpReq), e);
			throw e;
		} catch (Exception e) {
			logger.error(getErrorMessage(httpReq), e);
			throw new SLDServiceException(getErrorMessage(httpReq), e);
		} finally {
			// Closed after parsing, so the returned object no longer depends on the response
			// stream.
			StreamUtils.close(httpRes);
		}
	}

	public static CloseableHttpResponse doService(
			CloseableHttpClient httpClient, HttpContext httpContext,
			HttpRequestBase httpReq, HttpPost logonHttpPostReq,
			LogonResponseHandler<Boolean> logonResultHandler) {

		return doService(httpClient, httpContext, httpReq, logonHttpPostReq,
				logonResultHandler, defErrorHandler);
	}

	/**
	 * Obtain http response with SLD credential logon 
	 */
	public static CloseableHttpResponse doService(
			CloseableHttpClient httpClient, HttpContext httpContext,
			HttpRequestBase httpReq, HttpPost logonHttpPostReq,
			LogonResponseHandler<Boolean> logonResultHandler,
			ErrorMessageHandler errorHandler) {
		
		Assert.notNull(httpReq, "Http request object should NOT be Null");
		Assert.notNull(httpClient, "HttpClient object should NOT be Null");

		CloseableHttpResponse logonHttpRes = null;

		try {
			// firstly do logon
			setDefaultContentTypeAsJSON(logonHttpPostReq);
			setDefaultAcceptAsJSON(logonHttpPostReq);
			// The logon runs on the same context as the main request, so whatever session state it
			// leaves there applies to httpReq.
			logonHttpRes = httpClient.execute(logonHttpPostReq, httpContext);
			errorHandler.handleErrorMessage(logonHttpRes);

			// process the logon result
			HttpEntity resultEntity = logonHttpRes.getEntity();
			// The body is buffered in memory, so the handler can read it after the logon response
			// is closed in finally.
			ByteArrayInputStream in = new ByteArrayInputStream(
					EntityUtils.toByteArray(resultEntity));
			boolean loginResult = logonResultHandler.proccessResponse(in);

			// A well-formed logon response that reports failure is still an error, even with a
			// success status.
			if (!loginResult) {
				throw new SLDServiceException("Failure on login by service user");
			}

			CloseableHttpResponse execResp = httpClient.execute(httpReq,
					httpContext);
			errorHandler.handleErrorMessage(execResp);

			return execResp;
		} catch (SLDServiceException e) {
			logger.error(getErrorMessage(httpReq), e);
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new SLDServiceException("Execution error", e);
		} finally {
			// Only the logon response is closed here. execResp is returned open, and the caller
			// must close it.
			StreamUtils.close(logonHttpRes);
		}

	}

	public static String getErrorMessage(HttpRequestBase httpReq) {
		return "Error on accessing URL[" + httpReq.getURI().toString() + "]";
	}

	/**
	 * Picks the service-user servlet by SLD type. Any other value, including null, throws a plain
	 * RuntimeException rather than SLDServiceException.
	 */
	public static String getServletPath4ServiceUserCreation(SLDType sldType) {
		if (sldType == SLDType.OnDemand) {
			return "CreateServiceUserAndLoginToken";
		} else if (sldType == SLDType.OnPremise) {
			return "ServiceUserBindings";
		} else
			throw new RuntimeException("invalid SLD type: " + sldType);
	}

	private static void setDefaultContentTypeAsJSON(HttpRequestBase httpReq) {

		Assert.notNull(httpReq);

		// Set default content-type as JSON if not provided
		if (httpReq.getFirstHeader("Content-Type") == null) {
			httpReq.setHeader(new BasicHeader("Content-Type",
					"application/json;odata=verbose"));
		}

	}

	private static void setDefaultAcceptAsJSON(HttpRequestBase httpReq) {
		Assert.notNull(httpReq);

		if (httpReq.getFirstHeader("Accept") == null) {
			httpReq.setHeader(new BasicHeader("Accept", "application/json"));
		}
	}

}
