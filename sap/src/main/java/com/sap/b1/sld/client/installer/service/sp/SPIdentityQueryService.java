/*
 * Looks up a provider's component ID by its type and access URL. The ID it finds is returned as
 * ReturnContent.
 */
package com.sap.b1.sld.client.installer.service.sp;

import com.sap.b1.sld.client.SLDServiceBuilder;
import com.sap.b1.sld.client.SLDServiceSpecs;
import com.sap.b1.sld.client.impl.BaseSLDServiceImpl;
import com.sap.b1.sld.client.installer.annotation.Service;

/*
 * doIdentityQuery
 * 
 * */
@Service(name = "doIdentityQuery")
public class SPIdentityQueryService extends SPBaseService {

	@Override
	public void parseParams(String[] params) throws Exception {
		super.parseParams(params);
	}
	
	@Override
	public boolean processService() throws Exception {
		SLDServiceBuilder.reset();
		SLDServiceSpecs sldSpecs = getDefaultSLDSpecs();		
		SLDServiceBuilder.init(sldSpecs);

		// The cast is needed because getComponentIDByUniqueAccessURL lives on BaseSLDServiceImpl.
		// It works only if create() returns that implementation.
		String spIdentity = ((BaseSLDServiceImpl)SLDServiceBuilder.create()).getComponentIDByUniqueAccessURL(this.spInfo.getSPType(), this.spInfo.getAccessURL());
		this.returnMap.put("ReturnValue", "true");
		this.returnMap.put("ReturnContent", spIdentity);
		return true;		
	}

}
