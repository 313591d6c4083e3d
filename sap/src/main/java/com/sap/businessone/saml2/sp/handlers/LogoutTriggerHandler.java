/*
 * Starts single logout from the service-provider side. Both handlers build a relay state from the
 * application's base URL (scheme, host, port and context path) and append the configured logout
 * URL if one is set. For a logged-in SAML session with a principal, they ask SAML2Authentication
 * for a logout request: GET redirects to the returned URL, and POST writes the returned body.
 * Without a logged-in session, the HTTP session is invalidated, a new one is created, and the
 * browser is redirected to the relay state. Errors while building the request yield a 401 text
 * reply.
 */
package com.sap.businessone.saml2.sp.handlers;

import com.sap.b1.sld.common.utils.StringUtils;
import com.sap.businessone.saml2.sp.SAML2SPSession;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.sp.sso.SAML2Authentication;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutTriggerHandler {

	private static final Logger logger = LoggerFactory.getLogger(LogoutTriggerHandler.class);
	
	private String logoutURL;

	public LogoutTriggerHandler() {
		
	}
	
	public void handleGetRequest(HttpServletRequest request, HttpServletResponse response) {

		SAML2SPSession spSession = SAML2SPSession.getSession(request);
		String relayState = getReplayState(request);
		
		if (logger.isDebugEnabled()) {
			logger.debug("SAML2 SP SLO(GET), relayState: " + relayState);
		}
		
		// A logged-in session whose principal is null matches neither branch, so nothing is
		// written and the response is left as the container finishes it.
		if (spSession != null && spSession.hasLogin()) {
			SAML2Principal sessionPrincipal = spSession.getPrincipal();
			if (sessionPrincipal != null) {
				try {
					if (logoutURL != null && logoutURL.length() > 0) {
						// The logout URL is added only on the logged-in path; the direct-destroy
						// branch redirects to the bare base URL.
						relayState += logoutURL;
					}
					response.setContentType("text/html");
					String redirectURL = SAML2Authentication.getInstance()
							.createSLORequestUrl(
							spSession.getSPConfiguration(), 
							sessionPrincipal, 
							relayState);
					
						if (logger.isDebugEnabled()) {
							logger.debug("SAML2 SP SLO(GET), redirect URL: " + redirectURL);
						}
						
						logger.info("HTTP session would be destoryed since log out had been triggered locally");
						
						// Only this local redirect is issued here; the URL returned by the library
						// carries the logout request and the relay state.
						response.sendRedirect(redirectURL);
				} catch (Exception e) {
					logger.error("Error while doing Single Logout", e);
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					try {
						response.getWriter().write(
								"Error while doing Single Logout");
						response.getWriter().close();
					} catch (IOException ioe) {
						logger.error("Error on writing data into response", ioe);
					}
				}
			}
		} else {
			logger.info("No valid SAML2 session; do session destroy directly");
			//do session destroy with no need for SAML2 session
			if (request.getSession(false) != null) {
				request.getSession(false).invalidate();
			}
			request.getSession(true);
			try {
				response.sendRedirect(relayState);
				return;
			} catch (IOException e) {
				logger.error("Error on redirecting response to: " + relayState, e);
			}
			
		}

	}


	public void handlePostRequest(HttpServletRequest request, HttpServletResponse response) {

		SAML2SPSession spSession = SAML2SPSession.getSession(request);
		String relayState = getReplayState(request);
		
		if (spSession != null && spSession.hasLogin()) {
			SAML2Principal sessionPrincipal = spSession.getPrincipal();
			if (sessionPrincipal != null) {
				try {
					if (logoutURL != null && logoutURL.length() > 0) {
						relayState += logoutURL;
					}
					response.setContentType("text/html");
					String httpBody = SAML2Authentication.getInstance()
							.createSLORequestHttpBody(
									spSession.getSPConfiguration(), sessionPrincipal,
									relayState);
					
					if (logger.isDebugEnabled()) {
						logger.debug("SAML2 SP SLO(POST) body: " + httpBody);
					}
					
					// The library-built body is written as is under text/html, and the writer is
					// closed to finish the response.
					response.getWriter().write(httpBody);
					response.getWriter().close();
				} catch (Exception e) {
					logger.error("Error while doing Single Logout", e);
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					try {
						response.getWriter().write(
								"Error while doing Single Logout");
						response.getWriter().close();
					} catch (IOException ioe) {
						logger.error("Error on writing data into response", ioe);
					}
				}
			}
		}
		else {
			// Same direct-destroy sequence as the GET handler.
			if (request.getSession(false) != null) {
				request.getSession(false).invalidate();
			}
			request.getSession(true);
			try {
				response.sendRedirect(relayState);
				return;
			} catch (IOException e) {
				logger.error("Error on redirecting response to: " + relayState, e);
			}
		}
	}

	/**
	 * Get the relay state for the AuhtnRequest: Web Service provider URL
	 */
	private String getReplayState(HttpServletRequest request) {
		String relayState = request.getRequestURL().toString();
		//If the request URL: http://127.0.0.1:8099/sbo-local/saml2/sp/slo/initiate
		//then the following operation return http://127.0.0.1:8099/sbo-local
		relayState = relayState.substring(0, 
				relayState.indexOf(request.getContextPath()) + request.getContextPath().length());
		String[] urlInfo = StringUtils.getHostInfoFromURL(request.getRequestURL().toString());
		StringBuilder sb = new StringBuilder();
		sb.append(urlInfo[0]).append("://").append(urlInfo[1]).append(":").append(urlInfo[2]).append(request.getContextPath());
		return sb.toString();
	}
	
	public void setLogoutURL(String logoutURL) {
		this.logoutURL = logoutURL;
	}
}
