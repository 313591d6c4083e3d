/*
 * Registers a service provider, or reuses an existing registration, and returns its identity along
 * with a service user credential. If a client config path is given, the builder is initialised a
 * second time with persistence turned on, pointing at that file.
 */
package com.sap.b1.sld.client.installer.service.sp;

import com.sap.b1.sld.client.SLDServiceBuilder;
import com.sap.b1.sld.client.SLDServiceSpecs;
import com.sap.b1.sld.client.impl.SLDInfoXMLHolder;
import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.common.utils.StringUtils;

/*
 * doRegister
 * 
 * */
@Service(name = "doRegister")
public class SPRegistrationService extends SPBaseService{
	
	@Override
    public boolean processService() throws Exception {
		SLDServiceBuilder.reset();

		SLDServiceSpecs sldSpecs = getDefaultSLDSpecs();
		// A supplied -id means the provider already exists. Validation is turned on, and the
		// registration call further down is skipped.
		if(!StringUtils.isEmpty(spInfo.getIdentity())) {
			sldSpecs.setSPIdentity(spInfo.getIdentity());
			sldSpecs.setPerformRegisterValidation(true);
		}	
				
		SLDServiceBuilder.init(sldSpecs);
		// The token is read right after init, before any registration takes place.
		UserCredential userCred = SLDServiceBuilder.getServiceToken();
		
		if(StringUtils.isEmpty(spInfo.getIdentity())) {		
			SLDServiceBuilder.create().doSPRegistration(spInfo);
		}	
		
		this.returnMap.put("ReturnValue", "true");
		// ReturnContent joins three values with "&", for example "12&svcuser&secret". It reads the
		// identity after registration, so it is whatever doSPRegistration left in spInfo.
		this.returnMap.put("ReturnContent", spInfo.getIdentity() + "&"+
											userCred.getUserName() + "&"+
											userCred.getPassword());

		if(!StringUtils.isEmpty(this.spClientConfigPath)) {		
			SLDServiceBuilder.reset();
			
			// The same specs object is reused here. It now carries the identity that was known
			// after registration, and its persistence flags are switched on, so the second init
			// targets the file at spClientConfigPath.
			sldSpecs.setSPIdentity(spInfo.getIdentity());		
			SLDInfoXMLHolder.setConfigFileLocation(spClientConfigPath);
			sldSpecs.setSkipPersistent(false);
			sldSpecs.setPersistentSLDInfo(true);
			sldSpecs.setPersistentSLDParameters(true);			
			SLDServiceBuilder.init(sldSpecs);			
		}		
		
		return true;
    }
	
}
