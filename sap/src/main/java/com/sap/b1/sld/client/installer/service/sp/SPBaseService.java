/*
 * These services register, query, bind, update and delete a service provider in the SLD through
 * the shared SLDServiceBuilder. Each one first runs parseParams, which fills spInfo and
 * spClientConfigPath from the inherited paramData map. It then runs processService.
 * getDefaultSLDSpecs gives them a common starting configuration, which each subclass adjusts
 * before init.
 */
package com.sap.b1.sld.client.installer.service.sp;

import com.sap.b1.sld.client.SLDServiceSpecs;
import com.sap.b1.sld.client.installer.service.BaseSLDService;
import com.sap.b1.sld.client.model.ApplicationIdentity;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.UserCredential;

public abstract class SPBaseService extends BaseSLDService {

	protected SPInfo spInfo;	
	protected String spClientConfigPath;	
	
	@Override
	public void parseParams(String[] params) throws Exception {
		// The values come from the inherited paramData map, and the params array is not read, so
		// paramData must already be filled when this runs.
		this.spInfo = SPInfoBuilder.getSPInfo(this.paramData);
		this.spClientConfigPath = this.paramData.get("-spClientConfigPath");		
	}
	
	@Override
	public abstract boolean processService() throws Exception;		
	
	/**
	 * Needs parseParams to have run first, because spInfo is dereferenced. Validation is off and
	 * persistence is skipped by default, so callers that need either must turn it on themselves.
	 */
	protected SLDServiceSpecs getDefaultSLDSpecs() {
		SLDServiceSpecs sldSpecs = new SLDServiceSpecs();
		sldSpecs.setAppIdentityEntry(new ApplicationIdentity(APPID));
		sldSpecs.setSLDHost(this.sldRootURL);
		sldSpecs.setSPType(this.spInfo.getSPType());

		// The admin pair wins when both parts are non-null. The service token is used only when
		// that pair is incomplete. If neither is present, no credential is set.
		if (this.adminUserName != null && this.adminUserPass != null) {
			sldSpecs.setAdminUserCredential(new UserCredential(this.adminUserName, this.adminUserPass));
		}
		else if(this.serviceToken != null) {
			sldSpecs.setServiceUserCredential(new UserCredential(this.serviceUser, this.serviceToken));
		}
		sldSpecs.setPerformRegisterValidation(false);
		sldSpecs.setSkipPersistent(true);
		return sldSpecs;
	}

}
