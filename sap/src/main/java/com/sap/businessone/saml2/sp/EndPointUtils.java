/*
 * Works out this service provider's SAML2 endpoint URLs, and reads an identity provider's
 * endpoints and signing certificate from its metadata. SP values come, in order, from the metadata
 * held by SAML2SPManager, then from the Override-Service-Provider-Name header, then from the
 * scheme, host, port and context path of the current request. IdP metadata is fetched over HTTP
 * from a root URL plus fixed paths, parsed, and returned as the first provider found. The getters
 * then pick the first endpoint of each kind from it. All members are static and keep no state
 * apart from the logger.
 */
package com.sap.businessone.saml2.sp;

import com.sap.b1.sld.client.impl.HttpClientCustomBuilder;
import com.sap.b1.sld.common.utils.Assert;
import com.sap.b1.sld.common.utils.StreamUtils;
import com.sap.b1.sld.common.utils.StringUtils;
import com.sap.businessone.saml2.sp.configuration.SAML2SPManager;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataEndpoint;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataParser;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataTrustedIdP;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataTrustedProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndPointUtils {

  private static final Logger logger = LoggerFactory.getLogger(EndPointUtils.class);

  public static final String SP_ACS_PATH = "/saml2/sp/acs";
  public static final String SP_SLO_PATH = "/saml2/sp/slo";

  private static final String IDP_DEFAULT_CONTEXTPATH = "/sld";
  public static final String IDP_DEFAULT_ROOT_URL = "/sld/sld0100.svc";
  public static final String IDP_METADATA_PATH = "/saml2/idp/metadata";
  public static final String IDP_EXT_METADATA_PATH = "/saml2/idp/extMetadata";

  public static final String IDP_SSO_PATH = "/saml2/idp/sso";
  public static final String IDP_SLO_PATH = "/saml2/idp/slo";
  public static final String IDP_ARS_PATH = "/saml2/idp/ars";

  /**
   * Header whose value is used as the SP base URL when no SP metadata is configured; the ACS and
   * SLO paths are appended to it.
   */
  public static final String OverrideServiceProvider = "Override-Service-Provider-Name";

  /**
   * Finds out that IDP should use external address or not from a given HTTP request
   * @param httpReq Request to perform checking
   * @return <code>True</code> IDP should use external address ; Otherwise <code>false</code>
   */
  public static boolean hasExtAddressFlag(HttpServletRequest httpReq) {
        /*
         * Firstly looks from req parameter
         */
    String extFlag = httpReq.getParameter("isExt");
    // A present isExt parameter decides alone: any value other than true, on or 1 (any case)
    // returns false without looking at the headers.
    if (extFlag != null) {
      if (extFlag.equalsIgnoreCase("true") || extFlag.equalsIgnoreCase("on") || extFlag.equalsIgnoreCase("1")) {
        return true;
      }
      return false;
    }
        /*
         * Secondly looks from HTTP headers
         */
    extFlag = httpReq.getHeader("sap_b1_extAddress");
    // Header spellings are tried in order and the first present one is used, so
    // "sap_b1_extAddress: no" wins over "sap-b1-extAddress: true" and gives false.
    if (extFlag == null) {
      extFlag = httpReq.getHeader("sap-b1-extAddress");
    }
    if (extFlag == null) {
      extFlag = httpReq.getHeader("sap.b1.extAddress");
    }
    if (extFlag != null
        && (extFlag.equalsIgnoreCase("true") || extFlag.equalsIgnoreCase("on") || extFlag.equalsIgnoreCase("1"))) {
      if (logger.isDebugEnabled()) {
        logger.debug("Customized HTTP header found; Use IDP's external address");
      }
      return true;
    }
    return false;
  }

  public static String getSPName(HttpServletRequest request) {
        /*
         * First, tries to get from configuration
         */
    if (SAML2SPManager.getSAML2SPMetadata() != null) {
      return SAML2SPManager.getSAML2SPMetadata().getSPName();
    }
        /*
         * Secondly, tries to get from HTTP header
         */
    String spName = request.getHeader(OverrideServiceProvider);
    if (spName != null) {
      return spName;
    }
        /*
         * Last, calculates with the request context path
         */
    return getContextURL(request);
  }

  public static String getSPSLOURL(HttpServletRequest request) {
        /*
         * First, tries to get from configuration
         */
    if (SAML2SPManager.getSAML2SPMetadata() != null) {
      return SAML2SPManager.getSAML2SPMetadata().getSLOURL();
    }
        /*
         * Secondly, tries to get from HTTP header
         */
    String spName = request.getHeader(OverrideServiceProvider);
    if (spName != null) {
      return spName + SP_SLO_PATH;
    }
        /*
         * Last, calculates with the request context path
         */
    return getContextURL(request) + SP_SLO_PATH;
  }

  public static String getSPRootURL(HttpServletRequest httpReq) {
    // Unlike getContextURL, this always includes the port and adds a t parameter with the current
    // time in milliseconds, so repeated calls normally return different strings.
    String spRootURL = httpReq.getScheme() + "://" + httpReq.getServerName() + ":" + httpReq.getServerPort()
        + httpReq.getContextPath() + "?t=" + System.currentTimeMillis();
    if (logger.isDebugEnabled()) {
      logger.debug("SP's root URL: " + spRootURL);
    }
    return spRootURL;
  }

  public static boolean isSPSLOURL(HttpServletRequest httpRequest) {
    if (logger.isDebugEnabled()) {
      logger.debug("Servlet Path: " + httpRequest.getServletPath());
    }
    // Exact, case-insensitive comparison with the servlet path: "/SAML2/SP/SLO" matches but
    // "/saml2/sp/slo/x" does not.
    if (httpRequest.getServletPath().equalsIgnoreCase(SP_SLO_PATH)) {
      return true;
    }
    return false;
  }

  public static boolean isSPACSURL(HttpServletRequest httpRequest) {
    if (logger.isDebugEnabled()) {
      logger.debug("Servlet Path: " + httpRequest.getServletPath());
    }
    if (httpRequest.getServletPath().equalsIgnoreCase(SP_ACS_PATH)) {
      return true;
    }
    return false;
  }

  public static String getSPACSURL(HttpServletRequest request) {
        /*
         * First, tries to get from configuration
         */
    if (SAML2SPManager.getSAML2SPMetadata() != null) {
      return SAML2SPManager.getSAML2SPMetadata().getACSURL();
    }
        /*
         * Secondly, tries to get from HTTP header
         */
    String spName = request.getHeader(OverrideServiceProvider);
    if (spName != null) {
      return spName + SP_ACS_PATH;
    }
        /*
         * Last, calculates with the request context path
         */
    return getContextURL(request) + SP_ACS_PATH;
  }

  private static String getContextURL(HttpServletRequest request) {
    String contextURI = request.getContextPath();
    String requestURL = request.getRequestURL().toString();
    String[] urlInfo = StringUtils.getHostInfoFromURL(requestURL);
    String port = urlInfo[2].equalsIgnoreCase("443")
        || urlInfo[2].equalsIgnoreCase("80") ? "" : ":" + urlInfo[2];
    StringBuilder sb = new StringBuilder();
    sb.append(urlInfo[0]).append("://").append(urlInfo[1]).append(port).append(contextURI);
    return sb.toString();
  }

  public static String getIDPHostURLFromMetadata(SAML2MetadataTrustedIdP provider) {
    List<SAML2MetadataEndpoint> endpoints = provider.getSingleSignOnEndpoints();
    String location = null;
    int pathPivot = 0;
    if (endpoints != null && endpoints.size() > 0) {
      location = endpoints.get(0).getLocation();
      pathPivot = location.indexOf("/", "https://".length());
      return location.substring(0, pathPivot);
    }
    logger.error("Invalid SSO endpoints: " + endpoints);
    return null;
  }

  public static String getSSOURLFromIDPMetadata(SAML2MetadataTrustedIdP provider) {
    List<SAML2MetadataEndpoint> endpoints = provider.getSingleSignOnEndpoints();
    if (endpoints != null && endpoints.size() > 0) {
      // As in the other endpoint getters, only the first listed endpoint is returned, and null
      // means the metadata lists none.
      return endpoints.get(0).getLocation();
    }
    return null;
  }

  public static String getSLOAddressFromMetadata(SAML2MetadataTrustedIdP provider) {
    List<SAML2MetadataEndpoint> endpoints = provider.getSingleLogoutEndpoints();
    if (endpoints != null && endpoints.size() > 0) {
      return endpoints.get(0).getLocation();
    }
    return null;
  }

  public static String getARSURLFromMetadata(SAML2MetadataTrustedIdP provider) {
    List<SAML2MetadataEndpoint> endpoints = provider.getArtifactResolutionEndpoints();
    if (endpoints != null && endpoints.size() > 0) {
      return endpoints.get(0).getLocation();
    }
    return null;
  }

  public static X509Certificate getIDPX509CertificateFromMetadata(SAML2MetadataTrustedIdP provider) {
    // The signing certificate string is decoded from Base64 before parsing; a CertificateException
    // is logged and turned into null rather than thrown.
    byte[] certRaw = Base64.decodeBase64(provider.getSigningCertificateString());
    try {
      CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
      return (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certRaw));
    } catch (CertificateException e) {
      logger.error("Error on generating X509Certificate from IDP metadata", e);
      return null;
    }
  }

  public static SAML2MetadataTrustedIdP getIDPSAML2Metadata(String idpRootURL) {
    String reqUrl = idpRootURL + IDP_DEFAULT_CONTEXTPATH + IDP_METADATA_PATH;

    return loadIDPSAML2Metadata(reqUrl);
  }

  public static SAML2MetadataTrustedIdP getIDPExtSAML2Metadata(String idpRootURL) {
    // Same fetch as getIDPSAML2Metadata but from the extMetadata path; it likewise returns null on
    // failures inside the fetch.
    String reqUrl = idpRootURL + IDP_DEFAULT_CONTEXTPATH + IDP_EXT_METADATA_PATH;

    return loadIDPSAML2Metadata(reqUrl);
  }

  private static SAML2MetadataTrustedIdP loadIDPSAML2Metadata(String idpMetadataFullURL) {
    Assert.notNull(idpMetadataFullURL);
    CloseableHttpClient httpClient = HttpClientCustomBuilder.initHttpClient(
        idpMetadataFullURL.startsWith("https://"));
    CloseableHttpResponse httpResp = null;
    try {
      HttpGet metadataGet = new HttpGet(idpMetadataFullURL);
      httpResp = httpClient.execute(metadataGet);
      int statusCode = httpResp.getStatusLine().getStatusCode();
      // Any status other than 200 is logged with the response body and thrown. The catch below
      // handles that exception too, so a failure inside the try reaches callers as null.
      if (statusCode != HttpStatus.SC_OK) {
        String errorContent = StringUtils.getStringFromInputStream(httpResp.getEntity().getContent());

        logger.error("Error resposne when retrieving SAML2 IDP metadata: " + errorContent);

        throw new RuntimeException("Failure on retrieving SAML2 IDP metadata from " + idpMetadataFullURL);
      }
      List<SAML2MetadataTrustedProvider> providers = SAML2MetadataParser.parseSAML2Metadata(httpResp.getEntity()
          .getContent());
      // Only the first parsed provider is returned; an empty list or a provider of another type
      // raises an exception that the catch turns into null.
      return (SAML2MetadataTrustedIdP) providers.get(0);
    } catch (Exception e) {
        /*
         * Error happens when retrieving or parsing metadata
         */
      logger.error(String.format("Error on retrieving remote Idp metadata by URL[%s]", idpMetadataFullURL), e);
    } finally {
      // Runs on every path, so the response and client are closed whether the metadata was
      // returned, rejected or failed to parse.
      StreamUtils.close(httpResp);
      try {
        if (httpClient != null) {
          httpClient.close();
        }
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
      }
    }
    return null;
  }
}
