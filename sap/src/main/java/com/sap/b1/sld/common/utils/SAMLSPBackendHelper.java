/*
 * Logs a client into a SAML service provider through the ECP flow, and obtains impersonated
 * session IDs from an SLD logon service. loginSPwithSAML drives the ECP path: it posts to the SP,
 * parses the PAOS-wrapped request, strips its SOAP header and posts it to the IdP with the
 * caller's JSESSIONID cookie, then posts the IdP's answer to the SP's assertion consumer URL. The
 * spContext created there is shared across these steps: it carries the SP's cookies and the
 * response consumer URL noted in step 3, which step 4 checks the IdP's answer against. The
 * impersonate methods instead post a JSON token to a LogonByServiceUser or LogonByServiceToken
 * endpoint with impersonation headers. They return the JSESSIONID from the reply's Set-Cookie
 * header when the JSON flag reports success.
 */
package com.sap.b1.sld.common.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sap.b1.sld.client.impl.ErrorMessageHandler;
import com.sap.b1.sld.client.impl.HttpClientCustomBuilder;
import com.sap.b1.sld.client.model.json.LogonByServiceTokenResponse;
import com.sap.b1.sld.client.model.json.LogonByServiceUserResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SAMLSPBackendHelper {
	private static final Logger logger = LoggerFactory.getLogger(SAMLSPBackendHelper.class);
	/**
	 * Attribute key under which forwardRequestToIdP stores the SP's consumer URL in the shared
	 * context, and from which forwardResponseToSP reads it back.
	 */
	private static final String RESPONSE_CONSUMER_URL = "responseConsumerURL";
	ErrorMessageHandler errorHandler = new ErrorMessageHandler();
	
	/**
	 * Uses a new client and a new context rather than the SP's, so the session reaches the IdP
	 * only through the explicit JSESSIONID cookie header set here.
	 */
	private CloseableHttpResponse submitSAMLRequestForm(String url, String form, String jSessionID) throws ClientProtocolException, IOException {
		CloseableHttpClient IdpClient = HttpClientCustomBuilder.initHttpClient(url.toLowerCase().startsWith("https"));
		HttpClientContext context = HttpClientContext.create();
	    HttpPost request = new HttpPost(url);
	    request.setEntity(new StringEntity(form, "UTF-8"));
	    request.setHeader("Content-Type", "text/xml");
	    // This PAOS header advertises ECP support, and the same value is sent on each SAML request
	    // in this flow.
	    request.setHeader("PAOS","ver='urn:liberty:paos:2003-08' ;'urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp'");
	    request.setHeader("Cookie", "JSESSIONID=" + jSessionID);
	    return IdpClient.execute(request, context);
	}

	/**
	 * Unlike submitSAMLRequestForm, this posts on the caller's client and context, so cookies the
	 * SP issued earlier travel with it and new ones land in that context.
	 */
	private CloseableHttpResponse submitSAMLForm(CloseableHttpClient httpClient, String url, String form, HttpContext context) throws ClientProtocolException, IOException {
	    HttpPost request = new HttpPost(url);
	    request.setEntity(new StringEntity(form, "UTF-8"));
	    request.setHeader("Content-Type", "text/xml");
	    request.setHeader("PAOS","ver='urn:liberty:paos:2003-08' ;'urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp'");
	    return httpClient.execute(request, context);
	}

	/**
	 * This is the opening ECP request. The Accept and PAOS headers tell the SP that the client can
	 * take a PAOS-wrapped SAML request.
	 */
	private CloseableHttpResponse requestSPResouce(CloseableHttpClient httpClient, String url, HttpContext context) throws ClientProtocolException, IOException {
	    HttpPost request = new HttpPost(url);
	    request.setHeader("Accept", "application/vnd.paos+xml");
	    request.setHeader("PAOS","ver='urn:liberty:paos:2003-08' ;'urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp'");
	    return httpClient.execute(request, context);
	}

	private DocumentBuilder getDocumentBuilder() {
	    DocumentBuilder parser = null;
	    try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Reject DTDs so that remote responses cannot pull in external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			parser = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			// Also reached when the parser implementation does not support the doctype feature set
			// above.
			return null;
		}
	    return parser;
	}
	
	/**
	 * Serialises the document without an XML declaration and removes every CR and LF, giving a
	 * single-line body for the next POST.
	 */
	private String getXMLText(Document doc) throws TransformerException {
	    TransformerFactory tf = TransformerFactory.newInstance();
	    Transformer transformer = tf.newTransformer();
	    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	    StringWriter writer = new StringWriter();
	    transformer.transform(new DOMSource(doc), new StreamResult(writer));
	    return writer.getBuffer().toString().replaceAll("\n|\r", "");
	}
	
	private CloseableHttpResponse forwardRequestToIdP(String jSessionID, CloseableHttpResponse spResponse, HttpContext context) throws IllegalStateException, SAXException, IOException, TransformerException {
	    DocumentBuilder parser = getDocumentBuilder();
		// The default factory is not namespace-aware, so elements below are found by their literal
		// prefixed names and match only if the response uses exactly these prefixes.
		Document document = parser.parse(spResponse.getEntity().getContent());
		// Get IdP IDP SSO URL
		NodeList nodes = document.getElementsByTagName("ns4:IDPEntry");
		// Takes the Loc attribute of the first IDPEntry as the IdP endpoint the request is sent
		// to.
		String idpSSOUrl = nodes.item(0).getAttributes().getNamedItem("Loc").getNodeValue();
		// Remove useless soap header
		NodeList headers = document.getElementsByTagName("soap-env:Header");
		// but keep the SP's response consumer URL of its PAOS header for the check of the IdP's answer
		for (Node n = headers.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
			// Text nodes between header blocks have null attributes, hence the first test. If
			// several blocks carry the attribute, the last one seen wins.
			if (n.getAttributes() != null && n.getAttributes().getNamedItem(RESPONSE_CONSUMER_URL) != null) {
				context.setAttribute(RESPONSE_CONSUMER_URL, n.getAttributes().getNamedItem(RESPONSE_CONSUMER_URL).getNodeValue());
			}
		}
		// Detaches the whole SOAP header so the IdP gets only the envelope body. This runs after
		// the loop because the loop reads from that header.
		headers.item(0).getParentNode().removeChild(headers.item(0));
		// Submit to IDP with JSESSIONID
		String form = getXMLText(document);
		return submitSAMLRequestForm(idpSSOUrl, form, jSessionID);	    		
	}

	private CloseableHttpResponse forwardResponseToSP(CloseableHttpClient httpClient, CloseableHttpResponse idpResponse, HttpContext context) throws IllegalStateException, SAXException, IOException, TransformerException {
	    DocumentBuilder parser = getDocumentBuilder();
	    Document document = parser.parse(idpResponse.getEntity().getContent());
		// Serialised with the IdP's header kept, unlike the request in forwardRequestToIdP.
		String form = getXMLText(document).replace("\r\n","");
		// Get SP ACS URL
		NodeList nodes = document.getElementsByTagName("ns5:Response");
		// The Response's AssertionConsumerServiceURL names where the IdP wants the assertion
		// posted.
		String spACSUrl = nodes.item(0).getAttributes().getNamedItem("AssertionConsumerServiceURL").getNodeValue();
		// ECP: the assertion goes only to the consumer URL that the SP itself asked for
		if (!spACSUrl.equals(context.getAttribute(RESPONSE_CONSUMER_URL))) {
			logger.error(String.format("The IdP's consumer URL [%s] is not the SP's [%s]", spACSUrl, context.getAttribute(RESPONSE_CONSUMER_URL)));
			// Returning null here makes loginSPwithSAML log an ACS failure and return null.
			return null;
		}
		// Posting with the SP client and context puts the session cookies the SP sets on success
		// into spContext.
		return submitSAMLForm(httpClient, spACSUrl, form, context);
	}
	
	/**
	 * @param url: OData service link
	 * @param jSessionID: JSESSIONID from SLD
	 * @return httpclient context holding the session cookies from the SP server
	 * return null if anything wrong
	 */

	public HttpClientContext loginSPwithSAML(String url, String jSessionID) {
		// One client and context serve both SP calls, so cookies from step 2 accompany step 4.
		CloseableHttpClient spClient = HttpClientCustomBuilder.initHttpClient(url.toLowerCase().startsWith("https"));
		HttpClientContext spContext = HttpClientContext.create();
		try { 
			// Step 1: Create and initialize HttpClient
			// Step 2: send OData request to SP to request SAML token			
			CloseableHttpResponse samlRequest = requestSPResouce(spClient, url, spContext);
			// Any status other than 200 stops the flow with null.
			if (samlRequest == null || samlRequest.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				logger.error("Incorrect saml request from SP");
				return null;
			}
			// Step 3: send SAML request to IDP with JSESSIONID 
			CloseableHttpResponse samlResponse = forwardRequestToIdP(jSessionID, samlRequest, spContext);
			if (samlResponse == null || samlResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				logger.error("Incorrect saml Response from IDP");
				return null;
			}
			// Step 4: send SAML response to SP ACS 
			CloseableHttpResponse acsReturn = forwardResponseToSP(spClient, samlResponse, spContext);
			if (acsReturn == null || acsReturn.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				logger.error("Incorrect acs Response from SP");
				return null;
			}
			// The caller gets the context, whose cookie store holds the SP session from the final
			// post.
			return spContext;
	    }
	    catch(Exception e) {
	    	logger.error(e.getMessage(), e);
	    }
		return null;
	}

	/**
	 * These three helpers remove any earlier value before setting, so each header appears once on
	 * the request.
	 */
	private void SetContentJson(HttpRequestBase request) {
	        request.removeHeaders("Content-Type");
	        request.setHeader(new BasicHeader("Content-Type", "application/json;odata=verbose"));
	}
	private void SetAcceptJson(HttpRequestBase request) {
		request.removeHeaders("Accept");
		request.setHeader(new BasicHeader("Accept", "application/json"));
	}
	/**
	 * Impersonate carries the identity to act as. For B1User, the callers build it as
	 * server##company##user.
	 */
	private void SetImpersonate(HttpRequestBase request, String impersonateType, String user){
	        request.removeHeaders("ImpersonateUserType");
	        request.setHeader(new BasicHeader("ImpersonateUserType", impersonateType));
	        request.removeHeaders("Impersonate");
	        request.setHeader(new BasicHeader("Impersonate", user));
	}
	/**
	 * Serialises the map as a flat JSON object, such as {"Token":"t","Account":"u"}. Key order is
	 * not fixed because the map is a HashMap.
	 */
	private String generateJsonParameters(Map<String, String> parameters)
	    {
	        Gson gson = new GsonBuilder().create();

	        return gson.toJson(parameters);
    }
	/**
	 * Joins with exactly one slash: a base ending in /sld and one ending in /sld/ both become
	 * …/sld/LogonByServiceUser.
	 */
	private String getLogonServiceUserUrl(String sldUrl){
		String functionUrl = sldUrl;
		if(functionUrl.endsWith("/")){
			functionUrl  += "LogonByServiceUser";
		} else {
			functionUrl  += "/LogonByServiceUser";
		}
		return functionUrl;
	}
	/**
	 * Same joining rule as getLogonServiceUserUrl, for LogonByServiceToken.
	 */
	private String getLogonServiceTokenUrl(String sldUrl){
		String functionUrl = sldUrl;
		if(functionUrl.endsWith("/")){
			functionUrl  += "LogonByServiceToken";
		} else {
			functionUrl  += "/LogonByServiceToken";
		}
		return functionUrl;
	}
	
	/**
	 * Reads only the first Set-Cookie header and matches the name case-insensitively. For example,
	 * "JSESSIONID=abc; Path=/" gives "abc". The result is null when no element has that name.
	 */
	private String getCookieFromResponse(CloseableHttpResponse response,String cookie) {
		Header cookieHeader = response.getFirstHeader("Set-Cookie");
		for (HeaderElement headerElem : cookieHeader.getElements()){
			if (headerElem != null && headerElem.getName().equalsIgnoreCase(cookie)){
				return headerElem.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Logs on with the service account and token, asking to act as the B1 user
	 * server##company##sbouser. Returns that session's JSESSIONID, or null on a failed logon or
	 * any exception.
	 */
	public String impersonateLoginSession(String sldUrl, String serviceUser, String serviceToken, String server, String company,String sbouser){
		CloseableHttpResponse  httpRes = null;
		try{
			Map<String, String> loginReqData = new HashMap<String, String>();
			loginReqData.put("Token", serviceToken);
			loginReqData.put("Account", serviceUser);
			
			HttpPost logonHttpPostReq = new HttpPost(getLogonServiceUserUrl(sldUrl));
			SetContentJson(logonHttpPostReq);
			SetAcceptJson(logonHttpPostReq);
            SetImpersonate(logonHttpPostReq, "B1User", server+"##"+company+"##"+sbouser);
            logonHttpPostReq.setEntity(new StringEntity(generateJsonParameters(loginReqData), "UTF-8"));
            
			HttpClientContext httpcontext = HttpClientContext.create();
			CloseableHttpClient sldclient = HttpClientCustomBuilder.initHttpClient(sldUrl.toLowerCase().startsWith("https"));
			httpRes = sldclient.execute(logonHttpPostReq, httpcontext);
			// Called on each reply before its body is read. An exception thrown from it reaches
			// the catch below and yields null.
			errorHandler.handleErrorMessage(httpRes);
			
			HttpEntity                         resultEntity = httpRes.getEntity();
			// The whole body is buffered and decoded as UTF-8 before Gson maps it.
			ByteArrayInputStream               in = new ByteArrayInputStream(EntityUtils.toByteArray(resultEntity));
			LogonByServiceUserResponse          resObj =  new Gson().fromJson(new InputStreamReader(in,"UTF-8"), LogonByServiceUserResponse.class);
			
			// Only the boolean inside the d wrapper decides success. The cookie comes from the
			// headers of this same reply.
			if (resObj.getD().isLogonByServiceUser()) {
				return getCookieFromResponse(httpRes,"JSESSIONID");
			}
			logger.error("Impersonate OP Login failed.");
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Impersonates a system user given only by name.
	 */
	public String impersonateODLoginSession(String sldUrl, String serviceToken, String userName){
		return impersonateODLoginSession(sldUrl, serviceToken,"SystemUser",userName);
	}
	/**
	 * Impersonates a B1 user, joining server, company and user with ## as impersonateLoginSession
	 * does.
	 */
	public String impersonateODLoginSession(String sldUrl, String serviceToken, String server, String company,String sbouser){
		return impersonateODLoginSession(sldUrl, serviceToken,"B1User",server+"##"+company+"##"+sbouser);
	}
	/**
	 * Same flow as impersonateLoginSession, but against LogonByServiceToken, with only the token
	 * in the body and the caller's user type in ImpersonateUserType.
	 */
	private String impersonateODLoginSession(String sldUrl, String serviceToken, String userType, String userName){
		CloseableHttpResponse  httpRes = null;
		try{
			Map<String, String> loginReqData = new HashMap<String, String>();
			loginReqData.put("Token", serviceToken);
			
			HttpPost logonHttpPostReq = new HttpPost(getLogonServiceTokenUrl(sldUrl));
			SetContentJson(logonHttpPostReq);
			SetAcceptJson(logonHttpPostReq);
            SetImpersonate(logonHttpPostReq, userType, userName);
            logonHttpPostReq.setEntity(new StringEntity(generateJsonParameters(loginReqData), "UTF-8"));
            
			HttpClientContext httpcontext = HttpClientContext.create();
			CloseableHttpClient sldclient = HttpClientCustomBuilder.initHttpClient(sldUrl.toLowerCase().startsWith("https"));
			httpRes = sldclient.execute(logonHttpPostReq, httpcontext);
			errorHandler.handleErrorMessage(httpRes);
			
			HttpEntity                         resultEntity = httpRes.getEntity();
			ByteArrayInputStream               in = new ByteArrayInputStream(EntityUtils.toByteArray(resultEntity));
			LogonByServiceTokenResponse          resObj =  new Gson().fromJson(new InputStreamReader(in,"UTF-8"), LogonByServiceTokenResponse.class);
			
			// A false flag is logged and falls through to null, like an exception.
			if (resObj.getD().isLogonByServiceToken()) {
				return getCookieFromResponse(httpRes,"JSESSIONID");
			}
			logger.error("Impersonate OD Login failed.");
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	
	public static void main(String[] params) {
		String jsession ="";
		@SuppressWarnings("unused")
		SAMLSPBackendHelper spHelper = new SAMLSPBackendHelper();
	}

}
