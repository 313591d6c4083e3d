/*
 * Makes sure a logged-in SAML2 session carries a chosen company before the request goes on. It
 * reads the company database name, DB server and user code attributes from SAML2SPSession. When no
 * company is present, excluded or "/saml2/" paths are let through, AJAX and ECP clients get 401,
 * and browsers are redirected to the choose-company page. With the DynamicControl init parameter
 * switched on, the SLD type of the first session that has one decides, for all later requests,
 * whether the check applies at all. The flags are static, so every instance of this filter shares
 * them.
 */
package com.sap.businessone.saml2.sp.filters;

import com.sap.b1.sld.client.SLDType;
import com.sap.businessone.saml2.sp.SAML2SPSession;
import com.sap.security.saml2.lib.bindings.PAOSHTTPBinding;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanyFilter implements Filter {
	private static final Logger logger = LoggerFactory.getLogger(CompanyFilter.class);

	private static final String CHOOSE_COMPANY_PATH = "/saml2/sp/choose_company";

	/**
	 * Only read by isEnabled; nothing here assigns it.
	 */
	private static boolean enabled = false;
	/**
	 * Set from the DynamicControl init parameter. It is null when the parameter is absent, and
	 * null skips the SLD type lookup just as false does.
	 */
	private static Boolean enableDynamicControlBySLDType = null;
    /**
     * Cached once an SLD type has been seen: false for OnDemand, true for OnPremise. Any other
     * type, or no session, leaves it null, so the lookup is retried on the next request.
     */
    private static Boolean isCompanyFilterRequired = null;
    
	/**
	 * Clears only the dynamic-control flag; a cached isCompanyFilterRequired value stays.
	 */
	public void destroy() {
		enableDynamicControlBySLDType = null;
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		if (!LoginRequiredFilter.disabled(request)) {
			if (enableDynamicControlBySLDType != null && enableDynamicControlBySLDType) {
				if (isCompanyFilterRequired == null) {
					SAML2SPSession spSession = SAML2SPSession.getSession(request);
					// no SAML2 session yet: the type is looked up on a later request
					SLDType sldType = spSession == null ? null : spSession.getSLDMetadata().getSLDType();
					if (sldType == SLDType.OnDemand) {
						isCompanyFilterRequired = false;
					}
					if (sldType == SLDType.OnPremise) {
						isCompanyFilterRequired = true;
					}
                }
				// Boolean.FALSE.equals treats a still-unknown (null) value as required, so the
				// normal company check below runs until an OnDemand type is found.
				if (Boolean.FALSE.equals(isCompanyFilterRequired)) {
				    logger.info("Company required filter had been disabled according to SLD type[OD or OP]");
					chain.doFilter(servletRequest, servletResponse);
					return;
                }
            }

			SAML2SPSession session = SAML2SPSession.getSession(request);
			// Requests without a session or without a login are not checked here and always
			// continue down the chain.
			if (session != null && session.hasLogin()) {
				List<String> companyDBName = session.getAttributes().get(
						SAML2SPSession.COMPANYDB_NAME);
				List<String> dbserver = session.getAttributes().get(
						SAML2SPSession.DBSERVER);
				List<String> sbouser = session.getAttributes().get(
						SAML2SPSession.SBO_USER_CODE);

				// No company chosen yet: send the user to the company selection
				if(companyDBName==null || companyDBName.size()==0){
					logger.info("No company info had been found!");
					String contextPath = request.getContextPath();
					// The choose-company page lies under "/saml2/", so letting those paths through
					// keeps the redirect from landing on a request that would be redirected again.
					if (LoginRequiredFilter.filterExcludes(request)
							|| request.getRequestURI().startsWith(contextPath + "/saml2/")) {
						if (dbserver != null && dbserver.size() > 0) {
							logger.info("current dbserver:" + dbserver.get(0));
						} else {
							logger.info("current dbserver:null");
						}

						if (companyDBName != null && companyDBName.size() > 0) {
							logger.info("current company:" + companyDBName.get(0));
						} else {
							logger.info("current company:null");
						}

						if (sbouser != null && sbouser.size() > 0) {
							logger.info("current user_code:" + sbouser.get(0));
						} else {
							logger.info("current user_code:null");
						}
					} else {
						HttpServletResponse response = (HttpServletResponse) servletResponse;

						// Callers marked by the X-Requested-With header or by ECP support get 401
						// instead of a redirect.
						if ("XMLHttpRequest".equals(request.getHeader("X-Requested-With")) || PAOSHTTPBinding.isUserAgentSupportECP(request)) {
							response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
						} else {
							if (logger.isInfoEnabled()) {
								logger.debug("Would be redirect to: " + contextPath + CHOOSE_COMPANY_PATH);
							}
							response.sendRedirect(contextPath + CHOOSE_COMPANY_PATH);
						}
						// Returning here skips the chain, so the requested resource is not reached
						// until a company is chosen.
						return;
					}
				}else {
					if (dbserver != null && dbserver.size() > 0) {
						logger.info("current dbserver:" + dbserver.get(0));
					} else {
						logger.info("current dbserver:null");
					}

					if (companyDBName != null && companyDBName.size() > 0) {
						logger.info("current company:" + companyDBName.get(0));
					} else {
						logger.info("current company:null");
					}

					if (sbouser != null && sbouser.size() > 0) {
						logger.info("current user_code:" + sbouser.get(0));
					} else {
						logger.info("current user_code:null");
					}
				}
			}
		}

		chain.doFilter(servletRequest, servletResponse);
	}

	public static boolean isEnabled() {
		return enabled;
	}

	private void initDynamicControlFlag(FilterConfig filterConfig) {
		String dynamicConfig = filterConfig.getInitParameter("DynamicControl");
		if (dynamicConfig != null) {
			// Values are compared ignoring case. "true", "on" or "1" enable the check; "false",
			// "off" or "0" disable it; any other value makes init fail with a RuntimeException.
			if (dynamicConfig.equalsIgnoreCase("true") || dynamicConfig.equalsIgnoreCase("on") || dynamicConfig
					.equalsIgnoreCase("1")) {
				enableDynamicControlBySLDType = Boolean.TRUE;	
			} else if ((dynamicConfig.equalsIgnoreCase("false") || dynamicConfig.equalsIgnoreCase("off") || dynamicConfig
					.equalsIgnoreCase("0"))) {
				enableDynamicControlBySLDType = Boolean.FALSE;
			} else {
				throw new RuntimeException(String.format("Invalid value %s of parameter %s", dynamicConfig,
						"DynamicControl"));
		    }
        }
    }
	
    public void init(FilterConfig filterConfig) throws ServletException {
        initDynamicControlFlag(filterConfig);
    }

}
