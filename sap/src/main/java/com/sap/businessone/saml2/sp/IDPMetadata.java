/*
 * Holds a SAML identity provider's certificate, address, endpoint paths and extranet flag. The
 * setters are package-private, so only code in this package fills it, while the getters are
 * public.
 */
package com.sap.businessone.saml2.sp;

import java.security.cert.X509Certificate;

public class IDPMetadata {

  private X509Certificate idpCert;
  private String idpAddress;
  /**
   * The "/sld"-prefixed defaults stay in place until a setter stores its value exactly as given.
   */
  private String idpSSOPath = "/sld" + EndPointUtils.IDP_SSO_PATH;
  private String idpSLOPath = "/sld" + EndPointUtils.IDP_SLO_PATH;
  private String idpARSPath = "/sld" + EndPointUtils.IDP_ARS_PATH;
  private Boolean isExtranet = false;
  private boolean isUsingPrivateConf;

  IDPMetadata() {
  }

  void setIDPAddress(String idpAddress) {
    this.idpAddress = idpAddress;
  }

  void setIDPSSOPath(String idpSSOPath) {
    this.idpSSOPath = idpSSOPath;
  }

  void setIDPSLOPath(String idpSLOPath) {
    this.idpSLOPath = idpSLOPath;
  }

  void setIDPARSPath(String idpARSPath) {
    this.idpARSPath = idpARSPath;
  }

  void setIDPCert(X509Certificate idpCert) {
    this.idpCert = idpCert;
  }

  void setIsExtranet(Boolean isExtranet) {
    this.isExtranet = isExtranet;
  }

  public X509Certificate getIdpCertificate() {
    return idpCert;
  }

  /**
   * Returns the SSO path.
   */
  public String getIdpSSOAddress() {
    return idpSSOPath;
  }

  public String getIdpSLOAddress() {
    return idpSLOPath;
  }

  public String getIdpAddress() {
    return idpAddress;
  }

  /**
   * Returns the SSO path as the default IdP name.
   */
  public String getDefaultIdPName() {
    return this.getIdpSSOAddress();
  }

  public Boolean getIsExtranet() {
    return isExtranet;
  }

}
