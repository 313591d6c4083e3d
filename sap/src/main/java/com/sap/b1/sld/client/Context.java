/*
 * Holds the settings an SLD client starts from: the SLD host, identity provider hosts, SLD type,
 * admin and service credentials, persistence and validation flags, encryption algorithm,
 * application identity, OData version and the SP detail. Setters are package-private, so only code
 * in this package, such as the builder, fills it in, and callers read it through public getters.
 * The SP detail starts as a non-managed entity and is replaced whole by setSPType, so the SP
 * identity must be set after the type. getSLDServiceURL needs the SLD host set first, and the
 * instance cloud and on-premise checks need the SLD type set first.
 */
package com.sap.b1.sld.client;

import com.sap.b1.sld.client.model.ApplicationIdentity;
import com.sap.b1.sld.client.model.HostInfo;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.SPInfoBeanFactory;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.client.model.sp.SPInfo4NonManagedEntity;
import com.sap.b1.sld.common.utils.Assert;
import com.sap.b1.sld.common.utils.StringUtils;

/**
 * Class that contains the context for initializing SLD Service,
 * such as SLD address, service user credential, the detail of SP...
 * Note: The Context should only be built up by ContextBuilder.
 * By default, the context contains the SP detail as NonManagedEntity.
 */
public class Context {
    private static final String DEF_ODATA_VERSION = "0100";
    private static final String URL_TEMPLATE = "%s://%s:%s/sld/sld%s.svc/";
    //Mandatory
    private HostInfo sldHost;
    private HostInfo idpHost;
    private HostInfo idpExtHost;
    private SLDType sldType;
    private boolean skipPersistent;
    /**
     * Default SP detail until setSPType swaps in another object; an identity written before that
     * swap is lost.
     */
    private SPInfo spInfo = new SPInfo4NonManagedEntity();
    //For user authentication
    private UserCredential adminUserCredential;
    //For SP to operate its data model
    private UserCredential serviceUserCredential;
    //Whether persist SP information to SLD
    private boolean persistentSLDInfo = false;
    //Whether persist SLD parameters
    private boolean persistentSLDParameters = true;
    //Whether perform validation when performing SP Registration
    private boolean performRegisterValidation = true;
    //Encryption algorithm used in the SLD interaction
    private String encryptAlgorithm;
    //appId
    private ApplicationIdentity appIdentity;
    /**
     * Keeps the default unless setODataVersion is given a non-empty value.
     */
    private String oDataVersion = DEF_ODATA_VERSION;

    public boolean isSkipPersistent() {
        return skipPersistent;
    }

    void setSkipPersistent(boolean skipPersistent) {
        this.skipPersistent = skipPersistent;
    }

    //Make context builder could access the constructor
    Context() {
    }

    public String getSLDServiceURL() {
        // Fails through Assert before formatting when no SLD host has been set.
        Assert.notNull(sldHost, "Internal address hasn't been proper configured");
        return String.format(URL_TEMPLATE, sldHost.getSchemeName(), sldHost.getHostName(), sldHost.getPort(), oDataVersion);
    }

    public void setAppIdentityEntry(ApplicationIdentity appIdentity) {
        // A null identity is rejected, so the name and value getters below return null only while
        // no identity has been set.
        Assert.notNull(appIdentity);
        this.appIdentity = appIdentity;
    }

    public String getAppIdentityName() {
        if (this.appIdentity != null)
            return this.appIdentity.getIdentityName();
        return null;
    }

    public String getAppIdentityValue() {
        if (this.appIdentity != null)
            return this.appIdentity.getIdentityValue();
        return null;
    }

    public boolean isCloudSolution() {
        // Requires the SLD type to be set; only OnDemand counts as a cloud solution.
        Assert.notNull(this.sldType);

        if (this.sldType == SLDType.OnDemand) {
            return true;
        }
        return false;
    }

    /**
     * whether the host sld type is Cloud solution
     */
    public static boolean isCloudSolution(SLDType type) {
        // Same rule as the instance check, but for a type supplied by the caller instead of the
        // stored one.
        Assert.notNull(type);

        if (type == SLDType.OnDemand) {
            return true;
        }
        return false;
    }

    public boolean isOnPremise() {
        // Requires the SLD type to be set; only OnPremise returns true.
        Assert.notNull(this.sldType);
        if (this.sldType == SLDType.OnPremise) {
            return true;
        }
        return false;
    }

    public HostInfo getSLDHost() {
        return sldHost;
    }

    void setSLDHost(HostInfo sldHost) {
        this.sldHost = sldHost;
    }

    HostInfo getIDPHost() {
        return idpHost;
    }

    void setIDPHost(HostInfo idpHost) {
        this.idpHost = idpHost;
    }

    HostInfo getIDPExtHost() {
        return idpExtHost;
    }

    void setIDPExtHost(HostInfo idpExtHost) {
        this.idpExtHost = idpExtHost;
    }

    void setSLDType(SLDType sldType) {
        this.sldType = sldType;
    }

    public UserCredential getAdminUserCredential() {
        return adminUserCredential;
    }

    void setAdminUserCredential(UserCredential adminUserCredential) {
        this.adminUserCredential = adminUserCredential;
    }

    public UserCredential getServiceUserCredential() {
        return serviceUserCredential;
    }

    void setServiceUserCredential(UserCredential serviceUserCredential) {
        this.serviceUserCredential = serviceUserCredential;
    }

    public String getSPIdentity() {
        return this.spInfo.getIdentity();
    }

    void setSPIdentity(String spIdentity) {
        // Writes into the current SP detail object, so call this after setSPType or the identity
        // is discarded.
        this.spInfo.setIdentity(spIdentity);
    }

    public boolean isPersistentSLDInfo() {
        return persistentSLDInfo;
    }

    void setPersistentSLDInfo(boolean persistentSLDInfo) {
        this.persistentSLDInfo = persistentSLDInfo;
    }

    public boolean isPersistentSLDParameters() {
        return persistentSLDParameters;
    }

    void setPersistentSLDParameters(boolean persistentSLDParameters) {
        this.persistentSLDParameters = persistentSLDParameters;
    }

    public boolean isPerformRegisterValidation() {
        // For a non-managed entity, or when there is no SP detail, validation is reported off
        // whatever the stored flag holds. The flag only takes effect for other SP types.
        if (this.spInfo == null) {
            return false;
        } else if (this.spInfo.getSPType() == SPInfo.SPType.NonManagedEntity) {
            return false;
        }
        return performRegisterValidation;
    }

    void setPerformRegisterValidation(boolean performRegisterValidation) {
        this.performRegisterValidation = performRegisterValidation;
    }

    public String getEncryptAlgorithm() {
        return encryptAlgorithm;
    }

    void setEncryptAlgorithm(String encryptAlgorithm) {
        this.encryptAlgorithm = encryptAlgorithm;
    }

    public String getSPEntityName() {
        return this.spInfo.getEntityName();
    }

    public String getSPDetailEntityName() {
        return this.spInfo.getDetailEntityName();
    }

    void setSPType(SPInfo.SPType spType) {
        Assert.notNull(spType);
        // Replaces the SP detail with the factory's object for this type; entity names and
        // identity are then read from it.
        this.spInfo = SPInfoBeanFactory.getSPInfo(spType);
    }

    public String getODataVersion() {
        return oDataVersion;
    }

    void setODataVersion(String oDataVersion) {
        // Null or empty input keeps the current version, so the service URL keeps a non-empty
        // version segment.
        if (!StringUtils.isEmpty(oDataVersion)) {
            this.oDataVersion = oDataVersion;
        }
    }

    /**
     * return the sp related information such as sp type, entity name ,etc....
     */
    public SPInfo getSPInfo() {
        // Returns the live object, not a copy; changes made through it are seen by every getter
        // reading the SP detail.
        return this.spInfo;
    }

}
