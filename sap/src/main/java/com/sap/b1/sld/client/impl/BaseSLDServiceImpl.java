/*
 * Acts as the client for an SLD service that speaks verbose OData over Apache HttpClient. It
 * registers an SP component or finds an existing one, binds it to a service unit by database,
 * reads, updates and deletes its entry, and queries access rights, system information, SLD details
 * and tenants. Most calls go through doService, which logs on as the service user and then runs
 * the request with the shared httpClient and httpContext, and errorHandler turns failure responses
 * into exceptions. Subclasses must set context and the logon fields, then call doInit before any
 * request, and must supply the parsing of the logon response. Gson maps each response body into a
 * model whose "d" wrapper holds the results.
 */
package com.sap.b1.sld.client.impl;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.sap.b1.sld.client.Context;
import com.sap.b1.sld.client.SLDService;
import com.sap.b1.sld.client.SLDType;
import com.sap.b1.sld.client.crypto.DKeyBaseService;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.SPInfo.SPType;
import com.sap.b1.sld.client.model.SPInfoBeanFactory;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.client.model.json.GenericErrorMessageResponse;
import com.sap.b1.sld.client.model.json.GenericSPRegistrationResponse;
import com.sap.b1.sld.client.model.json.GetSLDDetailResponse;
import com.sap.b1.sld.client.model.json.GetSLDDetailResponse.DetailInformation;
import com.sap.b1.sld.client.model.json.GetSPInforResponse;
import com.sap.b1.sld.client.model.json.GetServiceUnitByDBInstanceNameResponse;
import com.sap.b1.sld.client.model.json.GetSystemInformationResponse;
import com.sap.b1.sld.client.model.json.GetSystemInformationResponse.SystemInfoElement;
import com.sap.b1.sld.client.model.json.GetTenantsWithCompanyDBResponse;
import com.sap.b1.sld.client.model.json.QuerySPInforResponse;
import com.sap.b1.sld.common.utils.Assert;
import com.sap.b1.sld.common.utils.StreamUtils;
import com.sap.b1.sld.common.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSLDServiceImpl implements SLDService {
	private static final Logger logger = LoggerFactory.getLogger(BaseSLDServiceImpl.class);

	/**
	 * Supplies the service URL, SP identity, entity names, credentials and encryption algorithm;
	 * it must be set before doInit, because initHttpClient reads it.
	 */
	protected Context context;
	/**
	 * Logon endpoint, resolved through getFullURL; it must be non-empty, because getFullURL
	 * asserts on it during every logged-on call.
	 */
	protected String logonByServiceUser_serviceName;
	/**
	 * When true, the logon JSON carries an Account field with the user name next to the Token.
	 */
	protected boolean logonByServiceUser_needAccount;

	/**
	 * Stays null until initErrorMessageHandler runs, so no request path works before doInit.
	 */
	protected ErrorMessageHandler errorHandler;
	protected CloseableHttpClient httpClient;

	/**
	 * One context per instance, passed to every execute call, so any state the client keeps in it
	 * after the logon carries over to later requests.
	 */
	protected HttpContext httpContext;

	protected SLDType sldType;

	protected BaseSLDServiceImpl() {
		this.httpContext = new BasicHttpContext();
	}

	/**
	 * Reads context, so context has to be assigned before this runs.
	 */
	private void initHttpClient() {
		httpClient = HttpClientCustomBuilder.initHttpClient(context);
	}



	/**
	 * Sends the app identity header only when both its name and its value are non-null. Accept and
	 * Content-Type are then forced to JSON on every request, replacing any earlier values.
	 */
	protected void populateMandatoryHeaders(HttpRequestBase httpReq) {
		if (context.getAppIdentityName() != null && context.getAppIdentityValue() != null) {
			httpReq.setHeader(new BasicHeader(context.getAppIdentityName(), context.getAppIdentityValue()));
		}

		setAcceptAsJSON(httpReq);
		setContentTypeAsJSON(httpReq);
	}



	private static void setContentTypeAsJSON(HttpRequestBase httpReq) {
		Assert.notNull(httpReq);
		// Removing first clears every earlier Content-Type, including several added with
		// addHeader, so the request ends with exactly one.
		httpReq.removeHeaders(HttpHeaders.CONTENT_TYPE);
		httpReq.setHeader(new BasicHeader(HttpHeaders.CONTENT_TYPE, "application/json;odata=verbose"));
	}

	private static void setAcceptAsJSON(HttpRequestBase httpReq) {
		Assert.notNull(httpReq);
		httpReq.removeHeaders(HttpHeaders.ACCEPT);
		httpReq.setHeader(new BasicHeader(HttpHeaders.ACCEPT, "application/json"));
	}

	/**
	 * Looks only at the first Set-Cookie header and returns the value of its element named
	 * JSESSIONID, compared without case, or null when no element matches.
	 */
	protected String getJsessionID(CloseableHttpResponse httpRes) {
		Header cookieHeader = httpRes.getFirstHeader("Set-Cookie");
		for (HeaderElement headerElem : cookieHeader.getElements()) {
			if (headerElem == null)
				continue;
			if (headerElem.getName().equalsIgnoreCase("JSESSIONID")) {
				return headerElem.getValue();
			}
		}

		return null;
	}

	/**
	 * Sends no logon and runs no error handling. The caller gets the raw response, must close it,
	 * and receives any exception unchanged.
	 */
	protected CloseableHttpResponse doDirectExecute(HttpRequestBase httpReq) throws Exception {
		populateMandatoryHeaders(httpReq);
		return httpClient.execute(httpReq, httpContext);
	}

	/**
	 * Same as doService but without the logon step, so it relies on a session set up earlier on
	 * the same client and context. An SLDServiceException, including one from errorHandler, passes
	 * through unchanged; any other failure is logged and wrapped. The caller owns the returned
	 * response.
	 */
	protected CloseableHttpResponse doServiceWithoutInnerLogin(CloseableHttpClient httpClient, HttpContext httpContext,
			HttpRequestBase httpReq) {
		Assert.notNull(httpReq, "Http request object should NOT be Null");
		Assert.notNull(httpClient, "HttpClient object should NOT be Null");

		populateMandatoryHeaders(httpReq);
		try {

			CloseableHttpResponse execResp = httpClient.execute(httpReq, httpContext);
			this.errorHandler.handleErrorMessage(execResp);
			return execResp;
		} catch (SLDServiceException e) {
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new SLDServiceException("Execution error", e);
		}
	}

	/**
	 * Headers are set first, then a logon POST is sent before the real request, so every call
	 * costs two round trips on the same client and context.
	 */
	private CloseableHttpResponse doService(CloseableHttpClient httpClient, HttpContext httpContext,
			HttpRequestBase httpReq) {
		Assert.notNull(httpReq, "Http request object should NOT be Null");
		Assert.notNull(httpClient, "HttpClient object should NOT be Null");

		populateMandatoryHeaders(httpReq);

		try {
			// logonByServiceUser throws on transport or error responses; a false result from the
			// subclass parser is turned into an exception here.
			boolean loginResult = logonByServiceUser(context.getServiceUserCredential());
			if (!loginResult) {
				throw new SLDServiceException("Failure on login by service user");
			}

			CloseableHttpResponse execResp = httpClient.execute(httpReq, httpContext);
			this.errorHandler.handleErrorMessage(execResp);
			return execResp;
		} catch (SLDServiceException e) {
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new SLDServiceException("Execution error", e);
		}
	}

	@Override
	public boolean canUserAccessCompany(Integer userID, String dbserverName, String companyDBName, String sboUserCode) {
		Assert.notNull(userID, "User ID can't be Null");

		String reqURL = context.getSLDServiceURL() + "Users(" + userID + ")/CanAccessCompany?" + "DBInstance="
				+ StringUtils.encodeURL("'" + dbserverName + "'") + "&CompanyDB="
				+ StringUtils.encodeURL("'" + companyDBName + "'") + "&SBOUser="
				+ StringUtils.encodeURL("'" + sboUserCode + "'");

		if (logger.isDebugEnabled()) {
			logger.debug("URL for CanAccessCompany: " + reqURL);
		}
		HttpGet httpReq = new HttpGet(reqURL);

		CloseableHttpResponse httpRes = null;
		try {
			httpRes = doService(httpReq);
			String jsonRes = StringUtils.getStringFromInputStream(httpRes.getEntity().getContent());
			if (logger.isDebugEnabled()) {
				logger.debug("Reponse of CanAccessCompany: " + jsonRes);
			}

			String result = null;
			// Walks the shape {"d":{"CanAccessCompany":...}} by hand. nextString also accepts a
			// JSON number and returns its text, which is why "1" is accepted alongside "true".
			JsonReader reader = new JsonReader(new java.io.StringReader(jsonRes));
			try {
				reader.beginObject();
				String tagName = reader.nextName();
				if (tagName.equals("d")) {
					reader.beginObject();
					while (reader.hasNext()) {
						String nexttagName = reader.nextName();
						if (nexttagName.equalsIgnoreCase("CanAccessCompany")) {
							result = reader.nextString();
						}
					}
					reader.endObject();
				}
				reader.endObject();
			} finally {
				reader.close();
			}

			// A missing field or any other value, such as "false" or "0", gives false.
			if (result != null && (result.equalsIgnoreCase("true") || result.equalsIgnoreCase("1"))) {
				return true;
			} else {
				return false;
			}

		} catch (SLDServiceException e) {
			throw e;
		} catch (Exception e) {
			logger.error(getErrorMessage(reqURL), e);
			throw new SLDServiceException("Execution error", e);
		} finally {
			StreamUtils.close(httpRes);
		}
	}

	@Override
	public CloseableHttpResponse doService(HttpRequestBase httpReq) {
		return doService(httpClient, httpContext, httpReq);
	}

	@Override
	public void deleteRegisteredSPServer() {
		deleteRegisteredSPServer(context.getSPIdentity());
	}

	/**
	 * Sends DELETE to EntityName(id) and treats 200 or 204 as success. Any other status and any
	 * exception, including one thrown by errorHandler, is only logged, so the caller never learns
	 * of a failure.
	 */
	private void deleteRegisteredSPServer(String componentID) {
		Assert.hasLength(componentID, "Component ID of SP is mandatory");
		String reqURL = context.getSLDServiceURL() + String.format("%s(%s)", context.getSPEntityName(), componentID);
		CloseableHttpResponse httpRes = null;
		HttpDelete httpDelete = new HttpDelete(reqURL);
		try {
			httpRes = doService(httpDelete);
			int returnCode = httpRes.getStatusLine().getStatusCode();

			if (returnCode == HttpStatus.SC_OK || returnCode == HttpStatus.SC_NO_CONTENT) {
				return;
			}
			logger.error(
					String.format("Delete request [%s] returns HTTP code %s", getErrorMessage(reqURL), returnCode));
		} catch (Exception e) {
			logger.error(getErrorMessage(reqURL), e);
		} finally {
			StreamUtils.close(httpRes);
		}
	}

	/**
	 * Copies the ID and name. AccessURL falls back to Link when it is null, and external URLs are
	 * added only when ServerDetail exists. MetaData is decoded when Base64.isBase64 accepts it;
	 * that check looks only at the characters, so any value made of Base64 alphabet characters is
	 * decoded, and anything else is stored as it is.
	 */
	private void populateRegisteredSPInfo(SPInfo spInfo, GetSPInforResponse resObj) {
		spInfo.setIdentity(resObj.getD().getID());
		spInfo.setName(resObj.getD().getName());

		String accessURL = resObj.getD().getAccessURL();
		if (accessURL == null)
			accessURL = resObj.getD().getLink();
		spInfo.setAccessURL(accessURL);

		if (resObj.getD().getServerDetail() != null) {
			spInfo.addExtAccessURL(resObj.getD().getServerDetail().getExternalUrls());
		}

		if (!StringUtils.isEmpty(resObj.getD().getMetaData())) {
			if (Base64.isBase64(resObj.getD().getMetaData())) {
				spInfo.setMetaData(StringUtils.decodeBase64(resObj.getD().getMetaData()));
			} else {
				spInfo.setMetaData(resObj.getD().getMetaData());
			}
		}
	}

	/**
	 * Picks the cloud or the on-premise JSON form, POSTs it to the SP entity collection and reads
	 * back the new ID. Every failure, including the empty-ID exception thrown below, is caught and
	 * logged, so the method returns null instead of throwing. spInfo gets its identity only on
	 * success.
	 */
	private String performRegistration(SPInfo spInfo) {
		String jsonData = null;
		if (context.isCloudSolution()) {
			jsonData = spInfo.toJSON4CloudRegistration();
		} else {
			jsonData = spInfo.toJSON4Regisration();
		}

		if (logger.isDebugEnabled()) {
			logger.debug("JSON for registration: " + jsonData);
		}
		HttpPost registerPost = new HttpPost(context.getSLDServiceURL() + context.getSPEntityName());
		CloseableHttpResponse httpRes = null;
		try {
			registerPost.setEntity(new StringEntity(jsonData, "UTF-8"));
			httpRes = doService(registerPost);
			GenericSPRegistrationResponse resObj = new Gson().fromJson(
					new InputStreamReader(httpRes.getEntity().getContent()), GenericSPRegistrationResponse.class);
			String compID = resObj.getD().getID();
			if (compID == null || compID.trim().isEmpty()) {
				throw new SLDServiceException("SP registration is failed; please check log for more detail");
			}

			spInfo.setIdentity(compID);
			return compID;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			StreamUtils.close(httpRes);
		}
		return null;
	}

	@Override
	public void doServiceUnitBinding(String dbInstance, SPInfo spInfo) {
		if (spInfo.getSPType() == SPType.NonManagedEntity) {
			throw new SLDServiceException(
					"Service unit binding is not allowed for components which are not registered into SLD");
		}

		if (spInfo.getIdentity() == null) {
			String compID = getComponentIDByUniqueAccessURL(spInfo.getSPType(), spInfo.getAccessURL());
			spInfo.setIdentity(compID);
		}

		String sunitID = getServiceUnitIDByDB(dbInstance);

		if (sunitID == null) {
			throw new SLDServiceException(String.format("Can't find any service unit contains DB instance[%s]",
					dbInstance));
		}

		perfromDBBinding(spInfo, sunitID);
	}

	/**
	 * Links the two sides in one of two directions, using POST tunnelled as MERGE through the
	 * X-HTTP-METHOD header. For example, with identity 42, unit 7 and a dominant binding, the
	 * target is EntityName(42) with body {"ID":"42",
	 * "ServiceUnit":{"__metadata":{"uri":"<url>ServiceUnits(7)"}}}. Otherwise the target is
	 * ServiceUnits(7), and the property named by getNameInServiceUnit points at EntityName(42).
	 */
	private boolean perfromDBBinding(SPInfo spInfo, String sunitID) {
		String reqData = null;
		String targetURL = null;
		// Either the component links to the service unit, or the service unit links to the component
		if (spInfo.isDominantSUBinding()) {
			targetURL = context.getSLDServiceURL() + spInfo.getEntityName() + "(" + spInfo.getIdentity() + ")";
			reqData = String.format("{\"ID\":\"%s\", \"%s\":{\"__metadata\":{\"uri\":\"%s%s(%s)\"}}}",
					spInfo.getIdentity(), "ServiceUnit", context.getSLDServiceURL(),
					"ServiceUnits", sunitID);
		} else {
			targetURL = context.getSLDServiceURL() + "ServiceUnits" + "(" + sunitID + ")";
			reqData = String.format("{\"ID\":\"%s\", \"%s\":{\"__metadata\":{\"uri\":\"%s%s(%s)\"}}}", sunitID,
					spInfo.getNameInServiceUnit(), context.getSLDServiceURL(), spInfo.getEntityName(),
					spInfo.getIdentity());
		}

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("DB binding: URL [%s], JSON data [%s]", targetURL, reqData));
		}
		try {
			HttpPost bindingPost = new HttpPost(targetURL);

			setContentTypeAsJSON(bindingPost);

			bindingPost.addHeader("X-HTTP-METHOD", "MERGE");
			bindingPost.setEntity(new StringEntity(reqData, "UTF-8"));

			// No logon is sent here. Both callers run getServiceUnitIDByDB through doService just
			// before, which logs on with the same client and context. The response is closed at
			// once, because only errorHandler's verdict matters.
			StreamUtils.close(doServiceWithoutInnerLogin(httpClient, httpContext, bindingPost));

			// Failures always throw, so the method never returns false.
			return true;
		} catch (Exception e) {
			logger.error(String.format("Error on performing binding %s with ID %s to service unit %s",
					spInfo.getEntityName(), spInfo.getIdentity(), sunitID), e);

			throw new SLDServiceException(e);
		}
	}

	/**
	 * Finds the service unit whose navigation property, named by getEntityNameInSU, has an ID
	 * equal to this SP's identity; %20 and %27 are an encoded space and quote. With property X and
	 * identity 5, the filter reads X/ID eq '5'.
	 */
	private String getBoundServiceUnitID() {

		String sunitID = null;

		String suReqURL = context.getSLDServiceURL() + "ServiceUnits?$filter=" + context.getSPInfo().getEntityNameInSU()
				+ "/ID%20eq%20%27" + context.getSPIdentity() + "%27";

		CloseableHttpResponse httpRes = null;
		try {
			HttpGet getReq = new HttpGet(suReqURL);
			httpRes = doService(httpClient, httpContext, getReq);

			GetServiceUnitByDBInstanceNameResponse suObj = new Gson().fromJson(
					new InputStreamReader(httpRes.getEntity().getContent()),
					GetServiceUnitByDBInstanceNameResponse.class);

			this.errorHandler.handleErrorMessage(httpRes);

			// An empty result gives null. When several units match, the first one in the response
			// is used.
			if (suObj == null || suObj.getD().getResults().length == 0) {

				logger.info(String.format("Can't find related ServiceUnit by Component %s with ID %s by URL %s",
						context.getSPInfo().getEntityNameInSU(), context.getSPIdentity(), suReqURL));
				return null;
			}

			sunitID = suObj.getD().getResults()[0].getID();

			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Service unit with ID %s had been found by Component %s with ID %s", sunitID,
						context.getSPInfo().getEntityNameInSU(), context.getSPIdentity()));
			}

		} catch (SLDServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new SLDServiceException(getErrorMessage(suReqURL), e);
		} finally {
			StreamUtils.close(httpRes);
		}

		return sunitID;
	}

	/**
	 * Finds a service unit through CommonDatabase/DatabaseInstance/Name; boundDB is placed between
	 * the encoded quotes as given. Returns null when nothing matches and the first ID when several
	 * do.
	 */
	private String getServiceUnitIDByDB(String boundDB) {

		String sunitID = null;

		String suReqURL = context.getSLDServiceURL() + "ServiceUnits"
				+ "?$filter=CommonDatabase/DatabaseInstance/Name%20eq%20%27" + boundDB + "%27";

		CloseableHttpResponse httpRes = null;
		try {
			HttpGet getReq = new HttpGet(suReqURL);
			httpRes = doService(httpClient, httpContext, getReq);

			GetServiceUnitByDBInstanceNameResponse suObj = new Gson().fromJson(
					new InputStreamReader(httpRes.getEntity().getContent()),
					GetServiceUnitByDBInstanceNameResponse.class);

			this.errorHandler.handleErrorMessage(httpRes);

			if (suObj == null || suObj.getD().getResults().length == 0) {

				logger.info("Can't find related ServiceUnit by DB name " + boundDB + ", with URL request: " + suReqURL);
				return null;
			}

			sunitID = suObj.getD().getResults()[0].getID();

			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Service unit with ID %s had been found by DB name %s", sunitID, boundDB));
			}

		} catch (SLDServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new SLDServiceException(getErrorMessage(suReqURL), e);
		} finally {
			StreamUtils.close(httpRes);
		}

		return sunitID;
	}

	@Override
	public String doSPRegistration(SPInfo spInfo) {

		Assert.notNull(spInfo.getSPType(), "SP type should not be NULL");

		String compID = getComponentIDByUniqueAccessURL(spInfo.getSPType(), spInfo.getAccessURL());
		if (compID == null) {

			compID = performRegistration(spInfo);
		}

		spInfo.setIdentity(compID);

		String boundDB = null;
		if (spInfo.isDBBindingRequired()) {
			boundDB = spInfo.getBoundDBName();
			if (boundDB == null) {
				logger.info("DB info for binding is not provided;skip DB binding");
				return spInfo.getIdentity();
			}

			String sunitID = getServiceUnitIDByDB(boundDB);
			if (sunitID == null) {
				logger.warn(String.format("Can't find servic unit of DB %s;skip DB binding", boundDB));
				return spInfo.getIdentity();
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Start to bind with DB: " + boundDB);
			}

			try {

				perfromDBBinding(spInfo, sunitID);
			} catch (Exception e) {
				logger.warn(String.format("Binding failure for provided DB %s", boundDB), e);
			}
		}

		return spInfo.getIdentity();
	}

	/**
	 * Only the SP type of the argument is checked. The entity deleted is the context's identity,
	 * with the detail entity expanded in the URL. An SLDServiceException propagates, and other
	 * failures are only logged.
	 */
	public void doSPUnregistration(SPInfo spInfo) {
		Assert.notNull(spInfo.getSPType(), "SP type should not be NULL");
		SPInfo exitsSPInfo = getRegisteredSPInfo();
		if (exitsSPInfo == null) {
			logger.warn(String.format("No entity [%s] exists with ID %s , skip unregistration",
					context.getSPEntityName(), context.getSPIdentity()));

			return;
		}

		String reqURL = context.getSLDServiceURL()
				+ String.format("%s(%s)?$expand=%s", context.getSPEntityName(), context.getSPIdentity(),
						context.getSPDetailEntityName());

		try {
			HttpDelete httpDelete = new HttpDelete(reqURL);
			StreamUtils.close(doService(httpDelete));
		} catch (SLDServiceException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Error on deleting entity ", e);
		}
	}

	/**
	 * Non-managed SPs have no SLD entry, so null is returned without a request. Elements 1 and 2
	 * of getHostInfoFromURL's array are used as name and name:port; for "srv" and "40000", the
	 * entity set named after the enum is filtered on Name eq 'srv' or Name eq 'srv:40000'.
	 */
	public String getComponentIDByUniqueAccessURL(SPType spType, String spUniqueURL) {
		if (SPType.NonManagedEntity == spType) {
			return null;
		}

		Assert.notNull(spUniqueURL);

		String[] hostInfo = StringUtils.getHostInfoFromURL(spUniqueURL);
		String spUniqueName = hostInfo[1];
		String spUnqiueHost = hostInfo[1] + ":" + hostInfo[2];
		String reqURL = context.getSLDServiceURL() + spType.name() + "?$filter=Name%20eq%20%27" + spUniqueName
				+ "%27%20or%20Name%20eq%20%27" + spUnqiueHost + "%27";
		CloseableHttpResponse httpRes = null;
		try {
			HttpGet httpReq = new HttpGet(reqURL);
			setAcceptAsJSON(httpReq);
			httpRes = doService(httpReq);
			QuerySPInforResponse resObj = new Gson().fromJson(
					new InputStreamReader(httpRes.getEntity().getContent()), QuerySPInforResponse.class);
			if (resObj == null || resObj.getD() == null || resObj.getD().getResults() == null) {
				logger.info(String.format("Can't find corresponding %s by given URL %s",
						this.context.getSPEntityName(), spUniqueURL));
				return null;
			}

			// Zero matches or several matches both give null, so the caller treats an ambiguous
			// lookup as not registered.
			if (resObj.getD().getResults().length != 1) {
				logger.info(String.format("Can't find unqiue %s by given URL %s", this.context.getSPEntityName(),
						spUniqueURL));
				return null;
			}

			return resObj.getD().getResults()[0].getID();
		} catch (Exception e) {
			logger.error(getErrorMessage(reqURL), e);
			return null;
		} finally {
			StreamUtils.close(httpRes);
		}

	}

	/**
	 * Expands the detail entity only when the context names one. The bean comes from the factory
	 * by the context's SP type and is then filled from the response. Every exception is logged and
	 * rethrown as SLDServiceException, so the method never returns null.
	 */
	private SPInfo getRegisteredSPInfo(String componentID) {
		Assert.hasLength(componentID, "Component ID of SP is mandatory");
		String reqURL = null;
		if (context.getSPDetailEntityName() != null) {
			reqURL = context.getSLDServiceURL()
					+ String.format("%s(%s)?$expand=%s", context.getSPEntityName(), context.getSPIdentity(),
							context.getSPDetailEntityName());
		} else {
			reqURL = context.getSLDServiceURL()
					+ String.format("%s(%s)", context.getSPEntityName(), context.getSPIdentity());
		}
		CloseableHttpResponse httpRes = null;
		try {
			HttpGet httpReq = new HttpGet(reqURL);
			setAcceptAsJSON(httpReq);
			SPInfo spInfo = SPInfoBeanFactory.getSPInfo(context.getSPInfo().getSPType());

			httpRes = doService(httpReq);
			GetSPInforResponse resObj = new Gson().fromJson(
					new InputStreamReader(httpRes.getEntity().getContent()), GetSPInforResponse.class);

			populateRegisteredSPInfo(spInfo, resObj);
			return spInfo;
		} catch (IllegalStateException e) {
			logger.error(getErrorMessage(reqURL), e);
			throw new SLDServiceException(e);
		} catch (IOException e) {
			logger.error(getErrorMessage(reqURL), e);
			throw new SLDServiceException(e);
		} catch (Exception e) {
			logger.error(getErrorMessage(reqURL), e);
			throw new SLDServiceException(e);
		} finally {
			StreamUtils.close(httpRes);
		}
	}

	@Override
	public SPInfo getRegisteredSPInfo() {

		// Returns an empty factory bean without any request for SPs not managed in SLD.
		if (context.getSPInfo().getSPType() == SPType.NonManagedEntity) {
			if (logger.isInfoEnabled())
				logger.info("The entity of this SP is not managed in SLD");

			return SPInfoBeanFactory.getSPInfo(SPType.NonManagedEntity);
		}

		return getRegisteredSPInfo(context.getSPIdentity());
	}

	@Override
	public void updateRegisteredSPInfo(SPInfo spInfo) {
		Assert.notNull(spInfo);

		if (!spInfo.isValid()) {
			throw new SLDServiceException("The infor of SP is invalid with data: " + spInfo);
		}

		String reqURL = context.getSLDServiceURL()
				+ String.format("%s(%s)", context.getSPEntityName(), context.getSPIdentity());

		StringBuilder sb = new StringBuilder();
		sb.append("{\"ID\":").append(context.getSPIdentity());
		if (!StringUtils.isEmpty(spInfo.getAccessURL()))
			sb.append(", \"AccessURL\":\"" + spInfo.getAccessURL() + "\"");
		if (spInfo.getSPType() == SPType.B1ServiceLayers && !StringUtils.isEmpty(spInfo.getServerType()))
			sb.append(", \"ServerType\":\"" + spInfo.getServerType() + "\"");
		if (!StringUtils.isEmpty(spInfo.getMetaData())) {
			sb.append(", \"MetaData\":\"" + StringUtils.encodeBase64(spInfo.getMetaData()) + "\"");
		}

		sb.append("}");

		CloseableHttpResponse httpRes = null;
		try {
			HttpPost httpReq = new HttpPost(reqURL);
			setContentTypeAsJSON(httpReq);
			httpReq.addHeader("X-HTTP-METHOD", "MERGE");
			httpReq.setEntity(new StringEntity(sb.toString(), ContentType.APPLICATION_JSON));
			httpRes = doService(httpReq);
		}

		catch (Exception e) {
			logger.error(getErrorMessage(getFullURL(reqURL)), e);
		} finally {
			StreamUtils.close(httpRes);
		}
	}

	abstract public Map<String, String> getLoginCrendential(String userName, String password);

	/**
	 * Asserts that the credential is non-null and delegates with its user name and password.
	 */
	public boolean logonByServiceUser(UserCredential serviceCred) {
		Assert.notNull(serviceCred, "Service user credential should NOT be Null");
		return logonByServiceUser(serviceCred.getUserName(), serviceCred.getPassword());
	}

	/**
	 * Uses httpClient directly rather than doService, because doService calls this method and
	 * would recurse. Every failure, including one raised by errorHandler, is wrapped in a new
	 * SLDServiceException.
	 */
	public boolean logonByServiceUser(String serviceUserName, String serviceUserPass) {
		Assert.hasLength(serviceUserName, "Service user name is NULL");
		Assert.hasLength(serviceUserPass, "Password of Service user is NULL");

		CloseableHttpResponse httpRes = null;

		try {
			Map<String, String> loginReqData = new HashMap<>();
			// The password travels as the Token field; the user name is added as Account only when
			// logonByServiceUser_needAccount is set.
			loginReqData.put("Token", serviceUserPass);

			if (logonByServiceUser_needAccount) {
				loginReqData.put("Account", serviceUserName);
			}

			String targetUrl = getFullURL(logonByServiceUser_serviceName);

			HttpPost logonHttpPostReq = new HttpPost(targetUrl);

			populateMandatoryHeaders(logonHttpPostReq);

			logonHttpPostReq.setEntity(new StringEntity(generateParameterJSONString(loginReqData), "UTF-8"));

			httpRes = httpClient.execute(logonHttpPostReq, httpContext);
			this.errorHandler.handleErrorMessage(httpRes);

			HttpEntity resultEntity = httpRes.getEntity();
			// The body is read fully into memory, so the subclass parses a byte stream that does
			// not depend on the connection.
			ByteArrayInputStream in = new ByteArrayInputStream(EntityUtils.toByteArray(resultEntity));
			return loginByServiceUser(in);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new SLDServiceException("Execution error on logon by service user", e);
		}
	}

	/**
	 * Parses the logon response body; returning false makes doService throw "Failure on login by
	 * service user".
	 */
	protected abstract boolean loginByServiceUser(InputStream in);

	/**
	 * A 200 or 304 status is parsed as details and must hold exactly one element, otherwise the
	 * method returns null. Any other status parses the error body and throws SLDServiceException,
	 * which the first catch turns into a logged null, as it does when errorHandler throws inside
	 * doService. Parse and I/O failures, by contrast, propagate wrapped.
	 */
	public DetailInformation getSLDDetails() {
		CloseableHttpResponse httpRes = null;
		HttpGet httpReq = new HttpGet(getFullURL("SldDetails"));
		setAcceptAsJSON(httpReq);
		try {
			httpRes = doService(httpReq);
			InputStreamReader inReader = new InputStreamReader(httpRes.getEntity().getContent());

			int returnCode = httpRes.getStatusLine().getStatusCode();
			if (returnCode == HttpStatus.SC_OK || returnCode == HttpStatus.SC_NOT_MODIFIED) {
				GetSLDDetailResponse resObj = new Gson().fromJson(inReader, GetSLDDetailResponse.class);
				GetSLDDetailResponse.DetailInformation[] infoElememnts = resObj.getD().getResults();
				if (infoElememnts == null || infoElememnts.length != 1) {
					if (logger.isInfoEnabled())
						logger.info("Invalid JSON content of SLD Detail Entity;check whether IDP's external URL had been configured");
					return null;
				}
				return infoElememnts[0];
			} else {
				GenericErrorMessageResponse resObj = new Gson().fromJson(inReader, GenericErrorMessageResponse.class);
				throw new SLDServiceException(resObj.getError().toString());
			}

		} catch (SLDServiceException e) {
			logger.error("Error on retrieving SLD details info", e);
			return null;
		} catch (Exception e) {
			logger.error("Error on retrieving SLD details info", e);
			throw new SLDServiceException(e);
		} finally {
			StreamUtils.close(httpRes);
		}
	}

	@Override
	public GetTenantsWithCompanyDBResponse getTenantsWithCompanyDatabase() {
		String suID = getBoundServiceUnitID();

		if (suID == null) {
			throw new SLDServiceException(String.format("Component %s with ID %s is NOT bound with any service unit",
					this.context.getSPInfo().getEntityNameInSU(), this.context.getSPIdentity()));
		}

		String reqURL = getFullURL("ServiceUnits(" + suID + ")/Tenants?$expand=CompanyDatabase");

		HttpGet getReq = new HttpGet(reqURL);
		populateMandatoryHeaders(getReq);

		CloseableHttpResponse httpRes = null;
		try {
			httpRes = doService(httpClient, httpContext, getReq);
			GetTenantsWithCompanyDBResponse resObj = new Gson().fromJson(
					new InputStreamReader(httpRes.getEntity().getContent()), GetTenantsWithCompanyDBResponse.class);

			if (resObj.getD().getResults() == null) {
				logger.error("No tenants found");
				return null;
			}

			return resObj;
		} catch (SLDServiceException e) {
			logger.error(getErrorMessage(reqURL), e);
			throw e;
		} catch (Exception e) {
			logger.error(getErrorMessage(reqURL), e);
			throw new SLDServiceException("Error on login SLD", e);
		} finally {
			StreamUtils.close(httpRes);
		}
	}

	/**
	 * Sends no logon, so a session must already exist on the shared client and context. Name/Value
	 * pairs are flattened into a HashMap, so a repeated name keeps its last value. A missing
	 * result array gives null rather than an empty map.
	 */
	public Map<String, String> getSystemInfo() {
		Map<String, String> systemInfo = new HashMap<>();
		String serverUrl = getFullURL("SystemInformation");

		HttpGet getReq = new HttpGet(serverUrl);
		populateMandatoryHeaders(getReq);

		CloseableHttpResponse httpRes = null;
		try {

			httpRes = doServiceWithoutInnerLogin(httpClient, httpContext, getReq);

			GetSystemInformationResponse resObj = new Gson().fromJson(
					new InputStreamReader(httpRes.getEntity().getContent()), GetSystemInformationResponse.class);

			if (resObj.getD().getResults() == null) {
				logger.error("Illegal JSON content");
				return null;
			}

			for (SystemInfoElement sysElement : resObj.getD().getResults()) {
				systemInfo.put(sysElement.getName(), sysElement.getValue());
			}
		} catch (SLDServiceException e) {
			logger.error(getErrorMessage(serverUrl), e);
			throw e;
		} catch (Exception e) {
			logger.error(getErrorMessage(serverUrl), e);
			throw new SLDServiceException("Error on login SLD", e);
		} finally {
			StreamUtils.close(httpRes);
		}

		return systemInfo;
	}

	/**
	 * getRegisteredSPInfo throws rather than returning null, so a failed lookup ends in an
	 * exception rather than false.
	 */
	boolean isValidRegistration(String componentID) {
		Assert.hasLength(componentID, "Component ID should NOT be Null");
		SPInfo spInfo = getRegisteredSPInfo(componentID);
		if (spInfo == null)
			return false;
		return spInfo.isValid();
	}

	/**
	 * An empty or null map gives "{}". Elements appear in the map's iteration order, which for the
	 * HashMap used at logon is not insertion order. Each element is written by
	 * buildSingleJSONElement, and the comma left after the last one is trimmed.
	 */
	protected String generateParameterJSONString(Map<String, String> parameters) {
		if (parameters == null || parameters.isEmpty()) {
			return "{}";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		Iterator<Entry<String, String>> iter = parameters.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, String> element = iter.next();
			StringUtils.buildSingleJSONElement(sb, element.getKey(), element.getValue());
		}

		StringUtils.removeExtraComma(sb); // remove extra redundant comma
		sb.append("}");

		return sb.toString();
	}

	/**
	 * Writes each entry as key='<encoded value>' joined by &; unlike canUserAccessCompany, the
	 * quotes stay outside the encoding. An empty or null map gives null.
	 */
	protected String generateODataPlainString(Map<String, String> parameters) {
		if (parameters == null || parameters.isEmpty()) {
			return null;
		}
		StringBuffer params = new StringBuffer();
		Iterator<Entry<String, String>> iter = parameters.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, String> element = iter.next();
			params.append(element.getKey());
			params.append("=");
			params.append("'" + StringUtils.encodeURL(element.getValue()) + "'");
			params.append("&");
		}
		// The map is non-empty here, so a trailing & always exists to drop.
		if (params.length() > 0) {
			params.deleteCharAt(params.length() - 1);
		}

		return params.toString();
	}

	/**
	 * Prefixes the base unless functionUrl already contains it: "B/" with "SldDetails" gives
	 * "B/SldDetails", while a full URL that contains "B/" is returned unchanged.
	 */
	protected String getFullURL(String baseUrl, String functionUrl) {
		Assert.hasLength(baseUrl, "Base root URL should NOT be NULL!");
		Assert.hasLength(functionUrl, "Target function URL should NOT be NULL");

		if (!functionUrl.contains(baseUrl))
			return baseUrl + functionUrl;

		return functionUrl;
	}

	protected String getFullURL(String functionUrl) {
		// Only null is rejected here; an empty value fails the assertion in the two-argument form.
		Assert.notNull(functionUrl);
		return getFullURL(context.getSLDServiceURL(), functionUrl);
	}

	/**
	 * Passes the ciphertext, the session id and the context's algorithm through to
	 * DKeyBaseService.
	 */
	protected String getDecryptedPassword(String cipherPassword, String sessionId) {
		return DKeyBaseService.getDecryptedPassword(cipherPassword, sessionId, context.getEncryptAlgorithm());
	}

	/**
	 * With isJSON false, the slot is filled with an empty string, leaving a double space in the
	 * message.
	 */
	protected String getErrorMessage(String url, String requestParamAsString, boolean isJSON) {
		return String.format("Error on accessing URL[%s] with %s request parameters[%s]", url, isJSON ? "JSON" : "",
				requestParamAsString);
	}

	protected String getErrorMessage(String url, String requestParamAsString) {
		return getErrorMessage(url, requestParamAsString, false);
	}

	protected String getErrorMessage(String url) {
		return "Error on accessing URL[" + url + "]";
	}

	/**
	 * Each call replaces the handler, so calling it again drops the earlier instance.
	 */
	protected void initErrorMessageHandler() {
		this.errorHandler = new ErrorMessageHandler();
	}

	/**
	 * Both fields must exist before any request, and context must be set before this runs, because
	 * initHttpClient reads it.
	 */
	protected void doInit() {
		initErrorMessageHandler();
		initHttpClient();
	}
}
