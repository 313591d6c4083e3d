/*
 * Turns the parsed command-line map into an SPInfo of the type that matches -spType. Common fields
 * are copied for every type. Then the fields for specific types are added: server type for service
 * layers and mailers, dispatcher metadata JSON for web servers, setup user and license data for
 * license servers, and database credentials for common DB services.
 */
package com.sap.b1.sld.client.installer.service.sp;

import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.installer.model.dispatcher.DispatcherConfig;
import com.sap.b1.sld.client.installer.model.dispatcher.ServerConfig;
import com.sap.b1.sld.client.installer.model.dispatcher.ServerConfig4B1WebServer;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.SPInfoBeanFactory;
import com.sap.b1.sld.client.model.sp.SPInfo4CommonDBService;
import com.sap.b1.sld.client.model.sp.SPInfo4LicenseServer;
import com.sap.b1.sld.common.utils.StringUtils;

import java.util.Map;

public class SPInfoBuilder {
	
	public static SPInfo getSPInfo(Map<String, String> cmdParameters) {
		// -spType must match an SPType constant name exactly. Enum.valueOf throws if the name is
		// unknown or missing.
		String strSPType = cmdParameters.get("-spType");
		
		SPInfo.SPType spType = SPInfo.SPType.valueOf(strSPType);
		if (spType == null) {
			throw new SLDServiceException("Invalid SP type: " + strSPType);
		}
		SPInfo spInfo = SPInfoBeanFactory.getSPInfo(spType);

		String id = cmdParameters.get("-id");
		if (id != null) {
			// The number is only checked, and the original string is stored. For example, "-id 0"
			// or "-id -3" is rejected, while "-id 12" is stored as "12".
			int cmpID = StringUtils.parseInt(id);
			if (cmpID <= 0) {
				throw new RuntimeException("Invalid component ID: " + id);
			}
			spInfo.setIdentity(id);
		}

		String hostName = cmdParameters.get("-hostname");
		if (hostName != null) {
			spInfo.setHostMachine(hostName);
		}
		
		String dbUrl = cmdParameters.get("-dburl");
		// -dburl, -url and -desc are set even when they are absent, so these fields can end up
		// null.
		spInfo.setBoundDBName(dbUrl);

		String serviceURL = cmdParameters.get("-url");
		spInfo.setAccessURL(serviceURL);

		String desc = cmdParameters.get("-desc");
		spInfo.setDescription(desc);

		String status = cmdParameters.get("-stat");
		if (status != null) {
			spInfo.setStatus(status);
		}

		String version = cmdParameters.get("-ver");
		// Version uses an emptiness check, while status and lifecycle status are checked only for
		// null, so an empty -stat or -lcstat value is still stored.
		if (!StringUtils.isEmpty(version)) {
			spInfo.setVersion(version);
		}

		String lifeCycleStatus = cmdParameters.get("-lcstat");
		if (lifeCycleStatus != null) {
			spInfo.setLifeCycleStatus(lifeCycleStatus);
		}
		
		if (spType == SPInfo.SPType.B1ServiceLayers || spType == SPInfo.SPType.Mailers) {
			String servertype = cmdParameters.get("-servertype");
			if (!StringUtils.isEmpty(servertype)) {
				spInfo.setServerType(servertype);
			}
		}

		if(spType == SPInfo.SPType.B1WebServers) {
			// The metadata always holds exactly one default server configuration.
			// -b1WebServerLocation only adds a local-path property to it.
			DispatcherConfig disConfig = new DispatcherConfig();
			ServerConfig srvConfig = ServerConfig4B1WebServer.getDefaultServerConfiguration();
			String b1Path = cmdParameters.get("-b1WebServerLocation");
			if (!StringUtils.isEmpty(b1Path)) {
				srvConfig.addProperty("B1WebServerLocalPath", b1Path);
			}
			
			disConfig.addServer(srvConfig);
			spInfo.setMetaData(disConfig.toJSON());			
		}

		if(spType == SPInfo.SPType.LicenseServers) {
			// The cast relies on the factory returning SPInfo4LicenseServer for this type.
			SPInfo4LicenseServer licenseSP = (SPInfo4LicenseServer)spInfo;			
			String licenseSUName = cmdParameters.get("-stusr");
			if(!StringUtils.isEmpty(licenseSUName)){
				licenseSP.setAdminUserName(licenseSUName);
			}
			
			String licenseSUPwd = cmdParameters.get("-stpwd");
			if(!StringUtils.isEmpty(licenseSUPwd)){
				licenseSP.setAdminUserPassword(licenseSUPwd);
			}		
			
			String licenseFile = cmdParameters.get("-file");
			if(!StringUtils.isEmpty(licenseFile)){
				licenseSP.setLicenseFiles(licenseFile);
			}
			
			String hardwareKey = cmdParameters.get("-hwkey");
			if(!StringUtils.isEmpty(hardwareKey)){
				licenseSP.setHardwareKey(hardwareKey);
			}		
		}
		
		if(spType == SPInfo.SPType.CommonDBServices) {
			SPInfo4CommonDBService commonSP = (SPInfo4CommonDBService)spInfo;
			// These are copied as they are, including null when an option is missing.
			commonSP.setDBUserName(cmdParameters.get("-user"));
			commonSP.setDBUserPassword(cmdParameters.get("-passwd"));
			commonSP.setBackupFilePath(cmdParameters.get("-backupFilePath"));
		}
		
		return spInfo;
	}

}
