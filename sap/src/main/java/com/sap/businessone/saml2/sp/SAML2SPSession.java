/*
 * Holds one user's SAML 2 service-provider login state and keeps it in the HTTP session. The
 * constructor reads its settings from the local-machine configuration when there is one, and
 * otherwise from SAML2SPManager and SLDServiceBuilder. From those settings it loads the IDP's
 * metadata, either internal or external, and builds the SP configuration from that metadata.
 * createIDPMetadataInstance picks internal or external from a custom request flag,
 * x-forwarded-for, the host header or the request URL, and the configIDP helpers fill one
 * IDPMetadata through EndPointUtils. Once login accepts a principal, its attributes and the values
 * split from its name ID go into one map, which getAttributes exposes.
 */
package com.sap.businessone.saml2.sp;

import com.sap.b1.sld.client.SLDServiceBuilder;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.common.utils.StringUtils;
import com.sap.businessone.saml2.sp.configuration.B1LocalMachineConfig;
import com.sap.businessone.saml2.sp.configuration.B1LocalMachineParser;
import com.sap.businessone.saml2.sp.configuration.SAML2SPConfigurationCustomImpl;
import com.sap.businessone.saml2.sp.configuration.SAML2SPManager;
import com.sap.businessone.saml2.sp.filters.UserFilter;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataTrustedIdP;
import com.sap.security.saml2.commons.Attribute;
import com.sap.security.saml2.commons.SAML2Principal;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2SPSession {
	private static Logger logger = LoggerFactory.getLogger(SAML2SPSession.class);

	/**
	 * Keys into the attributes map. This class itself fills only COMPANYDB_NAME, DBSERVER,
	 * SBO_USER_CODE and IS_EXTRANNET; the rest can arrive only as attribute names copied from the
	 * principal.
	 */
	public static final String USER_ID = "user_id";
	public static final String USER_NAME = "user_name";
	public static final String COMPANYDB_NAME = "company_database_name";
	public static final String DBSERVER = "dbserver_name";
	public static final String USER_ROLES = "user_roles";
	public static final String SBO_USER_CODE = "sbo_user_code";
	public static final String IS_EXTRANNET = "is_extranet";

	private SAML2SPConfiguration config;
	private String spRedirectURL;
	private String spACSURL;
	private String spSLOURL;
	private Locale locale;
	/**
	 * Made once when the class loads, so every session of this class loader shares the same key.
	 * getSession then finds only objects stored with setSession under that same class load.
	 */
	private static String SESSION_KEY = UUID.randomUUID().toString();
	
	/**
	 * Every value is a list, even when only one value is stored. Principal attributes are stored
	 * under their own names, and the derived entries under the constants above.
	 */
	private Map<String, List<String>> attributes;
	private SAML2Principal principal;
	private String requestID;
	private String nameID;
	private IDPMetadata idpMetadata;
	private SLDMetadata sldMetadata;
	
	/**
	 * The IDP metadata must be resolved before the SP configuration is built, because
	 * SAML2SPConfigurationCustomImpl is given that metadata.
	 */
	public SAML2SPSession(HttpServletRequest request, Locale locale, String spName, String acsURL, String sloURL, String redirectURL) {
		// If a local-machine configuration is present, it supplies the SLD address and the service
		// user, and the IDP metadata is always fetched as internal from the SLD address, without
		// looking at the request.
		B1LocalMachineParser localConfig = B1LocalMachineConfig.getB1LocalMachineParser();
		if (localConfig != null) {
			sldMetadata = new SLDMetadata();
			sldMetadata.setSldHostURL(localConfig.getSLDAddress());
			sldMetadata.setServiceUserCredential(new UserCredential(localConfig.getServiceUser(),
					localConfig.getServiceUserPass()));
			idpMetadata = new IDPMetadata();
			configIDPIntMetadata(idpMetadata, localConfig.getSLDAddress());
		} else {
			// The manager is initialised here before any of its IDP or SP addresses are read
			// below.
			SAML2SPManager.doInit();
			sldMetadata = new SLDMetadata();
			sldMetadata.setSldHostURL(SAML2SPManager.getIDPAddress());
			sldMetadata.setSldHostURL(SLDServiceBuilder.getSLDLocation().toURI());
			sldMetadata.setServiceUserCredential(SLDServiceBuilder.getServiceToken());
	
			// Uses the SLD host URL set just above, so the two setSldHostURL calls must come
			// first.
			idpMetadata = createIDPMetadataInstance(request, sldMetadata.getSldHostURL(),
					SAML2SPManager.getIDPAddress(), SAML2SPManager.getIDPExtAddress(),
					SAML2SPManager.getSPAddress(), SAML2SPManager.getSPExtAddress());
		}
		this.attributes = new HashMap<>();
		this.config = new SAML2SPConfigurationCustomImpl(idpMetadata, locale, spName);
		this.locale = locale;
		this.spRedirectURL = redirectURL;
		this.spACSURL = acsURL;
		this.spSLOURL = sloURL;
		
		// Stored as a one-element list holding "true" or "false", taken from the flag that
		// configIDPExtMetadata sets.
		List<String> values = new LinkedList<>();
		values.add(this.idpMetadata.getIsExtranet().toString());
		this.attributes.put(IS_EXTRANNET, values);
	}

	private static String getNotFoundInHeaderErrorMessage(String spIntAddress, Set<String> spExtAddress, String name, String value) {
		return String.format("None of SP's internal[%s] and external address[%s] haven't been found"
							+" in value of the \"%s\" header [%s]", spIntAddress, spExtAddress, name, value);
	}

	/**
	 * Checks in order: the SLD address must be set; with no SP internal address, an external
	 * address is an error, otherwise the IDP is internal; with no SP external address, the IDP is
	 * internal. After that, the custom flag header, then x-forwarded-for, then the host header,
	 * then the request URL decide whether the request is internal or external. Each lookup that
	 * matches nothing throws a RuntimeException, so the caller gets no metadata.
	 */
	private static IDPMetadata createIDPMetadataInstance(HttpServletRequest httpReq, String sldAddress, String idpIntAddress,
			String idpExtAddress, String spIntAddress, Set<String> spExtAddress) {

		if (sldAddress == null) {
			throw new SLDServiceException("SLD's address hasn't been configured");
		}

		IDPMetadata idpInfo = new IDPMetadata();

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("IDP internal:[%s], external:[%s]", idpIntAddress, idpExtAddress));
		}

		// check server's addresses which will be joined between SP and IDP
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("SP internal:[%s], external:[%s]", spIntAddress, spExtAddress != null ? spExtAddress : "Empty"));
		}

		if (StringUtils.isEmpty(spIntAddress)) {
			// if SP's internal is not configured, then its external should be NULL and embedded
			// IDP's address(internal) must be used
			if (spExtAddress != null && !spExtAddress.isEmpty()) {

				throw new RuntimeException("SP's internal address becomes mandatory as long as its "
											+"external address had been configured");
			} else {
				if (logger.isInfoEnabled()) {
					logger.info(String.format(
							"No internal and external address of SP had been configured;"
							+ "always use IDP's internal address[%s]",
							idpIntAddress));
				}

				return configIDPIntMetadata(idpInfo, sldAddress);
			}
		} else {
			if (spExtAddress == null || spExtAddress.isEmpty()) {
				if (logger.isInfoEnabled()) {
					logger.info(String.format(
							"No external address of SP had been configured;"
							+ "always use IDP's internal address[%s]",
							idpIntAddress));
				}

				return configIDPIntMetadata(idpInfo, sldAddress);
			} else {
				// a customized request header marks the request as external
				if (EndPointUtils.hasExtAddressFlag(httpReq)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Customized HTTP header found; Use IDP's external address: "
									+ idpExtAddress);
					}
					return configIDPExtMetadata(idpInfo, sldAddress);
				} else {
					String[] spIntHostURL = StringUtils.getHostInfoFromURL(spIntAddress);
					String spIntHostOnly = spIntHostURL[1];
					String spIntHostPort = spIntHostURL[1] + ":" + spIntHostURL[2];
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("spIntHostOnly: %s, spIntHostPort: %s ", spIntHostOnly, spIntHostPort));
					}
					String xForwarded = getXForwardedForHader(httpReq);
					if (xForwarded != null) {
						// A value with a colon past its first character is compared with
						// host:port, and any other value with the bare host. So "srv:8080" and
						// "srv" both match the example above, but "srv:9000" does not.
						if (xForwarded.indexOf(":") > 0) {
							if (xForwarded.equalsIgnoreCase(spIntHostPort)) {
								if (logger.isInfoEnabled()) {
									logger.info(String.format("SP's internal address[%s] matched in the \"x-forwarded-for\";Use IDP's internal address[%s]",
											spIntAddress, idpIntAddress));
								}
								return configIDPIntMetadata(idpInfo, idpIntAddress);
							}
						} else {
							if (xForwarded.equalsIgnoreCase(spIntHostOnly)) {
								if (logger.isInfoEnabled()) {
									logger.info(String.format("SP's internal address[%s] matched in the \"x-forwarded-for\";Use IDP's internal address[%s]",
											spIntAddress, idpIntAddress));
								}
								return configIDPIntMetadata(idpInfo, idpIntAddress);
							}
						}
	
						// If the value is not the SP's internal address, it must match one of the
						// external addresses, or the request is rejected.
						if (hasMatchSPExtAddresses(xForwarded, spExtAddress)) {
							return configIDPExtMetadata(idpInfo, sldAddress);
						}
	
						throw new RuntimeException(getNotFoundInHeaderErrorMessage(spIntAddress, spExtAddress,
								"x-forwarded-for", httpReq.getHeader("x-forwarded-for")));
	
					} else {
						// The host header is only read when x-forwarded-for is missing, and it is
						// matched with the same host-or-host:port rule.
						String hostInHeader = httpReq.getHeader("host");
						if (hostInHeader != null) {
							if (logger.isDebugEnabled()) {
								logger.debug(String.format(
										" Using the \"host\" header[%s] to decided whether it's internal or external",
										hostInHeader));
							}
							if (hostInHeader.indexOf(":") > 0) {
								if (hostInHeader.equalsIgnoreCase(spIntHostPort)) {
									if (logger.isInfoEnabled()) {
										logger.info(String.format(
												"SP's internal address[%s] matched in the \"host\" header[%s];Use IDP's internal address[%s]",
												spIntAddress, hostInHeader,  idpIntAddress));
									}
									return configIDPIntMetadata(idpInfo, sldAddress);
								}
							} else {
								if (hostInHeader.equalsIgnoreCase(spIntHostOnly)) {
									if (logger.isInfoEnabled()) {
										logger.info(String.format("SP's internal address[%s] matched in the \"host\"[%s];Use IDP's internal address[%s]",
												spIntAddress, hostInHeader,  idpIntAddress));
									}
									return configIDPIntMetadata(idpInfo, sldAddress);
								}
							}
	
							if (hasMatchSPExtAddresses(hostInHeader, spExtAddress)) {
								return configIDPExtMetadata(idpInfo, sldAddress);
							}
	
							throw new RuntimeException(getNotFoundInHeaderErrorMessage(spIntAddress, spExtAddress,
									"host", hostInHeader));
	
						} else {
							logger.debug("Using request URL to decided whether it's internal or external");
							// use request url to distinguish internal or external
							String reqHostURL = StringUtils.getHostOnlyURL(httpReq.getRequestURL().toString());
							if (isSameHostAddress(reqHostURL, SAML2SPManager.getSPAddress())) {
								if (logger.isInfoEnabled()) {
									logger.info(String.format("SP's internal address[%s] matched in"
											+ " request URL;Use IDP's internal address[%s]",
											SAML2SPManager.getSPAddress(), SAML2SPManager.getIDPAddress()));
								}
								return configIDPIntMetadata(idpInfo, sldAddress);
							} else {
								for (String addr : spExtAddress) {
									if (isSameHostAddress(reqHostURL, addr)) {
										if (logger.isInfoEnabled()) {
											logger.info(String.format("SP's external address[%s] matched in"
													+ " request URL;Use IDP's external address[%s]",
													 addr, idpExtAddress));
										}
										return configIDPExtMetadata(idpInfo, sldAddress);
									}
								}
								throw new RuntimeException(String.format(
										"No SP address had been matched for targetURL[%s]", reqHostURL));
							}
						}
					}	
				}
			}
		}
	}

	private static boolean isSameHostAddress(String target, String source) {
		if (target == null && source != null) {
			return false;
		}
		if (target != null && source == null) {
			return false;
		}
		String tarArray[] = StringUtils.getHostInfoFromURL(target);
		String srcArray[] = StringUtils.getHostInfoFromURL(source);
		if (tarArray == null || srcArray == null || tarArray.length != srcArray.length) {
			return false;
		}

		// protocol
		if (!tarArray[0].equalsIgnoreCase(srcArray[0])) {
			return false;
		}
		// host
		if (!tarArray[1].equalsIgnoreCase(srcArray[1])) {
			return false;
		}
		// port
		if (!tarArray[2].equalsIgnoreCase(srcArray[2])) {
			return false;
		}

		return true;
	}
	
	/**
	 * support below scenarios:
	 * 
	 * 1. SP address without port, while host included ":"
	 * 2. SP address with port, while host included "without ":"
	 * 
	 * @param hostURLWithoutSchema -- candidate URL
	 * @param spExtAddress -- SP external address
	 * @return If there is a SP external address matched with the 1st parameter, return TRUE;
	 * 		otherwise FALSE
	 */
	private static boolean hasMatchSPExtAddresses(String hostURLWithoutSchema, Set<String> spExtAddress) {
		// The external addresses are checked in set order, and the first match returns true. For
		// each address, the candidate "ext:443" is compared with that address's host:port, while
		// "ext" is compared with its bare host.
		if (spExtAddress != null && !spExtAddress.isEmpty()) {
			for (String addr : spExtAddress) {
				String[] addrHostInfo = StringUtils.getHostInfoFromURL(addr);
				String addrHostPort = addrHostInfo[1] + ":" + addrHostInfo[2];
				String addrHostOnly = addrHostInfo[1];
				if (hostURLWithoutSchema.indexOf(":") > 0) {
					if (hostURLWithoutSchema.equalsIgnoreCase(addrHostPort)) {
						if (logger.isDebugEnabled()) {
							logger.debug(String.format("SP ext address [%s] matched!", addr));
						}
						return true;
					}
				} else {
					if (hostURLWithoutSchema.equalsIgnoreCase(addrHostOnly)) {
						if (logger.isDebugEnabled()) {
							logger.debug(String.format("SP ext address [%s] matched!", addr));
						}
						return true;
					}
				}
			}
			return false;
		}
		logger.info("SP ext address set is empty");
		return false;
	}

	/**
	 * With a comma-separated list the last entry is used, the one added by the nearest proxy,
	 * without the spaces around it: "a, b" yields "b".
	 */
	private static String getXForwardedForHader(HttpServletRequest httpReq) {
		String xForwarded = httpReq.getHeader("x-forwarded-for");
		if (xForwarded != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("x-forwarded-for header: " + xForwarded);
			}
			if (xForwarded.indexOf(",") > -1) {
				String[] xForwardedInfo = xForwarded.split(",");
				xForwarded = xForwardedInfo[xForwardedInfo.length - 1].trim();
			}
		}
		return xForwarded;
	}
	
	/**
	 * Copies the IDP host, SSO, SLO and ARS paths, and the X.509 certificate, from one trusted-IdP
	 * metadata object into idpInfo, replacing what was there.
	 */
	private static void setIDPMetadata(IDPMetadata idpInfo, SAML2MetadataTrustedIdP idpProviderMetadata) {
		idpInfo.setIDPAddress(EndPointUtils.getIDPHostURLFromMetadata(idpProviderMetadata));
		idpInfo.setIDPSSOPath(EndPointUtils.getSSOURLFromIDPMetadata(idpProviderMetadata));
		idpInfo.setIDPSLOPath(EndPointUtils.getSLOAddressFromMetadata(idpProviderMetadata));
		idpInfo.setIDPARSPath(EndPointUtils.getARSURLFromMetadata(idpProviderMetadata));
		idpInfo.setIDPCert(EndPointUtils.getIDPX509CertificateFromMetadata(idpProviderMetadata));
	}

	/**
	 * Leaves the extranet flag as it is. The same method serves both the SLD address and the IDP
	 * internal address passed to it.
	 */
	private static IDPMetadata configIDPIntMetadata(IDPMetadata idpInfo, String idpMetadataIntAddress) {
		SAML2MetadataTrustedIdP idpProviderMetadata = EndPointUtils.getIDPSAML2Metadata(idpMetadataIntAddress);
		setIDPMetadata(idpInfo, idpProviderMetadata);
		return idpInfo;
	}

	private static IDPMetadata configIDPExtMetadata(IDPMetadata idpInfo,
			String idpHost) {
		// The flag is set before the metadata is fetched, so it is already true if the fetch
		// throws.
		idpInfo.setIsExtranet(Boolean.TRUE);
		SAML2MetadataTrustedIdP idpProviderMetadata = EndPointUtils.getIDPExtSAML2Metadata(idpHost);
		setIDPMetadata(idpInfo, idpProviderMetadata);
		return idpInfo;
	}

	/**
	 * Returns null when nothing is stored under the key. request.getSession() creates an HTTP
	 * session if none exists.
	 */
	public static SAML2SPSession getSession(HttpServletRequest request) {
		return (SAML2SPSession)request.getSession().getAttribute(SAML2SPSession.SESSION_KEY);
	}

	public static void setSession(HttpServletRequest request, SAML2SPSession session) {
		request.getSession().setAttribute(SAML2SPSession.SESSION_KEY, session);
		
	}

	public SAML2SPConfiguration getSPConfiguration() {
		return this.config;
	}

	public String getSpRedirectURL() {
		return spRedirectURL;
	}

	public String getSpACSURL() {
		return spACSURL;
	}

	public String getSpSLOURL() {
		return spSLOURL;
	}
	public Locale getLocale() {
		return locale;
	}

	public boolean hasLogin() {
		return principal != null;
	}

	public SAML2Principal getPrincipal() {
		return principal;
	}

	/**
	 * The caller must pass a non-null userFilter and allowRoles, because both are used even when
	 * principal is null. A null principal, or one the filter rejects, throws a LoginException that
	 * lists the allowed roles separated by spaces.
	 */
	public void login(SAML2Principal principal, UserFilter userFilter, Set<String> allowRoles) throws LoginException {
		Set<Attribute> data = principal != null ? principal.getAttributes() : null;
		// Clearing the principal first means a failed login leaves hasLogin false, even after an
		// earlier success.
		this.principal = null;
		if (principal == null || !userFilter.filter(data, allowRoles)) {
			StringBuilder sb = new StringBuilder();
			for (String role : allowRoles) {
				sb.append(role + " ");
			}
			throw new LoginException(String.format("Invalid role: only %s expected", sb.toString()));
		}
		this.principal = principal;
		// Attributes are merged into the existing map, so a name already present, including
		// is_extranet, is overwritten by the principal's values.
		for (Attribute attribute : principal.getAttributes()) {
			attributes.put(attribute.getName(), attribute.getValues());
		}
		nameID = principal.getNameId();
		// "srv##db##user" fills DBSERVER with "srv", COMPANYDB_NAME with "db" and SBO_USER_CODE
		// with "user". The limit of 3 keeps any further "##" in the third part, so "a##b##c##d"
		// yields "c##d".
		if (nameID.indexOf("##") >= 0) {
			String[] token = nameID.split("##", 3);
			List<String> values =new LinkedList<String>();
			values.add(token[0]);
			attributes.put(DBSERVER, values);
			values =new LinkedList<String>();
			values.add(token[1]);
			attributes.put(COMPANYDB_NAME, values);
			values =new LinkedList<String>();
			values.add(token[2]);
			attributes.put(SBO_USER_CODE, values);
		}
	}

	/**
	 * Returns the session's own map, so callers' changes show up in this session.
	 */
	public Map<String, List<String>> getAttributes() {
		return attributes;
	}

	public void setSAMLRequestID(String id) {
		this.requestID = id;
	}

	public String getNameID() {
		return nameID;
	}

	public String getSAMLRequestID() {
		return requestID;
	}

	public IDPMetadata getIDPMetadata() {
		return this.idpMetadata;
	}

	public SLDMetadata getSLDMetadata() {
		return this.sldMetadata;
	}
}
