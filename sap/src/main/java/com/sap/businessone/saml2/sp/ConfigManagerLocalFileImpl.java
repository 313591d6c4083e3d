/*
 * Builds IDP and SLD metadata from the parser returned by B1LocalMachineConfig, fetching that
 * parser again on each call. Either getter returns null when the parser is null.
 */
package com.sap.businessone.saml2.sp;

import com.sap.b1.sld.client.model.UserCredential;
import com.sap.businessone.saml2.sp.configuration.B1LocalMachineConfig;
import com.sap.businessone.saml2.sp.configuration.B1LocalMachineParser;

public class ConfigManagerLocalFileImpl implements ConfigManager{

	@Override
	public IDPMetadata getIDPInfo() {

		B1LocalMachineParser localConfig = B1LocalMachineConfig.getB1LocalMachineParser();

		if (localConfig != null) {
			IDPMetadata idpData = new IDPMetadata();
			// Values are copied only when non-null, so missing entries leave the IDPMetadata
			// fields as they were after construction.
			if(localConfig.getIDPCert() != null){
				idpData.setIDPCert(localConfig.getIDPCert());
			}
			
			if(localConfig.getSLDAddress() != null){
				idpData.setIDPAddress(localConfig.getSLDAddress());
			}		

			return idpData;
		}

		return null;
	}

	@Override
	public SLDMetadata getSLDInfo() {
		B1LocalMachineParser localConfig = B1LocalMachineConfig.getB1LocalMachineParser();

		if (localConfig != null) {
			SLDMetadata sldMetadata = new SLDMetadata(); 
			// Unlike getIDPInfo, nothing is null-checked here, so a missing address, user or
			// password ends up as a null field.
			sldMetadata.setSldHostURL(localConfig.getSLDAddress());
			//credential for service user in SLD 
			sldMetadata.setServiceUserCredential(new UserCredential(
					localConfig.getServiceUser(), 
					localConfig.getServiceUserPass())); 

			return sldMetadata; 
		}

		return null;
	}

}
