/*
 * Static helpers that send SLD HTTP requests through Apache HttpClient and turn failures into
 * SLDServiceException. doServiceWithoutInnerLogin runs one request on a shared client that is
 * created lazily. doService first posts a logon request, checks its body with a
 * LogonResponseHandler and stores the JSESSIONID cookie in a per-thread holder that getJSessionID
 * reads back; only then does it run the real request. getSystemInfo turns an SLD service URL into
 * its SystemInformation endpoint and parses the JSON reply with Gson. Each path passes the
 * response to an ErrorMessageHandler before using it, rethrows an SLDServiceException unchanged
 * and wraps any other exception.
 */
package com.sap.b1.sld.client.impl;

import com.google.gson.Gson;
import com.sap.b1.sld.client.SLDType;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.model.json.GetSystemInformationResponse;
import com.sap.b1.sld.common.utils.Assert;
import com.sap.b1.sld.common.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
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

public class SLDHttpClient {
  private static final Logger logger = LoggerFactory.getLogger(SLDHttpClient.class);

  /**
   * Holds the JSESSIONID of the last logon made by doService on the current thread. doService
   * clears it first, so after a failed logon, or a logon that sent no such cookie, it is empty.
   */
  public static ThreadLocal<String> tokenContainer = new ThreadLocal<String>();
  /**
   * Built on the first call of doServiceWithoutInnerLogin and reused afterwards. Whether it is
   * built for HTTPS is decided only by that first request's URL, so later requests with another
   * scheme get the same client.
   */
  private static HttpClient httpClient;

  /**
   * Used by every overload that takes no ErrorMessageHandler.
   */
  private final static ErrorMessageHandler defErrorHandler = new ErrorMessageHandler();

  public static HttpResponse doServiceWithoutInnerLogin(HttpRequestBase httpReq, HttpContext httpContext) {
    return doServiceWithoutInnerLogin(httpReq, httpContext, defErrorHandler);
  }

  public static HttpResponse doServiceWithoutInnerLogin(HttpRequestBase httpReq, HttpContext httpContext, ErrorMessageHandler errorHandler) {
    Assert.notNull(httpReq, "Http request object should NOT be Null");

    if (httpClient == null) {
      httpClient = HttpClientCustomBuilder.initHttpClient(httpReq.getURI().toString().startsWith("https://"));
    }

    // A missing context is replaced by a new empty BasicHttpContext that lives for this call only.
    if (httpContext == null) {
      httpContext = new BasicHttpContext();
    }
    try {
      HttpResponse execResp = httpClient.execute(httpReq, httpContext);
      // The handler sees the response before it is returned. An SLDServiceException it throws
      // reaches the caller unchanged, while any other failure, including I/O errors from execute,
      // is logged and wrapped as "Execution error". The response is not closed here, so closing it
      // falls to the caller.
      errorHandler.handleErrorMessage(execResp);
      return execResp;
    } catch(SLDServiceException e) {
      throw e;
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      throw new SLDServiceException("Execution error", e);
    }
  }

  /**
   * Get the system information of SLD.
   *
   * @param targetURL which follows the pattern: http://host:port/sld0100.svc[/SystemInformation]
   */
  public static GetSystemInformationResponse getSystemInfo(String targetURL) {
    String reqURL = null;
    if (targetURL.endsWith("/SystemInformation") || targetURL.endsWith("/SystemInformation/")) {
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
      throw new SLDServiceException(String.format("Invalid URL [%s] for retrieving System Information", targetURL));
    }

    // This overload builds a new client for each call instead of using the shared field, and picks
    // HTTPS from reqURL.
    CloseableHttpClient httpClient = HttpClientCustomBuilder.initHttpClient(reqURL.startsWith("https://"));
    HttpContext httpContext = new BasicHttpContext();
    HttpGet httpGet = new HttpGet(reqURL);
    return getSystemInfo(httpClient, httpContext, httpGet, defErrorHandler);
  }

  public static GetSystemInformationResponse getSystemInfo(CloseableHttpClient httpClient, HttpContext httpContext, HttpGet httpReq) {
    return getSystemInfo(httpClient, httpContext, httpReq, defErrorHandler);
  }

  private static GetSystemInformationResponse getSystemInfo(CloseableHttpClient httpClient, HttpContext httpContext, HttpGet httpReq, ErrorMessageHandler errorHandler) {
    // Both headers are overwritten here, unlike the set-if-absent helpers that doService uses.
    httpReq.setHeader(new BasicHeader("Content-Type", "application/json;odata=verbose"));
    httpReq.setHeader(new BasicHeader("Accept", "application/json"));
    HttpResponse httpRes = null;
    try {
      httpRes = httpClient.execute(httpReq, httpContext);
      errorHandler.handleErrorMessage(httpRes);
      // The body is parsed with InputStreamReader's platform default charset. A null results list
      // is only logged and the object is still returned. A null d object throws a
      // NullPointerException, which the catch below wraps with the URL message.
      GetSystemInformationResponse resObj = new Gson().fromJson(new InputStreamReader(httpRes.getEntity().getContent()), GetSystemInformationResponse.class);
      if (resObj.getD().getResults() == null) {
        logger.error("Illegal JSON content");
      }
      return resObj;
    } catch(SLDServiceException e) {
      logger.error(getErrorMessage(httpReq), e);
      throw e;
    } catch (Exception e) {
      logger.error(getErrorMessage(httpReq), e);
      throw new SLDServiceException(getErrorMessage(httpReq), e);
    } finally {
      // The response is closed on every path, so the parsed object must already hold all the data
      // it needs.
      StreamUtils.close(httpRes);
    }
  }

  /**
   * Returns the id stored by the last doService on this thread, or null when none was stored.
   */
  public static String getJSessionID() {
    try{
      return tokenContainer.get();
    } catch (Exception e) {
      logger.info("Failed on getting JSession ID from thread local, please checking whether login is sucessful");
    }
    return null;
  }

  public static CloseableHttpResponse doService(CloseableHttpClient httpClient, HttpContext httpContext,
                                                HttpRequestBase httpReq, HttpPost logonHttpPostReq, LogonResponseHandler<Boolean> logonResultHandler) {
    return doService(httpClient, httpContext, httpReq, logonHttpPostReq, logonResultHandler, defErrorHandler);
  }

  /**
   * @param httpReq it will be executed after the login operation
   */
  public static CloseableHttpResponse doService(CloseableHttpClient httpClient, HttpContext httpContext,
                                                HttpRequestBase httpReq, HttpPost logonHttpPostReq, LogonResponseHandler<Boolean> logonResultHandler, ErrorMessageHandler errorHandler) {
    Assert.notNull(httpReq, "Http request object should NOT be Null");
    Assert.notNull(httpClient, "HttpClient object should NOT be Null");

    // Clearing first means a failed logon, or one with no cookie, never leaves an id from an
    // earlier logon on this thread.
    tokenContainer.remove();
    CloseableHttpResponse logonHttpRes = null;

    try {
      // Content-Type and Accept fall back to JSON only when the caller has not set them.
      setDefaultContentTypeAsJSON(logonHttpPostReq);
      setDefaultAcceptAsJSON(logonHttpPostReq);
      logonHttpRes = httpClient.execute(logonHttpPostReq, httpContext);
      errorHandler.handleErrorMessage(logonHttpRes);
      String jsessionID = null;
      // Every Set-Cookie header and element is scanned, and the name is matched ignoring case. If
      // several JSESSIONID cookies appear, the last one wins.
      for (Header header : logonHttpRes.getHeaders("Set-Cookie")) {
        for (HeaderElement cookie : header.getElements()) {
          if (cookie.getName().equalsIgnoreCase("JSESSIONID")) {
            jsessionID = cookie.getValue();
          }
        }
      }
      HttpEntity resultEntity = logonHttpRes.getEntity();
      // The entity is copied into memory, so the handler reads a plain byte stream that stays
      // usable after the logon response is closed in finally.
      ByteArrayInputStream in = new ByteArrayInputStream(EntityUtils.toByteArray(resultEntity));
      // A false result from the handler stops the flow before the main request is sent and before
      // any id is stored.
      boolean loginResult = logonResultHandler.proccessResponse(in);
      if (!loginResult) {
        throw new SLDServiceException("Failure on login by service user");
      }

      if (jsessionID != null) {
        tokenContainer.set(jsessionID);
      }

      // The main request uses the same client and context objects as the logon. Its response is
      // returned open, so the caller must close it.
      CloseableHttpResponse execResp = httpClient.execute(httpReq, httpContext);
      errorHandler.handleErrorMessage(execResp);
      return execResp;
    } catch(SLDServiceException e) {
      // This message names the main request's URL even when the failure came from the logon step.
      logger.error(getErrorMessage(httpReq), e);
      throw e;
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      throw new SLDServiceException("Execution error", e);
    } finally {
      StreamUtils.close(logonHttpRes);
    }
  }

  public static String getErrorMessage(HttpRequestBase httpReq) {
    return "Error on accessing URL[" + httpReq.getURI().toString() + "]";
  }

  /**
   * Maps an SLD type to the servlet that hands out service user credentials. Any other value,
   * including null, throws a RuntimeException.
   */
  public static String getServletPath4ServiceUserCreation(SLDType sldType) {
    if (sldType == SLDType.OnDemand) {
      return "CreateServiceUserAndLoginToken";
    } else if (sldType == SLDType.OnPremise) {
      return "ServiceUserBindings";
    } else {
      throw new RuntimeException("invalid SLD type: " + sldType);
    }
  }

  private static void setDefaultContentTypeAsJSON(HttpRequestBase httpReq) {
    Assert.notNull(httpReq);
    if (httpReq.getFirstHeader("Content-Type") == null) {
      httpReq.setHeader(new BasicHeader("Content-Type", "application/json;odata=verbose"));
    }
  }

  private static void setDefaultAcceptAsJSON(HttpRequestBase httpReq) {
    Assert.notNull(httpReq);
    if (httpReq.getFirstHeader("Accept") == null) {
      httpReq.setHeader(new BasicHeader("Accept", "application/json"));
    }
  }
}
