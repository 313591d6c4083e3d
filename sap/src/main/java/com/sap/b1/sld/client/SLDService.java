package com.sap.b1.sld.client;

import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.json.GetTenantsWithCompanyDBResponse;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * The interface supplied to SLD Client, the responsibilities of this
 * Service are: <br>
 * 1. Registry SP <br>
 * 2. Access SLD on behalf of the SP. <br>
 */
public interface SLDService {
	/**
	 * Get all tenants information which have company DB by the target SLD server
	 *
	 * @return the tenants information
	 */
	GetTenantsWithCompanyDBResponse getTenantsWithCompanyDatabase();

	/**
	 * Perform the given request against SLD
	 *
	 * @param request
	 * @return the response of SLD
	 */
	CloseableHttpResponse doService(HttpRequestBase request);

	/**
	 * Get the information that SP has already registered in SLD
	 */
	SPInfo getRegisteredSPInfo();

	/**
	 * Remove the registered SP server from SLD
	 */
	void deleteRegisteredSPServer();

	/**
	 * update SPInfo
	 */
	void updateRegisteredSPInfo(SPInfo spInfo);
	/**
	 * Do Self-service registration of the SP in SLD
	 *
	 * @param spInfo the SP to register
	 * @return the correlation id
	 */
	String doSPRegistration(SPInfo spInfo);

	/**
	 * Perform Service Unit Binding
	 *
	 * @param serviceBOMEntry
	 * @param serverLocationEntry
	 */
	void doServiceUnitBinding(String serviceBOMEntry, SPInfo serverLocationEntry);

	/**
	 * Check whether the user can read the information of a target
	 * tenant by the given tenant id and company DB
	 *
	 * @param userID
	 * @param dbserverName
	 * @param companyDBName
	 * @param sboUserCode
	 * @return true if the user can access the company
	 */
	boolean canUserAccessCompany(Integer userID, String dbserverName, String companyDBName,
			String sboUserCode);

}
