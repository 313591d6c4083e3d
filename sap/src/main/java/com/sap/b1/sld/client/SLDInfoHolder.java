package com.sap.b1.sld.client;

import java.util.Map;

/**
 * hold SLD information with put/get
 */
public interface SLDInfoHolder {
    String LAB_SLD_SERVICE_USER_NAME = "sldServiceUser";
    String LAB_SLD_SERVICE_USER_PASSWORD = "sldServiceUserPassword";
    //SLD Location info
    String LAB_SLD_SCHEMA = "sldSchema";
    /**
     * Key for the SLD host name; ContextBuilder needs it non-empty together with a positive port.
     */
    String LAB_SLD_ADDRES = "sldAddr";
    /**
     * Stored as text and parsed to an int by ContextBuilder; only values above zero are accepted.
     */
    String LAB_SLD_PORT = "sldPort";
    String LAB_SLD_EXT_SCHEMA = "sldExtSchema";
    String LAB_SLD_EXT_ADDRES = "sldExtAddr";
    String LAB_SLD_EXT_PORT = "sldExtPort";
    //SLD Configured info
    String LAB_SLD_SP_TYPE = "sldSPType";
    String LAB_SLD_TYPE = "sldType";
    /**
     * Only read when an SP type is present in the map.
     */
    String LAB_SLD_SP_IDENTITY = "sldSPIdentity";
    String SLD_DEFAULT_SERVICE_USER = "serviceUser";

    /**
     * update SLD Info such as SLD service user name and service user password
     *
     * @param sldinfo
     */
    void updateSLDInfo (Map<String, String> sldinfo);

    /**
     * update SLD Location Info
     *
     * @param sldLocationInfo
     */
    void updateSLDLocationInfo (Map<String, String> sldLocationInfo);

    void updateSLDConfiguration(Map<String, String> sldConfiguration);

    /**
     * get SLD Info in Map format
     */
    Map<String, String> getStoredSLDInfo();

    /**
     * update service user credential
     *
     * @param serviceUserCredential
     */
    void updateServiceUserCredential (Map<String, String> serviceUserCredential);

    /**
     * clear the stored service user credential
     */
    void clearStoredServiceUserCredential ();

    /**
     * update SP Registration info, e.g. SP correlationId
     *
     * @param spInfo
     */
    void updateRegistrationInfo (String spInfo);

}
