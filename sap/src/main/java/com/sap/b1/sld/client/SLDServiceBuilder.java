/*
 * Builds and holds, in static state, the one context from which SLD service objects are made, and
 * saves the resulting SLD location and credentials. Initialization reads the SLD system info and
 * decides on-demand versus on-premise from it. It then secures a working service-user credential
 * (stored, configured, or fetched with an admin login), fills in the IDP hosts, optionally checks
 * SP registration and writes the data back to the info holder. create, getSLDService and
 * getServiceToken trigger a lock-guarded init from stored info when none has succeeded yet. Each
 * init clears isInit and context first, and isInit turns true only after every step passes.
 */
package com.sap.b1.sld.client;

import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.impl.BaseSLDServiceImpl;
import com.sap.b1.sld.client.impl.SLDInfoXMLHolder;
import com.sap.b1.sld.client.impl.SLDServiceODImpl;
import com.sap.b1.sld.client.impl.SLDServiceOPImpl;
import com.sap.b1.sld.client.model.HostInfo;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.client.model.json.GetSLDDetailResponse;
import com.sap.b1.sld.common.utils.Assert;
import com.sap.b1.sld.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLDServiceBuilder {
    private static final Logger logger = LoggerFactory.getLogger(SLDServiceBuilder.class);
    private static final String ERROR_MSG_INIT_REQUIRED = "invalid status, please run \"init\" method first";
    private static final String PRODUCT_KEYNAME_OD = "OnDemand";
    private static final String PRODUCT_NAME = "Product";
    private static final String PRODUCT_VERSION = "Version";
    private static final String PRODUCT_ALGORITHM = "encrypt_algorithm";

    private static final String ERROR_MSG_ADMIN_CREDENTIAL_MISING = "User + password of "
	    + "Admin(B1SiteUser for OP; operator for OD) are mandatory for retrieving SLD credentials";
    /**
     * Volatile so the unlocked first check in doInitAtFirstTime sees a value set by another
     * thread; it is set true only in finalizeInitialization.
     */
    private static volatile boolean isInit = false;
    private final static Lock lock = new ReentrantLock();

    /**
     * Assigned before init(Context) runs, and read directly by retrieveSLDSystemInfo and
     * hasValidSLDCredential, so those helpers see the context being built.
     */
    private static volatile Context context;
    /**
     * Created lazily by getSLDInfoHolder unless replaced through setSLDInfoHolder.
     */
    private static SLDInfoHolder sldInfoHolder;
    /**
     * Replaceable through setContextBuilder so that context building can be swapped out.
     */
    private static ContextBuilder contextBuilder = new ContextBuilder();

    public static boolean isInitialized() {
	return isInit;
    }

    /**
     * Uses only stored info with no admin credential, so it succeeds only if a valid service-user
     * credential is stored or can be had otherwise.
     */
    public static boolean init() {
	return init(null, null);
    }

    /**
     * Unlike restInitStatus this also drops the info holder, so a holder set through
     * setSLDInfoHolder is lost and the next access creates a default SLDInfoXMLHolder.
     */
    public static void reset() {
	context = null;
	isInit = false;
	sldInfoHolder = null;
    }

    /**
     * Double-checked pattern: the unlocked check keeps already-initialized callers off the lock,
     * and the locked check stops two threads from both running init.
     */
    private static void doInitAtFirstTime() {
	if (!isInit) {
	    try {
		lock.lock();
		if (!isInit) {
		    logger.info("Start initializing SLD service " + "with stored info for the first-time invokation");
		    SLDServiceBuilder.init();
		}
		// Reached also when another thread held the lock and its init failed, so the caller gets
		// an exception instead of a null context.
		if (!isInit) {
		    throw new SLDServiceException("Initialization of SLD service is failed!");
		}
		logger.info("Initialization of SLD service is successful");
	    } catch (Exception e) {
		isInit = false;
		throw new SLDServiceException("Initialization of SLD service is failed!", e);
	    } finally {
		lock.unlock();
	    }
	}
    }

    /**
     * Same as getSLDService().
     * 
     * @return SLD service
     */
    public static final SLDService create() {
	// Checks the cloud type before the on-premise one; a context matching neither yields an
	// exception, never null.
	doInitAtFirstTime();
	if (context.isCloudSolution()) {
	    return new SLDServiceODImpl(context);
	} else if (context.isOnPremise()) {
	    return new SLDServiceOPImpl(context);
	} else {
	    throw new SLDServiceException("Un-recognized SLD type");
	}
    }

    /**
     * Method get an instance of SLD service with SLD service technical user. The
     * technical user is in info context already. The service is initialized by
     * stored info
     * 
     * @return SLD service
     */
    public static final SLDService getSLDService() {
	doInitAtFirstTime();
	if (context.isCloudSolution()) {
	    return new SLDServiceODImpl(context);
	} else if (context.isOnPremise()) {
	    return new SLDServiceOPImpl(context);
	} else {
	    throw new SLDServiceException("Un-recognized SLD type");
	}
    }

    /**
     * After doInitAtFirstTime returns normally, isInit is already true, so the returned credential
     * is the one set by prepareSLDService.
     */
    public static UserCredential getServiceToken() {
	doInitAtFirstTime();
	if (!isInit) {
	    throw new SLDServiceException(ERROR_MSG_INIT_REQUIRED);
	}
	return context.getServiceUserCredential();
    }

    /**
     * Does not trigger initialization; before init it rebuilds the location from the stored
     * address, port and schema entries.
     */
    public static HostInfo getSLDLocation() {
	if (isInit) {
	    return context.getSLDHost();
	} else {
	    Map<String, String> sldInfo = getSLDInfoHolder().getStoredSLDInfo();
	    if (sldInfo != null && !sldInfo.isEmpty()) {
		String schema = sldInfo.get(SLDInfoHolder.LAB_SLD_SCHEMA);
		String port = sldInfo.get(SLDInfoHolder.LAB_SLD_PORT);
		String host = sldInfo.get(SLDInfoHolder.LAB_SLD_ADDRES);
		// Only the host is required here; the port and schema are passed on as stored.
		if (StringUtils.isEmpty(host)) {
		    throw new SLDServiceException("Stored host info of SLD is Null");
		}
		return new HostInfo(host, StringUtils.parseInt(port), schema);
	    } else {
		throw new SLDServiceException("Failed on retrieving stored " + "SLD info");
	    }
	}
    }

    /**
     * Fills the IDP host lazily by copying the SLD host when the context lacks one; it never
     * initializes and throws before init.
     */
    public static HostInfo getIDPLocation() {
	if (isInit) {
	    HostInfo idpInfo = context.getIDPHost();
	    if (idpInfo == null) {
		populateIDPHost(context);
	    }
	    return context.getIDPHost();
	} else {
	    throw new SLDServiceException(ERROR_MSG_INIT_REQUIRED);
	}
    }

    /**
     * populateIDPExtHost swallows its own failures, so when the SLD details cannot be fetched or
     * parsed this may still return null.
     */
    public static HostInfo getIDPExtLocation() {
	if (isInit) {
	    HostInfo extInfo = context.getIDPExtHost();
	    if (extInfo == null) {
		populateIDPExtHost(context);
	    }
	    return context.getIDPExtHost();
	} else {
	    throw new SLDServiceException(ERROR_MSG_INIT_REQUIRED);
	}
    }

    /**
     * Method gets back the stored SLD related info and create the SLD service with
     * them. Note: please note: even the SLD details(external URL) are failed to
     * retrieve, the action will NOT be treaded as failure.
     * 
     * @return true, if service is initialized successfully.
     */
    public static boolean init(String adminUserName, String adminPassword) {
	// Clears the previous state first, so a failed re-init leaves the builder uninitialized rather
	// than on the old context.
	restInitStatus();
	try {
	    context = contextBuilder.buildupContext(getSLDInfoHolder().getStoredSLDInfo());
	    // The admin credential is set only when both parts are non-empty; otherwise
	    // prepareSLDService must find a valid service credential.
	    if (!StringUtils.isEmpty(adminUserName) && !StringUtils.isEmpty(adminPassword)) {
		UserCredential userCred = new UserCredential(adminUserName, adminPassword);
		context.setAdminUserCredential(userCred);
	    }
	    // Any exception from here, including an SLDServiceException, is logged and wrapped again
	    // below.
	    return SLDServiceBuilder.init(context);
	} catch (Exception e) {
	    logger.error(e.getMessage(), e);
	    throw new SLDServiceException("Initialization of the SLD service is failed", e);
	}
    }

    /**
     * Method inits the service with provided configuration. In the configuration,
     * the administrator's login credential has to be provided unless a valid
     * service user credential is available.
     * 
     * @param config
     *            The config instance
     * @return true, if service is initialized successfully.
     */
    public static boolean init(SLDServiceSpecs config) {
	Assert.notNull(config, "SLD Service configuration object is NULL");
	if (logger.isDebugEnabled()) {
	    logger.debug(config.toString());
	}
	// Cleared only after the null check, so a null config keeps any current initialization.
	restInitStatus();
	try {
	    context = contextBuilder.buildupContext(config);
	    return SLDServiceBuilder.init(context);
	} catch (Exception e) {
	    logger.error(e.getMessage(), e);
	    throw new SLDServiceException("Initialization of the SLD service " + "by given configuration is failed", e);
	}
    }

    /**
     * Order matters: the SLD type must be set from the system info before prepareSLDService picks
     * the implementation, and isInit is raised last.
     */
    private static boolean init(Context context) {
	// The SLD type is not known yet at this point, so the system info is always fetched through
	// the on-premise implementation.
	Map<String, String> sldSystemInfo = retrieveSLDSystemInfo();
	if (sldSystemInfo == null || sldSystemInfo.isEmpty()) {
	    throw new SLDServiceException("Failed connec to SLD server " + context.getSLDServiceURL());
	} else {
	    populateContextWithSLDSystemInfo(context, sldSystemInfo);
	    prepareSLDService(context);
	    finalizeInitialization();
	    return true;
	}
    }

    private static void finalizeInitialization() {
	isInit = true;
	if (logger.isInfoEnabled()) {
	    logger.info("Initialization of SLD service is completed");
	}
    }

    /**
     * Expects both Product and Version entries in a non-empty map; the encryption algorithm is
     * copied as is, even when absent.
     */
    private static void populateContextWithSLDSystemInfo(Context context, Map<String, String> sldSystemInfo) {
	Assert.notNull(context);
	if (sldSystemInfo == null || sldSystemInfo.isEmpty()) {
	    return;
	}
	String productName = sldSystemInfo.get(PRODUCT_NAME);
	String version = sldSystemInfo.get(PRODUCT_VERSION);
	String algorithm = sldSystemInfo.get(PRODUCT_ALGORITHM);
	// Example: product "B1 OnDemand" with version "2.0" gives OnDemand, while version "1.0" or a
	// product without "OnDemand" gives OnPremise.
	if (productName.contains(PRODUCT_KEYNAME_OD) && !version.equals("1.0")) {
	    context.setSLDType(SLDType.OnDemand);
	} else {
	    context.setSLDType(SLDType.OnPremise);
	}
	context.setEncryptAlgorithm(algorithm);
    }

    private static void populateIDPInfo(Context ctx) {
	populateIDPHost(ctx);
	populateIDPExtHost(ctx);
    }

    /**
     * The IDP host is taken to be the SLD host itself.
     */
    private static void populateIDPHost(Context ctx) {
	ctx.setIDPHost(ctx.getSLDHost());
    }

    /**
     * Any failure after the service is created, including the invalid-address exception below, is
     * only logged, so init does not fail when the external URL cannot be resolved.
     */
    private static void populateIDPExtHost(Context ctx) {
	// retrieve SLD's external info
	BaseSLDServiceImpl sldService = getSLDServiceByType(ctx);
	if (sldService != null) {
	    try {
		GetSLDDetailResponse.DetailInformation sldDetails = sldService.getSLDDetails();
		if (sldDetails == null) {
		    if (logger.isInfoEnabled()) {
			logger.info("No detail info retrieved from SLD");
		    }
		    return;
		}
		String extAddress = sldDetails.getExternalUrls();
		// The parts are used as scheme, host and port, the same order as HostInfo(host, port,
		// scheme) below expects.
		String[] extHost = StringUtils.getHostInfoFromURL(extAddress);
		if (extHost == null || extHost.length != 3) {
		    throw new SLDServiceException("Invalid SLD external adddress: " + extAddress);
		}
		HostInfo hostInfo = new HostInfo(extHost[1], StringUtils.parseInt(extHost[2]), extHost[0]);
		ctx.setIDPExtHost(hostInfo);
	    } catch (Exception e) {
		logger.error("Exception on fetching SLD's details", e);
	    }
	} else {
	    throw new SLDServiceException(ERROR_MSG_INIT_REQUIRED);
	}
    }

    /**
     * Runs after the SLD type is known; it throws when the type maps to no implementation.
     */
    private static void prepareSLDService(Context ctx) {
	BaseSLDServiceImpl sldService = getSLDServiceByType(ctx);
	if (sldService == null) {
	    throw new SLDServiceException(ERROR_MSG_INIT_REQUIRED);
	}
	// Try to use the stored service user info
	// If the cache is available, use the cached value; otherwise,
	// call API to retrieve
	Map<String, String> sldInfo = retrieveStoredSLDInfo(ctx);
	// A credential already in the context overrides the stored one and is tested first.
	if (ctx.getServiceUserCredential() != null) {
	    sldInfo.put(SLDInfoHolder.LAB_SLD_SERVICE_USER_NAME, ctx.getServiceUserCredential().getUserName());
	    sldInfo.put(SLDInfoHolder.LAB_SLD_SERVICE_USER_PASSWORD, ctx.getServiceUserCredential().getPassword());
	}
	// A logon failure inside this check also clears the context and stored credential, so the
	// admin path below is the only remaining way.
	if (!hasValidSLDCredential(sldInfo)) {
	    if (logger.isInfoEnabled()) {
		logger.info("No login credential stored; fetch it from SLD.." + ctx.getSLDServiceURL());
	    }
	    UserCredential adminUserCred = ctx.getAdminUserCredential();
	    if ((adminUserCred == null) || !adminUserCred.isValid()) {
		logger.error(ERROR_MSG_ADMIN_CREDENTIAL_MISING);
		throw new SLDServiceException(ERROR_MSG_ADMIN_CREDENTIAL_MISING);
	    } else {
		Map<String, String> loginCredntials = sldService.getLoginCrendential(adminUserCred.getUserName(),
			adminUserCred.getPassword());
		if (loginCredntials == null || loginCredntials.isEmpty()) {
		    throw new SLDServiceException("Failed on retrieving SLD credential."
			    + "Please check login user name and password");
		} else {
		    if (logger.isInfoEnabled()) {
			logger.info("successfully retrieve login credential from SLD " + ctx.getSLDServiceURL());
		    }
		    // Only the name and password entries of the response are copied; other entries are
		    // ignored.
		    sldInfo.put(SLDInfoHolder.LAB_SLD_SERVICE_USER_NAME, loginCredntials.get(SLDInfoHolder.LAB_SLD_SERVICE_USER_NAME));
		    sldInfo.put(SLDInfoHolder.LAB_SLD_SERVICE_USER_PASSWORD, loginCredntials.get(SLDInfoHolder.LAB_SLD_SERVICE_USER_PASSWORD));
		}
	    }
	}
	String serviceUserName = sldInfo.get(SLDInfoHolder.LAB_SLD_SERVICE_USER_NAME);
	String serviceUserPass = sldInfo.get(SLDInfoHolder.LAB_SLD_SERVICE_USER_PASSWORD);
	UserCredential serviceUserCred = new UserCredential(serviceUserName, serviceUserPass);
	// Every later step, including persistence through populateSLDParametersFromContext, relies on
	// this credential being set.
	ctx.setServiceUserCredential(serviceUserCred);
	/*
	 * Register validation is only performed when the flag is set.
	 */
	populateIDPInfo(ctx);
	if (ctx.isPerformRegisterValidation()) {
	    if (StringUtils.isEmpty(ctx.getSPIdentity())) {
		throw new SLDServiceException("Component ID is NULL");
	    }
	    if (!hasValidRegisterInfo(ctx)) {
		throw new SLDServiceException(
			String.format("Invalid ID[%s] of SP[%s]", ctx.getSPIdentity(), ctx.getSPEntityName()));
	    }
	}
	updateSLDInfo(ctx);
    }

    /**
     * When both persistence flags are set, location and parameters go to the holder in a single
     * update; otherwise each part is written on its own and checks its own flag.
     */
    private static void updateSLDInfo(Context context) {
	if (context.isSkipPersistent()) {
	    logger.info("skip all kinds of persistence as configured");
	    return;
	}
	if (context.isPersistentSLDInfo() && context.isPersistentSLDParameters()) {
	    Map<String, String> sldInfo = new HashMap<String, String>();
	    populateSLDLocationFromContext(sldInfo, context);
	    populateSLDParametersFromContext(sldInfo, context);
	    getSLDInfoHolder().updateSLDInfo(sldInfo);
	} else {
	    updateSLDLocationInfo(context);
	    updateSLDParameters(context);
	}
    }

    /**
     * Asks the SLD for the registered SP info; a missing answer counts as invalid.
     */
    private static boolean hasValidRegisterInfo(Context context) {
	Assert.notNull(context, ERROR_MSG_INIT_REQUIRED);
	String componentID = context.getSPIdentity();
	if (StringUtils.isEmpty(componentID)) {
	    logger.error("Component ID is missing");
	    return false;
	}

	BaseSLDServiceImpl sldService = getSLDServiceByType(context);
	SPInfo spInfo = sldService.getRegisteredSPInfo();
	if (spInfo == null) {
	    return false;
	} else {
	    return spInfo.isValid();
	}
    }

    /**
     * Rejects a null or empty map; the map built from a context always has at least the two
     * service-user entries.
     */
    private static void updateSLDParameters(Map<String, String> infoData) {
	Assert.notNull(infoData);
	Assert.notEmpty(infoData);
	getSLDInfoHolder().updateSLDConfiguration(infoData);
    }

    /**
     * Note: the information of admin credential is not persistent to avoid any
     * security issue.
     */
    private static void updateSLDParameters(Context context) {
	// Both skip checks run again here because this method is also reached outside updateSLDInfo's
	// combined branch.
	if (context.isSkipPersistent()) {
	    logger.info("skip all kinds of persistence as configured");
	    return;
	}
	if (!context.isPersistentSLDParameters()) {
	    logger.info("skip persistent SLD parameters as configured");
	    return;
	}
	Assert.notNull(context);
	logger.info("Start to update SLD info; data stored will be overrided");
	Map<String, String> sldParaInfo = new HashMap<String, String>();
	populateSLDParametersFromContext(sldParaInfo, context);
	updateSLDParameters(sldParaInfo);
    }

    /**
     * The SP type and identity are stored only as a pair; either one missing leaves both out.
     */
    private static void populateSLDParametersFromContext(Map<String, String> sldParaInfo, Context context) {
	if (context.getSPEntityName() != null && context.getSPIdentity() != null) {
	    sldParaInfo.put(SLDInfoHolder.LAB_SLD_SP_TYPE, context.getSPEntityName());
	    sldParaInfo.put(SLDInfoHolder.LAB_SLD_SP_IDENTITY, context.getSPIdentity());
	}
	// Assumes a non-null service credential, which prepareSLDService sets before persistence.
	sldParaInfo.put(SLDInfoHolder.LAB_SLD_SERVICE_USER_NAME, context.getServiceUserCredential().getUserName());
	sldParaInfo.put(SLDInfoHolder.LAB_SLD_SERVICE_USER_PASSWORD,
		context.getServiceUserCredential().getPassword());
    }

    /**
     * A context without an SLD host leaves the map unchanged.
     */
    private static void populateSLDLocationFromContext(Map<String, String> sldServerInfo, Context context) {
	Assert.notNull(sldServerInfo);
	HostInfo sldHost = context.getSLDHost();
	if (sldHost != null) {
	    sldServerInfo.put(SLDInfoHolder.LAB_SLD_ADDRES, sldHost.getHostName());
	    sldServerInfo.put(SLDInfoHolder.LAB_SLD_PORT, String.valueOf(sldHost.getPort()));
	    sldServerInfo.put(SLDInfoHolder.LAB_SLD_SCHEMA, sldHost.getSchemeName());
	}
    }

    /**
     * Stores the SLD server location (address, port, schema) taken from the
     * context.
     * 
     * @param context
     *            the context holding the SLD host
     */
    private static void updateSLDLocationInfo(Context context) {
	// With no SLD host in the context, the holder is called with an empty map.
	Assert.notNull(context);
	if (context.isSkipPersistent()) {
	    logger.info("skip all kinds of persistence as configured");
	    return;
	}
	if (!context.isPersistentSLDInfo()) {
	    logger.info("Persistence of SLD server info is skipped as configured");
	    return;
	}
	Map<String, String> sldServerInfo = new HashMap<String, String>();
	populateSLDLocationFromContext(sldServerInfo, context);
	getSLDInfoHolder().updateSLDLocationInfo(sldServerInfo);
    }

    /**
     * Checks that both parts are present, then makes a real logon to the SLD; a null or empty map
     * is invalid without any network call.
     */
    private static boolean hasValidSLDCredential(Map<String, String> sldCredentials) {
	if (sldCredentials == null || sldCredentials.isEmpty()) {
	    return false;
	} else {
	    String serviceUser = sldCredentials.get(SLDInfoHolder.LAB_SLD_SERVICE_USER_NAME);
	    String serviceUserPss = sldCredentials.get(SLDInfoHolder.LAB_SLD_SERVICE_USER_PASSWORD);
	    if (StringUtils.isEmpty(serviceUser) || StringUtils.isEmpty(serviceUserPss)) {
		logger.error("Service user name or security token is missing");
		return false;
	    } else {
		// Uses the static context, which during init is the context being prepared.
		BaseSLDServiceImpl sldService = getSLDServiceByType(context);
		if (!sldService.logonByServiceUser(serviceUser, serviceUserPss)) {
		    logger.info("Login SLD is failed due to " + "invalid service token; remove such token");
		    // Drops a rejected credential from both the context and storage so that it is not
		    // tried again.
		    context.setServiceUserCredential(null);
		    clearStoredSLDCredential();
		    return false;
		} else {
		    return true;
		}
	    }
	}
    }

    private static void clearStoredSLDCredential() {
	getSLDInfoHolder().clearStoredServiceUserCredential();
    }

    /**
     * Checks on-premise first, the reverse of the order in create and getSLDService.
     */
    private static BaseSLDServiceImpl getSLDServiceByType(Context context) {
	Assert.notNull(context);
	if (context.isOnPremise()) {
	    return new SLDServiceOPImpl(context);
	} else if (context.isCloudSolution()) {
	    return new SLDServiceODImpl(context);
	} else {
	    // it should not come here. It is guaranteed by initial stage
	    return null;
	}
    }

    /**
     * Falls back to the XML-based holder when no custom holder has been set.
     */
    private static SLDInfoHolder getSLDInfoHolder() {
	if (sldInfoHolder == null) {
	    sldInfoHolder = new SLDInfoXMLHolder();
	}
	return sldInfoHolder;
    }

    /**
     * Leaves the info holder in place, unlike reset.
     */
    private static void restInitStatus() {
	isInit = false;
	context = null;
    }

    /**
     * Fetches the SLD system info (product, version, encryption algorithm) using
     * the current context.
     * 
     * @return the SLD system info
     */
    private static Map<String, String> retrieveSLDSystemInfo() {
	// Uses the static context, which init assigns before calling this.
	BaseSLDServiceImpl sldService = new SLDServiceOPImpl(context);
	return sldService.getSystemInfo();
    }

    /**
     * When persistence is skipped the stored data is never read, and an empty mutable map is
     * returned instead.
     */
    private static Map<String, String> retrieveStoredSLDInfo(Context context) {
	if (context.isSkipPersistent()) {
	    logger.info("skip retrieving SLD service user's credential");
	    return new HashMap<String, String>();
	}
	return getSLDInfoHolder().getStoredSLDInfo();
    }

    /**
     * Takes effect for later reads and writes; reset discards it.
     */
    public static void setSLDInfoHolder(SLDInfoHolder customSLDInfoHolder) {
	sldInfoHolder = customSLDInfoHolder;
    }

    // for unit test only
    static void setContextBuilder(ContextBuilder customContextBuilder) {
	// Affects only inits started after this call.
	contextBuilder = customContextBuilder;
    }
}
