/*
 * Logs in to an on-premise SLD as a named user and turns that login into a service-user
 * credential. The constructor fills the base-class settings and then calls doInit.
 * loginByServiceUser reads a service-user logon reply. getLoginCrendential sends two requests over
 * the same httpClient and httpContext: first a JSON POST of account and password, then a GET of
 * the service-user bindings. The JSESSIONID taken from the first reply is needed to decrypt the
 * token read from the second, so the two requests must run in that order.
 */
package com.sap.b1.sld.client.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sap.b1.sld.client.Context;
import com.sap.b1.sld.client.SLDInfoHolder;
import com.sap.b1.sld.client.SLDType;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.model.json.GetServiceUserBindingsResponse;
import com.sap.b1.sld.client.model.json.LogonByNamedUserResponse;
import com.sap.b1.sld.client.model.json.LogonByServiceUserResponse;
import com.sap.b1.sld.common.utils.StreamUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLDServiceOPImpl extends BaseSLDServiceImpl {

    private static final Logger logger = LoggerFactory.getLogger(SLDServiceOPImpl.class);
    private static final String loginCommand = "LogonByNamedUser";

    public SLDServiceOPImpl(Context context) {
        super();
        // doInit is called last so that it runs only after context, the service-user logon service
        // name, the account flag and sldType have all been set here.
        this.context = context;
        this.logonByServiceUser_serviceName = "LogonByServiceUser";
        this.logonByServiceUser_needAccount = true;
        this.sldType = SLDType.OnPremise;
        this.doInit();
    }

    @Override
    protected boolean loginByServiceUser(InputStream respStream) {
        // A missing reply counts as a failed login and returns false rather than throwing.
        if (respStream == null) {
            logger.error("No response from server");
            return false;
        }
        // The reply is read as UTF-8 JSON and its d.LogonByServiceUser flag is the result. An
        // SLDServiceException is rethrown as is, and any other failure, such as a reply without a
        // d object, is wrapped in SLDServiceException.
        try {
            LogonByServiceUserResponse resObj = new Gson().fromJson(new InputStreamReader(respStream, "UTF-8"), LogonByServiceUserResponse.class);
            return resObj.getD().isLogonByServiceUser();
        } catch (SLDServiceException e) {
            logger.error("Error on parsing JSON response", e);
            throw e;
        } catch (Exception e) {
            logger.error("Error on parsing JSON response", e);
            throw new SLDServiceException("Error on login SLD", e);
        }
    }

    @Override
    public Map<String, String> getLoginCrendential(String userName, String userPassword) {
        // A null name or password fails before any request is sent.
        if (userName == null || userPassword == null) {
            throw new SLDServiceException("User name and password should NOT be Null when performing command: " + SLDServiceOPImpl.loginCommand);
        }

        String loginURL = this.getFullURL(SLDServiceOPImpl.loginCommand);
        // Gson turns this map into a body such as {"Account":"u","Password":"p"}, which is sent as
        // UTF-8 text.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("Account", userName);
        parameters.put("Password", userPassword);
        Map<String, String> credential = new HashMap<String, String>();
        HttpPost loginReq = new HttpPost(loginURL);
        populateMandatoryHeaders(loginReq);
        CloseableHttpResponse httpRes = null;
        String sessionId = null;

        try {
            // execute the request of login
            String body = new GsonBuilder().create().toJson(parameters);
            loginReq.setEntity(new StringEntity(body, "UTF-8"));
            httpRes = doServiceWithoutInnerLogin(httpClient, httpContext, loginReq);
            LogonByNamedUserResponse resObj = new Gson().fromJson(new InputStreamReader(httpRes.getEntity().getContent()), LogonByNamedUserResponse.class);
            // A reply whose LogonByNamedUser flag is false fails here, before the cookie is read,
            // so the second request is never made.
            if (!resObj.getD().isLogonByNamedUser()) {
                throw new SLDServiceException("Invalid login credential");
            }
            // The session id comes from this first reply's cookies. It may be null, and that is
            // only checked after the second request has been answered.
            sessionId = getJsessionID(httpRes);
        } catch (SLDServiceException e) {
            logger.error(getErrorMessage(loginURL), e);
            throw e;
        } catch (Exception e) {
            logger.error(getErrorMessage(loginURL), e);
            throw new SLDServiceException("Error on login SLD", e);
        } finally {
            // The login response is closed on every path, including the catch blocks that rethrow.
            StreamUtils.close(httpRes);
        }

        // get service user token for on premise SLD
        String serviceTokenURL = this.getFullURL(SLDHttpClient.getServletPath4ServiceUserCreation(this.sldType));
        // This GET reuses the httpClient and httpContext of the login POST, with the servlet path
        // chosen by sldType.
        HttpGet getReq = new HttpGet(serviceTokenURL);
        populateMandatoryHeaders(getReq);
        CloseableHttpResponse httpRes4CreatingToken = null;
        try {
            // execute the request of service user creation
            httpRes4CreatingToken = doServiceWithoutInnerLogin(httpClient, httpContext, getReq);
            GetServiceUserBindingsResponse resObj = new Gson().fromJson(new InputStreamReader(httpRes4CreatingToken.getEntity().getContent()),
                                                                        GetServiceUserBindingsResponse.class);

            // Only the first binding in results is read. An empty array throws
            // ArrayIndexOutOfBoundsException, which the generic catch below turns into
            // SLDServiceException "Error on login SLD".
            credential.put(SLDInfoHolder.LAB_SLD_SERVICE_USER_NAME, resObj.getD().getResults()[0].getUsername());
            String cipherPassword = resObj.getD().getResults()[0].getToken();
            if (sessionId == null) {
                throw new SLDServiceException("Can't find JSESSIONID from response cookie");
            }
            // The token arrives encrypted and is decrypted with the login reply's JSESSIONID as
            // the second argument. The returned map then holds exactly two entries: the
            // service-user name and the plain password.
            String plainPassword = getDecryptedPassword(cipherPassword, sessionId);
            credential.put(SLDInfoHolder.LAB_SLD_SERVICE_USER_PASSWORD, plainPassword);
            return credential;
        } catch (SLDServiceException e) {
            logger.error(getErrorMessage(serviceTokenURL), e);
            throw e;
        } catch (Exception e) {
            logger.error(getErrorMessage(serviceTokenURL), e);
            throw new SLDServiceException("Error on login SLD", e);
        } finally {
            StreamUtils.close(httpRes4CreatingToken);
        }
    }

}
