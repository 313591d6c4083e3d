package com.sap.b1.sld.client;

import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.model.ApplicationIdentity;
import com.sap.b1.sld.client.model.HostInfo;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.common.utils.Assert;
import com.sap.b1.sld.common.utils.StringUtils;

import java.util.Map;

/**
 * Used to initialize a Context for SLD Service, either from a map of
 * SLD information (such as SP type, SP identity, SLD address, service user
 * name and password) or from an SLDServiceSpecs.
 */
public class ContextBuilder {
	/**
	 * AppId object that is used to identify SP uniquely in SLD
	 */
	private static ApplicationIdentity appIdentity;

	public ContextBuilder() {
	}

	/**
	 * Set the AppId applied to every context built up afterwards.
	 */
	public static void setApplicationIdentity(ApplicationIdentity appId) {
		// Static, so it applies to every builder and to every context built after this call; it is
		// not copied into contexts built earlier.
		appIdentity = appId;
	}

	/**
	 * Build up the context from the given SLD information.
	 */
	final Context buildupContext(Map<String, String> sldInfo) {
		// An empty map is rejected here, before any defaults are applied.
		if (sldInfo == null || sldInfo.isEmpty()) {
			throw new SLDServiceException("Empty SLD information is provided");
		}
		Context ctx = new Context();
		ctx.setPersistentSLDInfo(false);
		ctx.setPersistentSLDParameters(true);
		ctx.setPerformRegisterValidation(true);
		//sp type is optional, identity only applies if a type is given
		if (sldInfo.get(SLDInfoHolder.LAB_SLD_SP_TYPE) == null) {
			//Go into nonManagedEntity registration mode (i.e. SP)
			ctx.setSPType(SPInfo.SPType.NonManagedEntity);
		} else {
			// valueOf throws IllegalArgumentException if the stored SP type text is not an exact
			// SPType constant name.
			ctx.setSPType(SPInfo.SPType.valueOf(sldInfo.get(SLDInfoHolder.LAB_SLD_SP_TYPE)));
			// Called after setSPType so the identity lands on the new SPInfo instead of the one
			// that gets replaced.
			ctx.setSPIdentity(sldInfo.get(SLDInfoHolder.LAB_SLD_SP_IDENTITY));
		}
		this.populateSLDAddress(sldInfo, ctx);
		String serviceUserName = sldInfo.get(SLDInfoHolder.LAB_SLD_SERVICE_USER_NAME);
		String serviceUserPass = sldInfo.get(SLDInfoHolder.LAB_SLD_SERVICE_USER_PASSWORD);
		// Both name and password must be non-empty; if either is missing, no service credential is
		// set and it stays null.
		if (!StringUtils.isEmpty(serviceUserName) && !StringUtils.isEmpty(serviceUserPass)) {
			ctx.setServiceUserCredential(new UserCredential(serviceUserName, serviceUserPass));
		}

		if (appIdentity != null) {
			ctx.setAppIdentityEntry(appIdentity);
		}
		// Runs after the static app identity is applied, so a subclass can override or supply it
		// before the check below.
		this.postContextInitialzation(ctx);

		if (ctx.getAppIdentityValue() == null) {
			throw new SLDServiceException("Before initializing SLD Service, SP should set its given APPID via the ContextBuilder object");
		}
		return ctx;
	}

	/**
	 * Set the SLD host of the context from the schema, address and port in the SLD information.
	 */
	private void populateSLDAddress(Map<String, String> sldInfo, Context context) {
		if (sldInfo == null || sldInfo.isEmpty()) {
			throw new SLDServiceException("Failed to retrieve stored SLD info");
		}
		String schema = sldInfo.get(SLDInfoHolder.LAB_SLD_SCHEMA);
		String serverAddress =sldInfo.get(SLDInfoHolder.LAB_SLD_ADDRES);
		// Only the internal address and port are read; the external keys in SLDInfoHolder are not
		// used here.
		int port = StringUtils.parseInt(sldInfo.get(SLDInfoHolder.LAB_SLD_PORT));

		// A missing address or a port that is not positive leaves the host unset, which makes the
		// check below throw.
		if (!StringUtils.isEmpty(serverAddress) && port > 0) {
			HostInfo intHostInfo = new HostInfo(serverAddress, port, schema);
			context.setSLDHost(intHostInfo);
		}

		if (context.getSLDHost() == null) {
			throw new SLDServiceException("Either internal or external address of SLD is mandatory");
		}
	}

	/**
	 * Build up the context from the given specs, won't perform any property validation
	 */
	final Context buildupContext(SLDServiceSpecs config) {
		Assert.notNull(config);

		// Works on the specs' own context object rather than a copy, so hooks and the app identity
		// change it in place.
		Context ctx = config.getInnerContext();
		this.preContextInitialization(ctx);
		this.postContextInitialzation(ctx);
		// An app identity already on the specs' context takes precedence over the static one.
		if (ctx.getAppIdentityValue() == null && appIdentity != null) {
			ctx.setAppIdentityEntry(appIdentity);
		}
		if (ctx.getAppIdentityValue() == null) {
			throw new SLDServiceException(
					"Before initializing SLD Service, SP should set its given APPID via the ContextBuilder object");
		}
		return ctx;
	}

	/**
	 * Allow sub-class to perform additional operation
	 */
	protected void preContextInitialization(Context context) {
	}

	/**
	 * Allow sub-class to perform additional operation
	 */
	protected void postContextInitialzation(Context context) {
	}



}
