/*
 * Removes a registered service provider from the SLD. The builder can be set up in one of three
 * ways, checked in this order: from the explicit -id, from the client config file given by
 * -spClientConfigPath, or from an SLDInfoXMLHolder at its default location. Every branch deletes
 * and then reports "true".
 */
package com.sap.b1.sld.client.installer.service.sp;

import com.sap.b1.sld.client.ContextBuilder;
import com.sap.b1.sld.client.SLDServiceBuilder;
import com.sap.b1.sld.client.SLDServiceSpecs;
import com.sap.b1.sld.client.impl.SLDInfoXMLHolder;
import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.client.model.ApplicationIdentity;

/*
 * doUnregister
 * 
 * */
@Service(name = "doUnregister")
public class SPDeletionService extends SPBaseService{
	
	@Override
    public boolean processService() throws Exception {		
		// The builder is static shared state, so any configuration left from an earlier service is
		// cleared before this one starts.
		SLDServiceBuilder.reset();
		ContextBuilder.setApplicationIdentity(new ApplicationIdentity(APPID));

		// An explicit identity takes priority even when a config path is also given.
		if(this.spInfo.getIdentity() != null) {
			SLDServiceSpecs sldConfig = getDefaultSLDSpecs();
			sldConfig.setSPIdentity(this.spInfo.getIdentity());
			SLDServiceBuilder.init(sldConfig);			
			SLDServiceBuilder.create().deleteRegisteredSPServer();
			
			// ReturnValue is set only after the delete call returns. If the delete throws, the
			// exception propagates and no result is stored.
			this.returnMap.put("ReturnValue", "true");
			return true;
		}		
		else if(this.spClientConfigPath != null ) {
			// The static config location must be set before the holder is constructed, so that the
			// holder reads that file.
			SLDInfoXMLHolder.setConfigFileLocation(this.spClientConfigPath);
			SLDInfoXMLHolder sldInfo = new SLDInfoXMLHolder();
			SLDServiceBuilder.setSLDInfoHolder(sldInfo);
			SLDServiceBuilder.init();
			SLDServiceBuilder.create().deleteRegisteredSPServer();
			
			this.returnMap.put("ReturnValue", "true");
			SLDServiceBuilder.reset();
			return true;
		}
		else {
			// With neither an id nor a path, the holder is used with whatever location it resolves
			// by default.
			SLDInfoXMLHolder sldInfo = new SLDInfoXMLHolder();
			SLDServiceBuilder.setSLDInfoHolder(sldInfo);
			SLDServiceBuilder.init();
			SLDServiceBuilder.create().deleteRegisteredSPServer();

			this.returnMap.put("ReturnValue", "true");
			SLDServiceBuilder.reset();
			return true;
		}
	}
	
}
