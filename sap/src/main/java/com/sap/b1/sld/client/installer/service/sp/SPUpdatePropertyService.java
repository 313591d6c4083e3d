/*
 * Pushes changed properties of an existing provider to the SLD. The provider must be identified by
 * -id. Registration validation is always on, and persistence to the client config file is turned
 * on when a path is given. For web servers, the new metadata receives the pool sizes that were
 * stored in the old registration before it is sent.
 */
package com.sap.b1.sld.client.installer.service.sp;

import com.google.gson.Gson;
import com.sap.b1.sld.client.SLDServiceBuilder;
import com.sap.b1.sld.client.SLDServiceSpecs;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.impl.SLDInfoXMLHolder;
import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.client.installer.model.dispatcher.DispatcherConfig;
import com.sap.b1.sld.client.installer.model.dispatcher.ServerConfig;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.common.utils.StringUtils;

import java.util.List;

/*
 * doUpdate
 * 
 * */
@Service(name = "doUpdate")
public class SPUpdatePropertyService extends SPBaseService{

	@Override
	public boolean processService() throws Exception {
		// This check comes before reset and init, so a missing id stops the service without
		// touching the builder.
		if(StringUtils.isEmpty(spInfo.getIdentity()))
			throw new SLDServiceException("The id of SP is required for this command");
		
		SLDServiceBuilder.reset();
		
		SLDServiceSpecs sldSpecs = getDefaultSLDSpecs();		
		sldSpecs.setSPIdentity(spInfo.getIdentity());
		sldSpecs.setPerformRegisterValidation(true);
		
		if(!StringUtils.isEmpty(spClientConfigPath)) {
			SLDInfoXMLHolder.setConfigFileLocation(spClientConfigPath);
			sldSpecs.setSkipPersistent(false);
			sldSpecs.setPersistentSLDInfo(true);
			sldSpecs.setPersistentSLDParameters(true);			
		}
		SLDServiceBuilder.init(sldSpecs);
		
		// Carry the pool sizes of the registered servers over to the new metadata
		if(spInfo.getSPType() == SPInfo.SPType.B1WebServers) {
			// The old record is fetched through the builder that was just initialised, so it is
			// the registration for the identity set above.
			SPInfo oldSPInfo = SLDServiceBuilder.create().getRegisteredSPInfo();
			DispatcherConfig oldDisConfig = (new Gson()).fromJson(oldSPInfo.getMetaData(), DispatcherConfig.class);
			DispatcherConfig newDisConfig = (new Gson()).fromJson(spInfo.getMetaData(), DispatcherConfig.class);
			List<ServerConfig> oldServerConfigs = oldDisConfig.getServers();
			List<ServerConfig> newServerConfigs = newDisConfig.getServers();	
			
			for(ServerConfig newSrvConfig : newServerConfigs){								
				// Every old server's values are written into each new server in turn. When there
				// are several old servers, the last one's pool sizes remain.
				for(ServerConfig oldSrvConfig : oldServerConfigs){
					newSrvConfig.addProperty("initialPoolSize", oldSrvConfig.getProperty("initialPoolSize"));
					newSrvConfig.addProperty("maxPoolSize", oldSrvConfig.getProperty("maxPoolSize"));
					newDisConfig.addServer(newSrvConfig);
				}
			}
			spInfo.setMetaData(newDisConfig.toJSON());
		}
		
		SLDServiceBuilder.create().updateRegisteredSPInfo(spInfo);

		returnMap.put("ReturnValue", "true");
		return true;
	}

}
