/*
 * On-demand SLD client built on BaseSLDServiceImpl. getLoginCrendential first logs on with a
 * system user account and password. It then posts to the token servlet and returns the default
 * service user name, with the token from that reply as the password. loginByServiceUser reads the
 * JSON reply of a service-token logon and reports its flag. Both requests in getLoginCrendential
 * use the inherited client and context through doServiceWithoutInnerLogin, and each response is
 * closed in a finally block.
 */
package com.sap.b1.sld.client.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sap.b1.sld.client.Context;
import com.sap.b1.sld.client.SLDInfoHolder;
import com.sap.b1.sld.client.SLDType;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.model.json.CreateServiceUserAndLoginTokenResponse;
import com.sap.b1.sld.client.model.json.LogonByServiceTokenResponse;
import com.sap.b1.sld.client.model.json.LogonBySystemUserResponse;
import com.sap.b1.sld.common.utils.StreamUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLDServiceODImpl extends BaseSLDServiceImpl {
  private static final Logger logger = LoggerFactory.getLogger(SLDServiceODImpl.class);
  private final static String loginCommand = "LogonBySystemUser";

  /**
   * The logon service name, account flag and SLD type are assigned before doInit, so
   * initialisation sees the on-demand values.
   */
  public SLDServiceODImpl(Context context) {
    super();
    this.context = context;
    logonByServiceUser_serviceName = "LogonByServiceToken";
    logonByServiceUser_needAccount = false;

    sldType= SLDType.OnDemand;

    doInit();
  }

  @Override
  protected boolean loginByServiceUser(InputStream respStream) {
    // A missing stream counts as a failed logon rather than an exception.
    if (respStream == null) {
      logger.error("No response from server");
      return false;
    }

    try {
      // The body is read as UTF-8. A parse failure or a missing d object becomes
      // SLDServiceException("Error on login SLD"), while one already of that type passes through
      // unchanged.
      LogonByServiceTokenResponse resObj = new Gson().fromJson(new InputStreamReader(respStream, "UTF-8"), LogonByServiceTokenResponse.class);
      return resObj.getD().isLogonByServiceToken();
    } catch(SLDServiceException e) {
      logger.error("Error on parsing JSON response", e);
      throw e;
    } catch (Exception e) {
      logger.error("Error on parsing JSON response", e);
      throw new SLDServiceException("Error on login SLD", e);
    }
  }

  //For OD: service user is 'serviceUser'
  @Override
  public Map<String, String> getLoginCrendential(String userName, String userPassword) {
    // Both values are required because they fill the Account and Password fields of the JSON body.
    if (userName == null || userPassword == null) {
      throw new SLDServiceException("User name and password should NOT be Null when performing command: " + loginCommand);
    }

    //step1
    String loginURL = getFullURL(loginCommand);
    Map<String, String> parameters = new HashMap<>();
    parameters.put("Account", userName);
    parameters.put("Password", userPassword);
    Map<String, String> credential = new HashMap<String, String>();

    //Login by system user
    HttpPost loginReq = new HttpPost(loginURL);
    this.populateMandatoryHeaders(loginReq);
    CloseableHttpResponse httpRes = null;

    try {
      // Gson turns the map into a body such as {"Account":"u","Password":"p"}; the key order
      // follows the HashMap.
      String body = new GsonBuilder().create().toJson(parameters);
      loginReq.setEntity(new StringEntity(body, "UTF-8"));
      // The same client and context objects passed here are also passed to the token request in
      // the second step.
      httpRes = doServiceWithoutInnerLogin(httpClient, httpContext, loginReq);
      LogonBySystemUserResponse resObj = new Gson().fromJson(new InputStreamReader(httpRes.getEntity().getContent()), LogonBySystemUserResponse.class);
      // A well-formed reply whose flag is false is still treated as bad credentials.
      if (!resObj.getD().isLogonBySystemUser()) {
        throw new SLDServiceException("Invalid login credential");
      }
    } catch(SLDServiceException e) {
      logger.error(getErrorMessage(loginURL), e);
      throw e;
    } catch (Exception e) {
      logger.error(getErrorMessage(loginURL), e);
      throw new SLDServiceException("Error on login SLD", e);
    }  finally {
      // The logon response is released whether the logon succeeded or threw, before the second
      // step starts.
      StreamUtils.close(httpRes);
    }

    //step2: get user account
    String serviceTokenURL = getFullURL(SLDHttpClient.getServletPath4ServiceUserCreation(sldType));
    // Because sldType is OnDemand, this resolves to the CreateServiceUserAndLoginToken servlet.
    // The request is a POST with no body.
    HttpPost postReq = new HttpPost(serviceTokenURL);
    this.populateMandatoryHeaders(postReq);
    CloseableHttpResponse httpRes4CreatingToken = null;

    try {
      httpRes4CreatingToken = doServiceWithoutInnerLogin(httpClient, httpContext, postReq);
      CreateServiceUserAndLoginTokenResponse resObj = new Gson().fromJson(new InputStreamReader(httpRes4CreatingToken.getEntity().getContent()), CreateServiceUserAndLoginTokenResponse.class);

      // The user name is always the default constant. Only the password comes from the server: it
      // is the returned token, stored as is.
      credential.put(SLDInfoHolder.LAB_SLD_SERVICE_USER_NAME, SLDInfoHolder.SLD_DEFAULT_SERVICE_USER);
      credential.put(SLDInfoHolder.LAB_SLD_SERVICE_USER_PASSWORD, resObj.getD().getCreateServiceUserAndLoginToken());

      return credential;
    } catch(SLDServiceException e) {
      logger.error(getErrorMessage(serviceTokenURL), e);
      throw e;
    } catch (Exception e) {
      logger.error(getErrorMessage(serviceTokenURL), e);
      throw new SLDServiceException("Error on login SLD", e);
    }  finally {
      StreamUtils.close(httpRes4CreatingToken);
    }
  }
}
