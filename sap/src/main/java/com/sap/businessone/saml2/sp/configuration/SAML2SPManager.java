package com.sap.businessone.saml2.sp.configuration;

import com.sap.b1.sld.client.SLDServiceBuilder;
import com.sap.b1.sld.client.SLDServiceSpecs;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.impl.ApplicationIdentityFactory;
import com.sap.b1.sld.client.model.HostInfo;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.common.utils.Assert;
import com.sap.b1.sld.common.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is static, so one SP configuration is shared by the whole class loader.
 */
public class SAML2SPManager {
    private static final Logger logger = LoggerFactory.getLogger(SAML2SPManager.class);
    private static String sldAddress;
    private static UserCredential serviceUserCredential;

    /**
     * This stays NonManagedEntity until setSPSpecs receives both a component type and an id.
     */
    private static SPInfo.SPType spType = SPInfo.SPType.NonManagedEntity;
    private static String spIdentity;

    //Member variables for IDP
    private static String idpIntAddress;
    private static String idpExtAddress;

    //Member variables for SP
    private static String spIntAddress;
    private static Set<String> spExtAddressContainer = new HashSet<>();

    private static SLDServiceSpecs sldSpecs = null;

    private static final Lock lock = new ReentrantLock();
    private static volatile boolean isInited = false;
    private static boolean hadPerformedAutoRetrieving = false; 


    /**
     * This uses double-checked locking on the volatile flag. After a failure the flag stays false,
     * so a later call retries. If the SLD service was already initialised elsewhere, it is reused
     * and sldSpecs is ignored.
     */
    public static void doInit() {
        if (!isInited) {
            try {
                lock.lock();
                if (!isInited) {
                    if (!SLDServiceBuilder.isInitialized()) {
                        SLDServiceBuilder.reset();
                        if (sldSpecs != null) {
                            logger.info("Start initializing SLD service with given SLD specification");
                            SLDServiceBuilder.init(sldSpecs);
                        } else {
                            logger.info("Start initializing SLD service with buildin SLD configuration");
                            SLDServiceBuilder.init();
                        }
                    } else {
                        logger.info("SLD service had been initialized");
                    }
                    isInited = true;
                }
            } catch (Exception e) {
                isInited = false;
                throw new SLDServiceException("Initialization of SLD service is failed!", e);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * @param sldHostURL         the SLD host URL, also used as internal address of IDP
     * @param componentType
     * @param componentID
     * @param serviceUserName
     * @param serviceUserToken
     */
    public static void setSPSpecs(String sldHostURL,
                                  String componentType,
                                  String componentID,
                                  String serviceUserName,
                                  String serviceUserToken) {
        // Both addresses must be set before delegating, because the overload below asserts that
        // sldAddress is present.
        idpIntAddress = StringUtils.getHostOnlyURL(sldHostURL);
        sldAddress = StringUtils.getHostOnlyURL(sldHostURL);

        setSPSpecs(componentType, componentID, serviceUserName, serviceUserToken);
    }


    /**
     * @param componentType
     * @param componentID:  if either componentType or componentID is null,
     *                      then perform non-register procedure towards SLD service
     * @param serviceUserName
     * @param serviceUserToken
     */
    public static void setSPSpecs(String componentType,
                                  String componentID,
                                  String serviceUserName,
                                  String serviceUserToken) {
        // Precondition: setIDPAddress or the five-argument overload must have run first.
        Assert.hasLength(sldAddress, "SLD address should be set before invoking this API");
        Assert.hasLength(serviceUserToken, "The token of service user is mandatory");

        // Each call replaces the specs. They only reach the SLD service if this runs before doInit
        // succeeds.
        sldSpecs = new SLDServiceSpecs();

        sldSpecs.setSLDHost(sldAddress);
        serviceUserCredential = new UserCredential(serviceUserName, serviceUserToken);
        sldSpecs.setServiceUserCredential(serviceUserCredential);

        // Without both type and id, a non-registering spec is built and spType and spIdentity keep
        // their earlier values.
        boolean hasSPInfo = componentType != null && componentID != null;
        if (!hasSPInfo) {
            sldSpecs.setPerformRegisterValidation(false);
            sldSpecs.setSkipPersistent(true);
            sldSpecs.setSPType(SPInfo.SPType.NonManagedEntity);
            return;
        }

        SPInfo.SPType spType = null;
        try {
            spType = SPInfo.SPType.valueOf(componentType);
        } catch (IllegalArgumentException e) {
            // not an SP type name: the check below reports it
        }

        if (spType == null) {
            throw new SLDServiceException("Invalid SP type: " + componentType);
        }

        SAML2SPManager.spType = spType;
        spIdentity = componentID;

        sldSpecs.setSPType(spType);
        sldSpecs.setSPIdentity(componentID);

        sldSpecs.setPerformRegisterValidation(true);
        sldSpecs.setSkipPersistent(true);
            // Registered SPs validate against SLD and also skip persistence.
            sldSpecs.setAppIdentityEntry(ApplicationIdentityFactory.getAppilcationIdentity(spType));
    }

    /**
     * Return the internal access address of IDP
     *
     * @return The internal address of IDP
     */
    public static String getIDPAddress() {
        return idpIntAddress;
    }

    /**
     * Set the internal access address of IDP, which is also used as SLD address
     *
     * @param intAddress The internal address of IDP
     */
    public static void setIDPAddress(String intAddress) {
        // An empty or null address fails the assertion before either field changes.
        Assert.hasLength(intAddress);

        idpIntAddress = StringUtils.getHostOnlyURL(intAddress);
        sldAddress = StringUtils.getHostOnlyURL(intAddress);
    }

    /**
     * Return the external access address for the IDP
     *
     * @return External address of the IDP
     */
    public static String getIDPExtAddress() {
        // This can still return null when no specs were passed or SLD reports no external
        // location.
        if (idpExtAddress == null) {
            populateMetadata();
        }
        return idpExtAddress;
    }

    /**
     * Return the internal access address for the SP
     *
     * @return The internal access address for the SP
     */
    public static String getSPAddress() {
        if (spIntAddress == null) {
            populateMetadata();
        }
        return spIntAddress;
    }

    /**
     * This runs at most once successfully. The done flag is set last, so an exception leaves it
     * unset and a later call retries. It also replaces idpIntAddress with the location that SLD
     * reports.
     */
    private static synchronized void populateMetadata() {
        if (sldSpecs == null) {
            logger.info("SP related info hasn't been passed for auto retrieving SP's internal and external address");
            return;
        }

        if (hadPerformedAutoRetrieving) {
            return;
        }

        // The SLD service must be initialised before any location or SP lookup.
        doInit();

        idpIntAddress = SLDServiceBuilder.getIDPLocation().toURI();
        HostInfo extHostInfo = SLDServiceBuilder.getIDPExtLocation();
        if (extHostInfo != null) {
            idpExtAddress = extHostInfo.toURI();
            if (logger.isDebugEnabled()) {
                logger.debug("IDP's external address is retrieved as: " + idpExtAddress);
            }
        }

        SPInfo spInfo = SLDServiceBuilder.create().getRegisteredSPInfo();
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("SP's internal URL: %s, while it's external URLs: %s", spInfo.getAccessURL(),
                    spInfo.getExtAccessURL()));
        }
        spIntAddress = spInfo.getAccessURL();
        Set<String> extURLs = spInfo.getExtAccessURL();
        if (extURLs == null || extURLs.isEmpty()) {
            logger.info("Empty external URLs had been found for given SP");
        } else {
            // URLs are only ever added, never cleared.
            spExtAddressContainer.addAll(spInfo.getExtAccessURL());
        }

        hadPerformedAutoRetrieving = true;
        logger.info("Auto retrieving SLD's external address and SP's internal/external address had successfully been performed");
    }

    public static Set<String> getSPExtAddress() {
        // An empty set calls populateMetadata again, which returns immediately once the first
        // retrieval has completed.
        if (spExtAddressContainer == null || spExtAddressContainer.isEmpty()) {
            populateMetadata();
        }
        return spExtAddressContainer;
    }


    public static UserCredential getServiceUserCredential() {
        return serviceUserCredential;
    }

    private static SAML2TrustedSPMetadata spMetadata;

    public static SAML2TrustedSPMetadata getSAML2SPMetadata() {
        return spMetadata;
    }

    public static void setSAML2SPMetadata(SAML2TrustedSPMetadata spMetadata) {
        SAML2SPManager.spMetadata = spMetadata;
    }

    /**
	 * Return the type of SP
	 *
	 * @return The type of configured SP
	 */
	public static SPInfo.SPType getSPType() {
		return spType;
	}

	/**
	 * Return the identity of SP
	 *
	 * @return The identity of configured SP
	 */
	public static String getSPIdentity() {
		return spIdentity;
	}
}
