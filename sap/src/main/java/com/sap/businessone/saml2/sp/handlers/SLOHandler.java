/*
 * Processes SAML 2.0 single logout messages received by the service provider, either in the query
 * string (GET) or as form fields (POST). Both entry points rebuild an SP configuration from the
 * IdP metadata kept in the SAML2SPSession. They then let SAML2Authentication validate the message
 * into an SLOInfo and pass it to handleSLOInfo. That method either answers an IdP logout request
 * or finishes an SP-started logout with a redirect to the relay state. Any thrown exception ends
 * in a 401 plain-text reply; otherwise the HTTP session is invalidated afterwards.
 */
package com.sap.businessone.saml2.sp.handlers;

import com.sap.businessone.saml2.sp.EndPointUtils;
import com.sap.businessone.saml2.sp.IDPMetadata;
import com.sap.businessone.saml2.sp.SAML2SPSession;
import com.sap.businessone.saml2.sp.configuration.SAML2SPConfigurationCustomImpl;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;
import com.sap.security.saml2.sp.sso.SAML2Authentication;
import com.sap.security.saml2.sp.sso.SLOInfo;
import com.sap.security.saml2.sp.sso.SLORequestInfo;
import com.sap.security.saml2.sp.sso.SLOResponseInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLOHandler {

	private static final Logger logger = LoggerFactory
			.getLogger(SLOHandler.class);

	public void handleGetRequest(HttpServletRequest request,
			HttpServletResponse response) {
		if (logger.isDebugEnabled()) {
			logger.debug("[Get]Single logout request: "
					+ request.getRequestURL().toString() + '?'
					+ request.getQueryString());
		}
		SAML2SPConfiguration spConfig = getSAML2SPConfiguration4SLO(request);

		try {
			if(spConfig == null){
				// no SP session exists, go back to the SP's root URL
				logger.debug("Redirect to SP's root URL when SP session not exists when SSO and SLO request/response comes");
				response.sendRedirect(EndPointUtils.getSPRootURL(request));
				return;
			}
			// The message is validated from the rebuilt URL with its raw query string, not from
			// parsed parameters, so the query must reach here unchanged from how it was received.
			SLOInfo sloInfo = SAML2Authentication
					.getInstance()
					.validateSLOMessageUrl(
							spConfig,
							request.getRequestURL().toString() + '?'
							+ request.getQueryString());
			handleSLOInfo(request, response, spConfig, sloInfo, true);
			
			// getSession(false) returns null when handleSLOInfo already invalidated the session,
			// so invalidate is not called twice and no new session is created just to be ended.
			HttpSession session = request.getSession(false);
			if(session != null){
				session.invalidate();
			}
		} catch (Exception e) {
			logger.error("Error while doing Single Logout", e);
			try {
				// Validation errors and an unknown SLOInfo type both end here with the same 401
				// text.
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				response.getWriter().write("Error while doing Single Logout");
				response.getWriter().close();
			} catch (IOException ioe) {
				logger.error("Error while writing data into response", ioe);
			}
		}

	}

	/**
	 * Returns null when no SAML2SPSession exists, which both entry points treat as a redirect to
	 * the SP root. Otherwise a new configuration is built on each call from the session's IdP
	 * metadata and the SP name taken from the request.
	 */
	private SAML2SPConfiguration getSAML2SPConfiguration4SLO(HttpServletRequest request){
		String spName = EndPointUtils.getSPName(request);
		SAML2SPSession spSAML2session = SAML2SPSession.getSession(request);
		if(spSAML2session == null){
			logger.debug("No SAML2 SP session exists; do nothing");
			return null;
		}
		IDPMetadata idpInfo = spSAML2session.getIDPMetadata();
		return new SAML2SPConfigurationCustomImpl(idpInfo, null, spName);
	}
	
	public void handlePostRequest(HttpServletRequest request,
			HttpServletResponse response) {
		if (logger.isDebugEnabled()) {
			logger.debug("[Post]Single logout request: "
					+ request.getRequestURL().toString());
		}
		// Absent form fields are stored as null, so the map always holds all three keys whether a
		// request or a response was posted.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("SAMLRequest", request.getParameter("SAMLRequest"));
		parameters.put("SAMLResponse", request.getParameter("SAMLResponse"));
		parameters.put("RelayState", request.getParameter("RelayState"));
		SAML2SPConfiguration spConfig = getSAML2SPConfiguration4SLO(request);

		try {
			if(spConfig == null){
				logger.debug("Redirect to SP's root URL when SP session not exists when SSO and SLO request/response comes");
				response.sendRedirect(EndPointUtils.getSPRootURL(request));
				return;
			}
			SLOInfo sloInfo = SAML2Authentication.getInstance()
					.validateSLOMessageHttpBody(spConfig, parameters);
			handleSLOInfo(request, response, spConfig, sloInfo, true);
			
			HttpSession session = request.getSession(false);
			if(session != null){
				session.invalidate();
			}
		} catch (Exception e) {
			logger.error("Error while doing Single Logout", e);
			try {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				response.getWriter().write("Error while doing Single Logout");
				response.getWriter().close();
			} catch (IOException ioe) {
				logger.error("Error while writing data into response", ioe);
			}
		}

	}

	private void handleSLOInfo(HttpServletRequest request,
			HttpServletResponse resp, SAML2SPConfiguration spConfig,
			SLOInfo sloInfo, boolean isPost) throws IOException {
		// A logout request from the IdP: the local session ends only if the request names a
		// SessionIndex that the current principal holds. Each refusal sends a
		// Responder/RequestDenied error addressed to the request's id and issuer.
		if (sloInfo instanceof SLORequestInfo) {
			SLORequestInfo sloRequestInfo = (SLORequestInfo) sloInfo;
			List<String> receivedSessionIndexes = sloRequestInfo
					.getSessionIndexes();
			HttpSession httpSession = request.getSession(false);
			if (httpSession == null) {
				logger.info("SLO error: Session invalid already");
				SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(
						sloRequestInfo.getId(),
						sloRequestInfo.getIssuer(),
						"urn:oasis:names:tc:SAML:2.0:status:Responder",
						"urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
						"Session invalid already");
				sendErrorResponse(resp, spConfig, details, isPost);
				return;
			}
			// principal of the current SP session
			SAML2Principal principle = null;
			SAML2SPSession spSession = SAML2SPSession.getSession(request);
			if(spSession != null){
				principle = spSession.getPrincipal();
			}

			if (principle == null) {
				logger.info("SLO error: Principle doesn't exist");
				SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(
						sloRequestInfo.getId(),
						sloRequestInfo.getIssuer(),
						"urn:oasis:names:tc:SAML:2.0:status:Responder",
						"urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
						"Principle doesn't exist");
				sendErrorResponse(resp, spConfig, details, isPost);
				return;
			}
			List<String> userSessionIndexes = principle.getSessionIndexes();
			// The first received index that the principal also holds wins. For example, received
			// [s2, s9] against the principal's [s1, s2] matches s2. An empty received list skips
			// the loop and falls through to the error reply. The success reply is always an HTML
			// body, whatever isPost says.
			for (String sessionIndex : receivedSessionIndexes) {
				if (userSessionIndexes.contains(sessionIndex)) {
					if (logger.isDebugEnabled()) {
						logger.debug(String
								.format("Local user session [%s] had been found in session index list which is retrieved from SLO request [%s]",
										userSessionIndexes,
										receivedSessionIndexes));
					}
					// The session is invalidated before the reply is built, so a failure while
					// creating the body still leaves the user logged out.
					httpSession.invalidate();
					try {
						resp.setContentType("text/html");
						String httpBody = SAML2Authentication.getInstance()
								.createSLOResponseHttpBody(spConfig,
										sloRequestInfo);
						resp.getWriter().write(httpBody);
						resp.getWriter().close();
						return;
					} catch (Exception e) {
						// the session is already ended, so no other index is tried
						logger.error("Error while handing SLORequest: "
								+ sloInfo, e);
						return;
					}
				}
			}

			if (logger.isInfoEnabled()) {
				logger.info(String
						.format("SLO error: Invalid SessionIndexes [%s] received",
								userSessionIndexes));
			}
			SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(
					sloRequestInfo.getId(),
					sloRequestInfo.getIssuer(),
					"urn:oasis:names:tc:SAML:2.0:status:Responder",
					"urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
					"Invalid SessionIndexes received");
			sendErrorResponse(resp, spConfig, details, isPost);
		} else if (sloInfo instanceof SLOResponseInfo) {
			String sloStatus = getSLOStatusDetails((SLOResponseInfo) sloInfo);
			logger.warn(sloStatus);
			String redirectURL = sloInfo.getRelayState();
			// A millisecond timestamp is appended as parameter t with the matching separator, so
			// /app becomes /app?t=<millis> and /app?x=1 becomes /app?x=1&t=<millis>. This gives
			// each redirect a distinct URL.
			if(redirectURL.contains("?")){
				redirectURL = redirectURL + "&t=";
			}else {
				redirectURL = redirectURL + "?t=";
			}
			redirectURL = redirectURL + System.currentTimeMillis();
			resp.sendRedirect(redirectURL);
		} else {
			// The callers' catch block turns this into the 401 reply.
			throw new IllegalStateException("Invalid type of SLOInfo: "
					+ sloInfo);
		}
	}

	/**
	 * Sends the SAML error reply in the binding chosen by isPost: an HTML body for POST, otherwise
	 * a redirect to a library-built URL. Exceptions are logged and swallowed, so callers carry on
	 * as if the reply went out.
	 */
	private void sendErrorResponse(HttpServletResponse resp,
			SAML2SPConfiguration spConfig,
			SAML2ErrorResponseDetails details, boolean isPost)
			throws IOException {
		try {
			if (isPost) {
				resp.setContentType("text/html");
				String errorResponseBody = SAML2Authentication.getInstance()
						.createSLOErrorResponseHttpBody(spConfig, details, null);
				resp.getWriter().print(errorResponseBody);
				resp.getWriter().close();
			} else {
				String errorResponseUrl = SAML2Authentication.getInstance()
						.createSLOErrorResponseUrl(spConfig, details, null);
				resp.sendRedirect(errorResponseUrl);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	private String getSLOStatusDetails(SLOResponseInfo sloResponseInfo) {
		StringBuilder builder = new StringBuilder();
		// Produces "Success" for the SAML success status; otherwise it joins the top-level code,
		// second-level code and message, with a missing part appended as "null".
		if ("urn:oasis:names:tc:SAML:2.0:status:Success".equals(sloResponseInfo.getStatusCode())) {
			builder.append("Success");
		} else {
			builder.append("Error status code: ").append(
					sloResponseInfo.getStatusCode());
			builder.append("; Second level status code: ").append(
					sloResponseInfo.getSecondaryStatusCode());
			builder.append("; Status message: ").append(
					sloResponseInfo.getStatusMessage());
		}
		return builder.toString();
	}

}
