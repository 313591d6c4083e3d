/*
 * Servlet filter that decides per request whether a SAML2 login must start, with static helpers
 * that let other code ask the configured filter the same questions. init stores the roles and then
 * publishes the instance. doFilter passes excluded or logged-in requests. Otherwise it creates a
 * SAML2SPSession holding the return URL, builds an authentication request from that session's
 * configuration, and answers with a redirect or an ECP envelope.
 */
package com.sap.businessone.saml2.sp.filters;

import com.sap.b1.sld.common.web.filter.BaseFilter;
import com.sap.businessone.saml2.sp.EndPointUtils;
import com.sap.businessone.saml2.sp.SAML2SPSession;
import com.sap.security.saml2.lib.bindings.PAOSHTTPBinding;
import com.sap.security.saml2.sp.sso.SAML2AuthnRequest;
import com.sap.security.saml2.sp.sso.SAML2Authentication;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Protects the application by SAML2 single sign-on: a request without a logged-in SAML2 session gets a
 * new session and the authentication request to the IdP (a redirect for a browser, the PAOS envelope
 * for an ECP client, 401 for an XMLHttpRequest). Logged-in requests and excluded URLs pass.<br>
 * Init-parameter <code>allowedRoles</code>: the roles (separated by <code>";"</code>) a user needs,
 * kept in {@link #allowedRoles}; plus the parameters of {@link BaseFilter}.
 */
public class LoginRequiredFilter extends BaseFilter {
	private static final Logger logger = LoggerFactory.getLogger(LoginRequiredFilter.class);

	/** The allowed roles, separated by ";". */
	public static String allowedRoles = "";

	private static LoginRequiredFilter instance;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// BaseFilter's own parameters are read first, and the instance is published only after
		// both steps.
		super.init(filterConfig);
		String roles = filterConfig.getInitParameter("allowedRoles");
		if (roles != null) {
			allowedRoles = roles;
		}
		instance = this;
	}

	/** True when SAML2 handling is off: no LoginRequiredFilter configured, or disabled for the session. */
	public static boolean disabled(HttpServletRequest request) {
		// Until a filter instance is initialized, both helpers answer as if SAML2 were off and the
		// URL excluded.
		return instance == null || instance.isDisabled(request);
	}

	/** True when the request's URL is not protected. */
	public static boolean filterExcludes(HttpServletRequest request) {
		return instance == null || !instance.needPerformFilter(request);
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// WebSocket upgrades, disabled sessions and unprotected URLs pass without any SAML2
		// handling.
		if (isWebsocket(request) || isDisabled(request) || !needPerformFilter(request)) {
			chain.doFilter(request, response);
			return;
		}
		SAML2SPSession session = SAML2SPSession.getSession(request);
		if (session != null && session.hasLogin()) {
			chain.doFilter(request, response);
			return;
		}
		// A script request gets 401 rather than the redirect to the IdP.
		if ("XMLHttpRequest".equals(request.getHeader("X-Requested-With"))) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		// Example: a request for /app/page with query a=1 returns to /app/page?a=1, prefixed by
		// the scheme and host of the full request URL.
		String returnURL = request.getRequestURL().toString()
				+ (request.getQueryString() != null ? "?" + request.getQueryString() : "");
		try {
			session = new SAML2SPSession(request, request.getLocale(), EndPointUtils.getSPName(request),
					EndPointUtils.getSPACSURL(request), EndPointUtils.getSPSLOURL(request), returnURL);
			SAML2AuthnRequest authnRequest = SAML2Authentication.getInstance().createAuthnRequest(
					session.getSPConfiguration(), session.getSpACSURL(), null);
			// The request id is stored before the session is attached to the request, so the
			// session is complete once others can read it.
			session.setSAMLRequestID(authnRequest.getId());
			SAML2SPSession.setSession(request, session);
			// ECP clients get the envelope in the body with status 200; all other clients are
			// redirected to the IdP.
			if (PAOSHTTPBinding.isUserAgentSupportECP(request)) {
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/vnd.paos+xml");
				response.getWriter().write(authnRequest.getECPEnvelope());
			} else {
				response.sendRedirect(authnRequest.getRedirectURL());
			}
		} catch (RuntimeException e) {
			// Failures of the SAML2 library surface as 503, while checked I/O errors still
			// propagate.
			logger.error("SAML2 single sign-on can't be started", e);
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		}
	}
}
