package com.sap.b1.sld.client;

import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.model.ApplicationIdentity;
import com.sap.b1.sld.client.model.HostInfo;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.common.utils.Assert;
import com.sap.b1.sld.common.utils.StringUtils;

/**
 * The class SLDServiceSpecs.java use to hold the user provided configuration
 * info. It is based on the defined specification and validates the info user
 * provide.
 * 
 * Note: as record, user has to provide the login credential of admin,
 * B1siteUser for OP solution and operator for CD solution under certain SLD
 * scenario.
 */
@SuppressWarnings("deprecation")
public class SLDServiceSpecs {
    public static final String SLD_DEF_CONTEXTPATH = "/sld";
    public static final String SLD_DEF_ROOTSERVICE = "/sld0100.svc";
    public static final String SLD_DEF_SCHEMA = "https";
    public static final String DEF_SLD_CONTEXTPATH = SLD_DEF_CONTEXTPATH + SLD_DEF_ROOTSERVICE;

    private Context ctx = new Context();

    /**
     * Register validation is off by default and has to be enabled explicitly.
     */
    public SLDServiceSpecs() {
	setPerformRegisterValidation(false);
    }

    public void setSLDHost(HostInfo sldHost) {
	ctx.setSLDHost(sldHost);
    }

    public void setSLDHost(String hostURI) {
	Assert.hasLength(hostURI, "The host URI of SLD should NOT be Null");
	String[] data = StringUtils.getHostInfoFromURL(hostURI);
	if (data == null || data.length != 3) {
	    throw new SLDServiceException("Invalid host URI: " + hostURI);
	}
	setSLDHost(new HostInfo(data[1], StringUtils.parseInt(data[2]), data[0]));
    }

    public void setSPIdentity(String spIdentity) {
	ctx.setSPIdentity(spIdentity);
    }

    public void setSkipPersistent(boolean skipPersistent) {
	ctx.setSkipPersistent(skipPersistent);
    }

    public void setAdminUserCredential(UserCredential adminUserCredential) {
	ctx.setAdminUserCredential(adminUserCredential);
    }

    public void setServiceUserCredential(UserCredential serviceUserCredential) {
	ctx.setServiceUserCredential(serviceUserCredential);
    }

    public void setPersistentSLDInfo(boolean persistentSLDInfo) {
	ctx.setPersistentSLDInfo(persistentSLDInfo);
    }

    public void setPersistentSLDParameters(boolean persistentSLDParameters) {
	ctx.setPersistentSLDParameters(persistentSLDParameters);
    }

    public void setPerformRegisterValidation(boolean performRegisterValidation) {
	ctx.setPerformRegisterValidation(performRegisterValidation);
    }

    public void setAppIdentityEntry(ApplicationIdentity appIdentity) {
	ctx.setAppIdentityEntry(appIdentity);
    }

    public void setSPType(SPInfo.SPType spType) {
	ctx.setSPType(spType);
    }

    // retrieve the context, which will be used by SLD Service Builder
    Context getInnerContext() {
	return ctx;
    }

}
