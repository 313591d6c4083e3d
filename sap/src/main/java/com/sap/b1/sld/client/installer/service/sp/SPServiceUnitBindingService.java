/*
 * Binds the provider to the database named by -dburl. It sets the builder up from the default
 * specs, adding the provider's identity when one was given.
 */
package com.sap.b1.sld.client.installer.service.sp;

import com.sap.b1.sld.client.SLDServiceBuilder;
import com.sap.b1.sld.client.SLDServiceSpecs;
import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.common.utils.StringUtils;

/*
 * doBinding
 */
@Service(name = "doBinding")
public class SPServiceUnitBindingService extends SPBaseService{

	/**
	 * Holds the same -dburl value that SPInfoBuilder copies into spInfo's bound DB name. Here it
	 * is passed to doServiceUnitBinding as a separate argument.
	 */
	private String boundDB = null;
	
	@Override
	public boolean processService() throws Exception {
		SLDServiceBuilder.reset();
		
		SLDServiceSpecs sldSpecs = getDefaultSLDSpecs();
		if(!StringUtils.isEmpty(spInfo.getIdentity())) {
			sldSpecs.setSPIdentity(spInfo.getIdentity());
			sldSpecs.setPerformRegisterValidation(true);
		}	

		SLDServiceBuilder.init(sldSpecs);		
		SLDServiceBuilder.create().doServiceUnitBinding(this.boundDB, this.spInfo);

		return true;
	}

	@Override
	public void parseParams(String[] params) throws Exception {
		super.parseParams(params);
		
		this.boundDB = this.paramData.get("-dburl");
	}

}
