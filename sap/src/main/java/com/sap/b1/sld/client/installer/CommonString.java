/*
 * Holds the shared string constants of the installer command line. They fall into four groups:
 * option flags such as -addr or -login that pick or parameterize a service, element and attribute
 * names for an XML configuration, error texts, and the keys of the result map that is printed.
 * Most fields are public static and not final, so any class can reassign them while the program
 * runs. Only the five argument names starting at sldAddress and the last two error texts are
 * final.
 */
package com.sap.b1.sld.client.installer;

public class CommonString {
	//SLD params
	
	public static String registerLicenseServer = "-licenseserver";
	/**
	 * Each register flag has a matching delete flag, and the on-demand variants below repeat the
	 * same four flags with an od suffix added to the value.
	 */
	public static String deleteLicenseServer = "-deletelicenseserver";
	public static String registerMailerService = "-mailer";
	public static String deleteMailerService = "-deletemailer";
	
	public static String registerLicenseServerOD = "-licenseserverod";
	public static String deleteLicenseServerOD = "-deletelicenseserverod";
	public static String registerMailerServiceOD = "-mailerod";
	public static String deleteMailerServiceOD = "-deletemailerod";
	
	public static String registerCommonDB = "-common";
	/**
	 * The value of updateCommonDB begins with the text of registerCommonDB, and the same holds for
	 * the od flags against their plain forms, so only a whole-token comparison tells such pairs
	 * apart.
	 */
	public static String updateCommonDB =  "-commonaddbackuppath";
	public static String deleteCommonDB = "-deletecommon";
	public static String getDynamicKey = "-dynamickey";
	public static String getSLDCertificate = "-sldcertificate";
	public static String login = "-login";
	public static String extractCert = "-cert";
	public static String convertCert = "-cvrtcert";

	/**
	 * The flags from here on cover stored passwords, encryption and the service-user retrieval
	 * commands. retrieveB1ServiceUserOD again adds the od suffix to its plain counterpart.
	 */
	public static String saveSiteUserPwd = "-savepwd";
	public static String saveDomainUser = "-savedmnuser";
	public static String encryption = "-encrypt";
	public static String retrieveB1ServiceUser = "-retrieveb1serviceuser";
	public static String retrieveXApp = "-retrievexapp";
	public static String retrieveB1ServiceUserOD = "-retrieveb1serviceuserod";
	public static String initB1ServiceUser = "-initb1serviceuser";
	public static String authDomainUser = "-authdmnuser";
	
	public static String registerB1A = "-b1a";
	public static String deleteB1A = "-deleteb1a";
	
	public static String registerXApp = "-xapp";
	public static String deleteXApp = "-delxapp";
	
	public static String sourceSQLExe = "-sourcesql";
	public static String checkSchema = "-checkschema";
	public static String dropSchema = "-dropschema";

	/**
	 * These values are case-sensitive texts. The delete and retrieve values are plural,
	 * -deletebackupservices and -retrievebackupservices, while the register value is singular.
	 * test.java starts its command lines with exactly these three.
	 */
	public static String registerBackupService = "-backupservice";
	public static String deleteBackupService = "-deletebackupservices";
	public static String retrieveBackupService = "-retrievebackupservices";

	
	/**
	 * Unlike most flags here, these values keep mixed case, for example -backupFilePath and
	 * -b1techUserNamePassword.
	 */
	public static String backupFilePath = "-backupFilePath";
	
	public static String b1techUserName= "-b1techUserName";
	public static String b1techUserNamePassword = "-b1techUserNamePassword";
	public static String bindService = "-bind";
	public static String unbindService = "-unbind";
	
	public static String getConponents = "-getComponentList";
	public static String name ="-name";
	
	public static String identifySLDType = "-sldtype";
	
	/**
	 * The value of loginOD extends the text of login in the same way the od service flags do.
	 */
	public static String loginOD = "-loginod";
	public static String spType = "-spType";
	public static String entityType = "-entityType";
	

	// xml file consts
	public static String rootNodeName = "SLDConfig";

	/**
	 * Each node name is followed by the attribute names listed with it: User with Username and
	 * PlainPassword, Domain with DomainController and DomainName, and ServiceUser with Token.
	 */
	public static String userNodeName = "User";
	public static String userNameAttrName = "Username";
	public static String passwordAttrName = "PlainPassword";
	
	public static String b1SiteUserName = "B1SiteUser";
	
	public static String domainNodeName = "Domain";
	public static String domainCtrlAttrName = "DomainController";
	public static String domainNameAttrName = "DomainName";

	public static String domainUserNodeName = "DomainUser";

	public static String serviceUserNodeName = "ServiceUser";
	public static String serviceUserTokenAttrName = "Token";

	public static String sldProductName = "Product";
	public static String serviceUserName = "service";

	/**
	 * SHA1PRNG is a standard java.security.SecureRandom algorithm name; lengthForGenToken is
	 * paired with it as the length 32.
	 */
	public static int lengthForGenToken = 32;
	public static String algoForGenToken = "SHA1PRNG";
	
	/************************************************************arguments definition**************************************************************/
 	public static final String sldAddress = "-addr";
 	/**
 	 * The argument names from sldAddress through spClientConfigPath are final, while every other
 	 * argument name in this section can be reassigned.
 	 */
 	public static final String sldExtAddress = "-extAddr";
 	public static final String sldSiteUserName = "-siteusername";
 	public static final String sldSiteuserPassword = "-siteuserpwd";
 	public static final String spClientConfigPath = "-spClientConfigPath";
 	
 	public static String  licenseServerSUName = "-stusr";
 	public static String  licenseServerSUPwd = "-stpwd";
 	/**
 	 * licenseFile and fileName share the value -file, and dbPasswd and password share -passwd, so
 	 * each pair stands for one and the same command-line token.
 	 */
 	public static String  licenseFile = "-file";
 	public static String  Version = "-ver";
 	public static String  B1WebServerLocation = "-b1WebServerLocation";
 	public static String  DispatcherConfigPath = "-dispatcherConfigPath";
 	
 	public static String domainName =  "-dmnname";
 	public static String  domainController =  "-dmncontroller";
 	public static String  domainUserName =  "-dmnusername";
 	public static String  domainUserPwd =  "-dmnuserpwd";
 	
 	
 	public static String  p12Dir = "-p12dir";
 	public static String  x509Dir = "-x509dir";
	public static String  keyName = "-keyname";
	public static String  keyPassword = "-keypass";
	public static String  plainTxt = "-plaintext";
	public static String  base64Txt = "-base64text";
	public static String  cipherTxt = "-ciphertext";
	
	
	public static String  initB1ServiceUsrDir = "-initDir";
	public static String  configB1ServiceUsrDir = "-configDir";
	
	/**
	 * These names contain spaces and have no leading dash, so they are names for stored entries
	 * rather than command-line options.
	 */
	public static String sapManagerNodeName ="SAP Manage";
	public static String sboNodeName ="SAP Business One";
	public static String licenceServerNodeName = "Licence Server";
	public static String serviceLeafName = "ServiceUserName";
	public static String passwordLeafName = "ServicePassword";
	public static String isOndemand = "IsOnDemand";
	public static String tokenLeafName = "Token";
	
	public static String connectionURL = "-connectionurl";
	public static String dbUser = "-user";
	public static String dbPasswd = "-passwd";
	public static String dbUrl = "-dburl";
	public static String fileName = "-file";
	public static String schemaName = "-schemaname";
	public static String commonSchema = "SBOCOMMON";
	
	/**
	 * xappType and b1aType have no leading dash, unlike bindType, so they are values given to an
	 * option rather than options themselves.
	 */
	public static String xappType = "xapp";
	public static String b1aType = "b1a";
	public static String bindType = "-bindtype";
	public static String getDBList = "-getdblist";

	public static String serviceID = "-id";
	public static String serviceNewURL = "-newurl";
	
	public static String updateB1A = "-updateb1a";
	
	public static String forceRegisterXApp = "-fxapp";
	public static String forceRegisterB1A = "-fb1a";
	
	public static String getSLDversion = "-version";
	
	public static String NewPassword = "-newpass";	
	public static String serviceURL = "-url";
	public static String extServiceURL = "-exturl";
	
	public static String hostName = "-hostname";
	public static String hardwareKey = "-hwkey";
	public static String description = "-desc";
	public static String status = "-stat";
	public static String lifeCycleStatus = "-lcstat";
	
	public static String fileDir = "-dir";
	public static String password = "-passwd";
	
	public static String metadataSeparator = "|";
	public static String protocol = "https://";
	public static String httpProtocol = "http";
	public static String localFlag = "local";
	
	/**
	 * This is a transformer output-property key for the indent amount; indentLen gives its value
	 * as the string 4 rather than a number.
	 */
	public static String indentAttrName = "{http://xml.apache.org/xalan}indent-amount";
	public static String indentLen = "4";
	
	
	public static String serverType = "-servertype";
	
	/*********************************Error Message****************************************/
	public static String invalidServiceName = "Invalid service: ";
	/**
	 * invalidServiceName and invalidParam end in a space. SLDInstallerTool adds the unknown first
	 * argument to invalidServiceName, so -foo gives "Invalid service: -foo", and it prints
	 * invalidParam unchanged.
	 */
	public static String invalidParam = "Invalid parameter ";
	public static String requiredParamsNotComplete = "Please make sure that all required parameters are completed";
	public static String invalidURLFormat = "Invalid url format, it should contain \"hostname:port\"";
	public static String invalidURLFormatXS = "Invalid url format, it should begin with \"http(s)://hostname:port\"";
	public static String serviceDoesNotExist = "The specified service did not register to the SLD";
	public static String incorrectProtocol = "Incorrect protocol";
	
	public static String loginFailed = "Login failed, please confirm that the address and credential are correct and SLD is started";
	public static String connectionFailed = "Connection failed, please confirm that the SLD address is correct and SLD is started";
	public static String addMailerFailed = "Add mailer failed, maybe the mailer has been added already or network error";
	
	public static String addLicenseServerFailed = "Add license server failed, maybe the license server has been added already or network error";
	public static String updatejobfailed = "Update job service failed, please check input parameters";
	public static String retrieveB1ServiceUserFailed = "Retrieve B1 service user failed or connection error, please confirm that the address is coorrect";
	public static String extractCertFailed = "Extract certificate failed, please confirm that the address is coorrect";
	public static String hasKeyWithNoValue = "Incompleted values, please make sure that each parameter has a value";
	public static String noCertificate = "No certificate can be extracted or connection error, please confirm that the address is correct";
	public static String notX509Certificate = "The certificate is not a X509 Format Certificate";
	public static String noCertificateValue = "The certificate has no value";
	public static String noKeyInPFXCert = "There is no key in this certificate";
	/**
	 * notExist starts with a space and writeFileError ends with a colon, so each one reads
	 * correctly when joined after or before a name.
	 */
	public static String notExist = " does not exist";
	public static String writeFileError = "Failed to write file:";
	public static String noSLDProductInfo = "No SLD type information found";
	public static String unknownSLDType = "Can't tell it's OD or OP SLD, please make sure that the address is correct.";
	/**
	 * sldForOP holds the same text as the name of the SLDType.OnPremise constant that
	 * SLDServiceOPImpl sets.
	 */
	public static String sldForOP = "OnPremise";
	
	public static String cannotConnectToRegisteredLicenseServer = "Can not connect to the license server to be registered.";
	
	public static String cannotConnectToRegisteredBackupService = "Can not connect to the backup service to be registered.";
	
	public static String noUser = "Retrieve B1 service user failed, no user can be extracted or connection error, please confirm that the address is correct";
	public static String noToken = "Retrieve B1 service user failed, no token can be extracted or connection error, please confirm that the address is correct";
	public static String NoUsernameValue = "One or more B1 service user has no username";
	public static String noTokenValue = "One or more B1 service user has no token";
	public static String hasServiceWithNoToken = "At least one service has no token, please check it";
	public static String generateTokenFailed = "Generate token failed";
	public static String authDomainUserFailed = "Authenticate domain user failed";
	public static String connectToDBServerFailed = "Can not connecto to database server";
	public static String schemaNotExist = "The specified schema does not exist";
	public static String commonNotExist = "CommonDB doesn't exist";
	public static String commonAlreadyExists = "CommonDB has been already registered in SLD";
	
	public static String noXAppServiceExist = "There is no XApp service registered";
	public static String serviceAlreadyExist =  "Please check if the specified service had been registered, if not, some unexpected errors occured!";
	
	public static String noBackupServiceExist =  "There is no backup service registered";
	public static String backupServiceAlreadyExist = "The specified backup service has been already registered!";
	
	public static String xAppNotExist =  "The specified xApp service not found";
	public static String b1ANotExist =  "The specified b1A service not found";
	public static String invalidServiceType = "Invalid service type";
	public static String noDBExist = "There is no database instance registered";
	public static String noB1AServiceExist = "There is no B1A service registered";
	public static String registerB1AFailed = "register B1A failed";
	public static String registerXappFailed = "register xApp failed";
	
	public static String noSLDVersionInfo = "No SLD version information found";
	public static String invalidComponentID = "Invalid componnet ID; Entity not found";
	
	/**
	 * Only these two error texts are final; the others can be reassigned like the flags.
	 */
	public static final String registrationFailure = "Rgistration failed; Please check SLD's log for detail information";
	public static final String generalInternalError = "Internal Error";
	
	/**************************************Return key and value******************************************/
	public static String returnValue = "ReturnValue";
	/**
	 * returnValue, errorMessage and returnContent are the keys of the result map that
	 * SLDInstallerTool prints. On failure, returnValue holds the text false.
	 */
	public static String errorMessage = "ErrorMessage";
	public static String returnContent = "ReturnContent";
}
