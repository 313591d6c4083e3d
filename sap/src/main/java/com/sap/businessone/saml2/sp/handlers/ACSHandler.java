/*
 * Consumes SAML 2.0 responses at the assertion consumer endpoint and turns a valid one into a
 * logged-in SP session. GET requests carry the response in the deflated redirect binding. POST
 * requests carry it either as a PAOS/ECP message, when the content type contains text/xml, or as a
 * form-posted response. Each path validates the XML against the session's SP configuration and ACS
 * URL, then calls login with the user filter and allowed roles set through the setters, so those
 * setters must run before requests arrive. Any failure becomes a 401 plain-text reply.
 */
package com.sap.businessone.saml2.sp.handlers;

import com.sap.businessone.saml2.sp.SAML2SPSession;
import com.sap.businessone.saml2.sp.filters.UserFilter;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.bindings.HTTPRedirectBindingDeflate;
import com.sap.security.saml2.lib.bindings.PAOSHTTPBinding;
import com.sap.security.saml2.lib.interfaces.bindings.ECPResponseMessage;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.sp.sso.SAML2Authentication;

import java.io.IOException;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ACSHandler {

	private static final Logger logger = LoggerFactory
			.getLogger(ACSHandler.class);

	private UserFilter userFilter;
	private Set<String> allowRoles;

	public void handleGetRequest(HttpServletRequest request,
			HttpServletResponse response) {

		SAML2SPSession spSession = SAML2SPSession.getSession(request);

		SAML2Principal saml2Principal = null;
		try {
			RedirectPayloadDeflate payload = HTTPRedirectBindingDeflate
					.extractRedirectPayload(request);

			// Carriage returns and line feeds are stripped from the serialized XML before
			// validation, so a response arriving as several lines is validated as one line.
			saml2Principal = SAML2Authentication.getInstance().validateResponse(
					spSession.getSPConfiguration(),
					((SAML2Response)payload.getSAMLPayload()).getXMLRepresentation().replaceAll( "[\\r\\n]*", "" ),
					null, spSession.getSpACSURL());

			// Login happens only after validation returns a principal; if validation throws,
			// control jumps to the catch block and the session stays logged out.
			spSession.login(saml2Principal, userFilter, allowRoles);
			response.sendRedirect(spSession.getSpRedirectURL());
		} catch (Exception e) {
			logger.error("Error while consuming SAML response", e);
			try {
				// Status, content type and nosniff header are set before the writer is obtained,
				// so they are in place before any body bytes are committed.
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				response.setContentType("text/plain");
				response.setHeader("X-Content-Type-Options", "nosniff");
				// The exception message is written as is; an exception without one leaves the body
				// empty.
				response.getWriter().write(e.getMessage() == null ? "" : e.getMessage());
				response.getWriter().close();
			} catch (IOException ioe) {
				logger.error("Error while writing data into response", ioe);
			}
		}
	}

	public void handlePostRequest(HttpServletRequest request,
			HttpServletResponse response) {

		SAML2SPSession spSession = SAML2SPSession.getSession(request);

		SAML2Principal saml2Principal = null;
		try {
			// The null check must come first because getContentType may return null; contains also
			// matches values with parameters, such as "text/xml; charset=utf-8".
			if (null != request.getContentType()
					&& request.getContentType().contains("text/xml")) {
				ECPResponseMessage ecpResponse = PAOSHTTPBinding
						.extractECPResponseMessage(request);

				String xmlResponse = ecpResponse.getSAML2Response().getXMLRepresentation().replaceAll( "[\\r\\n]*", "" );
				
				saml2Principal = SAML2Authentication.getInstance()
						.validateResponse(spSession.getSPConfiguration(),
								xmlResponse, null, spSession.getSpACSURL());

				spSession.login(saml2Principal, userFilter, allowRoles);
				// The ECP path answers 200 with no body instead of redirecting, unlike the other
				// two paths.
				response.setStatus(HttpServletResponse.SC_OK);
			} else {
				// Any POST without text/xml in its content type is treated as a form-posted
				// SAMLResponse.
				saml2Principal = SAML2Authentication.getInstance()
						.validateResponse(spSession.getSPConfiguration(),
								HTTPPostBinding.extractSAMLResponse(request),
								null, spSession.getSpACSURL());

				spSession.login(saml2Principal, userFilter, allowRoles);
				response.sendRedirect(spSession.getSpRedirectURL());
			}
		} catch (Exception e) {
			logger.error("Error while consuming SAML response", e);
			try {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				response.setContentType("text/plain");
				response.setHeader("X-Content-Type-Options", "nosniff");
				// Same error reply as the GET path: the exception message, or an empty body when
				// it has none.
				response.getWriter().write(e.getMessage() == null ? "" : e.getMessage());
				response.getWriter().close();
			} catch (IOException ioe) {
				logger.error("Error while writing data into response", ioe);
			}
		}
	}

	public void setUserFilter(UserFilter userFilter) {
		this.userFilter = userFilter;
	}

	public void setAllowRoles(Set<String> allowRoles) {
		this.allowRoles = allowRoles;
	}

}
