/*
 * Declares the REST contract of a license service as a JAX-RS resource interface. Each method
 * binds one path under the root to one operation and returns a result object, which JAX-RS writes
 * as JSON or XML depending on what the client accepts. Queries and the logging switches use GET
 * with no request body. Operations that need input use POST with a parameter object.
 * NotAuthenticated is unchecked, so the two throws clauses that name it only document it for
 * readers and callers.
 */
package com.sap.businessone.LicenseService;

import com.sap.businessone.LicenseService.data.GetHardwareKeyResult;
import com.sap.businessone.LicenseService.data.GetInstallationNumberListResult;
import com.sap.businessone.LicenseService.data.GetIsLoggingResult;
import com.sap.businessone.LicenseService.data.GetLicenseInfoParam;
import com.sap.businessone.LicenseService.data.GetLicenseInfoResult;
import com.sap.businessone.LicenseService.data.GetLicenseNumParam;
import com.sap.businessone.LicenseService.data.GetLicenseNumResult;
import com.sap.businessone.LicenseService.data.GetLogFileNameResult;
import com.sap.businessone.LicenseService.data.GetLoggedInUsersResult;
import com.sap.businessone.LicenseService.data.GetSystemNumberParam;
import com.sap.businessone.LicenseService.data.GetSystemNumberResult;
import com.sap.businessone.LicenseService.data.GetVersionResult;
import com.sap.businessone.LicenseService.data.IsUserLicensedParam;
import com.sap.businessone.LicenseService.data.IsUserLicensedResult;
import com.sap.businessone.LicenseService.data.LoadLicenseFileParam;
import com.sap.businessone.LicenseService.data.LoadLicenseFileResult;
import com.sap.businessone.LicenseService.data.ResetAllLicensesResult;
import com.sap.businessone.LicenseService.data.StartLoggingResult;
import com.sap.businessone.LicenseService.data.StopLoggingResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/")
public interface LicensePublicService {

	@Path("/IsUserLicensed")
	@POST
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	IsUserLicensedResult IsUserLicensed(IsUserLicensedParam param);

	/**
	 * Declares NotAuthenticated, but because that exception is unchecked, the compiler does not
	 * force callers to catch it.
	 */
	@Path("/GetHardwareKey")
	@GET
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	GetHardwareKeyResult GetHardwareKey() throws NotAuthenticated;

	@Path("/GetInstallationNumberList")
	@GET
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	GetInstallationNumberListResult GetInstallationNumberList();

	@Path("/GetSystemNumber")
	@POST
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	GetSystemNumberResult GetSystemNumber(GetSystemNumberParam param);

	@Path("/GetLicenseInfo")
	@POST
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	GetLicenseInfoResult GetLicenseInfo(GetLicenseInfoParam param);

	@Path("/GetLoggedInUsers")
	@GET
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	GetLoggedInUsersResult GetLoggedInUsers();

	/**
	 * Takes no input; the result class adds no fields, so the response carries only ReturnCode.
	 */
	@Path("/StartLogging")
	@GET
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	StartLoggingResult StartLogging();

	@Path("/StopLogging")
	@GET
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	StopLoggingResult StopLogging();

	@Path("/GetLicenseNum")
	@POST
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	GetLicenseNumResult GetLicenseNum(GetLicenseNumParam param);

	@Path("/GetLogFileName")
	@GET
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	GetLogFileNameResult GetLogFileName();

	@Path("/GetIsLogging")
	@GET
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	GetIsLoggingResult GetIsLogging();

	/**
	 * The license content travels in the parameter's single field; like GetHardwareKey, this
	 * method declares the unchecked NotAuthenticated.
	 */
	@Path("/LoadLicenseFile")
	@POST
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	LoadLicenseFileResult LoadLicenseFile(LoadLicenseFileParam param) throws NotAuthenticated;

	/**
	 * Takes no input and returns only ReturnCode in its result.
	 */
	@Path("/ResetAllLicenses")
	@GET
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	ResetAllLicensesResult ResetAllLicenses();

	@Path("/GetVersion")
	@GET
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	GetVersionResult GetVersion();
}
