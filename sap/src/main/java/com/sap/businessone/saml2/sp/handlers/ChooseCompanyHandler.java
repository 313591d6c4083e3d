/*
 * Serves the company-selection step after SAML login. GET forwards to the company JSP with the SLD
 * service address and the logged-in user's name as request attributes. POST takes the chosen DB
 * server, company database and SBO user code and checks them. It then stores each one as a
 * one-element list in the session attributes and redirects to the session's redirect URL. For
 * positive user IDs the check is a live SLD call; otherwise the choice must match values already
 * held in the session. Each rejection answers 403.
 */
package com.sap.businessone.saml2.sp.handlers;

import com.sap.b1.sld.common.utils.StringUtils;
import com.sap.businessone.saml2.sp.SAML2SPSession;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChooseCompanyHandler {

	private static final Logger logger = LoggerFactory.getLogger(ChooseCompanyHandler.class);
	
	private static final String SLD_ADDRESS = "SLD_ADDRESS";
	
    public ChooseCompanyHandler(){  
    }
    
    private String getSLDAddress(SAML2SPSession spSession) {
    	if(spSession.getIDPMetadata().getIsExtranet() != null && spSession.getIDPMetadata().getIsExtranet()) {
			String hostURL = spSession.getIDPMetadata().getIdpAddress();
			if(hostURL.endsWith("/")) {
				hostURL = hostURL.substring(0, hostURL.length() - 1);
			}
			return hostURL + "/sld/sld0100.svc".replace("//", "/");
		}
		return spSession.getSLDMetadata().getSldHostURL() + "/sld/sld0100.svc".replace("//", "/");
    }
    
    public void handleGetRequest(HttpServletRequest request,
			HttpServletResponse response) {
		SAML2SPSession spSession = SAML2SPSession.getSession(request);
		
		String fullAddress = getSLDAddress(spSession);
		if (logger.isDebugEnabled()) {
			logger.debug("Full URL for company list: " + fullAddress);
		}
		request.setAttribute(SLD_ADDRESS, fullAddress);
		if(spSession != null && spSession.hasLogin()) {
			request.setAttribute("USER_NAME", 
					spSession.getAttributes().get(SAML2SPSession.USER_NAME).get(0).replace("\\", "\\\\"));
		}
		else {
			request.setAttribute("USER_NAME", "");
		}
		
		try {
			// Forward failures are only logged; no error status is sent to the client.
			request.getRequestDispatcher("/saml2/sp/company.jsp").forward(request, response);
		} catch (ServletException e) {
			logger.error("Choose company page cannot open", e);
		} catch (IOException e) {
			logger.error("Choose company page cannot open", e);
		}
	}
    
    public void handlePostRequest(HttpServletRequest request,
			HttpServletResponse response) {
		
		String company_name = request.getParameter("company_database_name");
		String dbserver = request.getParameter("dbserver_name");
		String sbo_user_code = request.getParameter("sbo_user_code");
		
		try {
			// All three form fields are required; if any is empty by StringUtils.isEmpty, the
			// request is refused before the session is consulted.
			if(StringUtils.isEmpty(dbserver) || StringUtils.isEmpty(company_name) 
					|| StringUtils.isEmpty(sbo_user_code)) {
				logger.error("incorrect dbserver:" + dbserver);
				logger.error("incorrect company:" + company_name);
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
			}
			else {
				SAML2SPSession session = SAML2SPSession.getSession(request);
				if(session != null && session.hasLogin()) {
					List<String> userIds = session.getAttributes().get(SAML2SPSession.USER_ID);
					// Only the first USER_ID value is read. A non-numeric value throws
					// NumberFormatException, which the IOException handler below does not catch.
					Integer userID = Integer.parseInt(userIds.get(0));
					// A positive ID triggers a live SLD permission check. Zero or a negative ID
					// falls back to comparing against the selection already stored in the session.
					if(userID > 0) {
						//check if choose company is allowed
						
						SLDServiceHandler sldHandler = new SLDServiceHandler(session.getSLDMetadata());
						
						boolean canAccessCompany = sldHandler.userCanAccessCompany(userID, dbserver, company_name, sbo_user_code);
						if(canAccessCompany) {
							// A fresh list is built for each attribute, so each put replaces any
							// earlier selection with exactly one value.
							List<String> values = new LinkedList<String>();
							values.add(dbserver);
							session.getAttributes().put(SAML2SPSession.DBSERVER, values);
							
							logger.info("set current dbserver:" + dbserver);
							
							values = new LinkedList<String>();
							values.add(company_name);
							session.getAttributes().put(SAML2SPSession.COMPANYDB_NAME, values);
							
							logger.info("set current company:" + company_name);
							
							values = new LinkedList<String>();
							values.add(sbo_user_code);
							session.getAttributes().put(SAML2SPSession.SBO_USER_CODE, values);
							
							logger.info("set current user_code:" + sbo_user_code);
							
							logger.info("choose company success, redirect to " + session.getSpRedirectURL());
							response.sendRedirect(session.getSpRedirectURL());
						}
						else {
							logger.error(String.format("SBO user[%s] has NO permission for accessing company [%s] on DB [%s]", sbo_user_code, company_name, dbserver));
							response.sendError(HttpServletResponse.SC_FORBIDDEN, "SBO user has NO permission for accessing company");
						}
					}
					else {
						List<String> dbservers = session.getAttributes().get(SAML2SPSession.DBSERVER);
						List<String> companies = session.getAttributes().get(SAML2SPSession.COMPANYDB_NAME);
						List<String> sbousers = session.getAttributes().get(SAML2SPSession.SBO_USER_CODE);
						
						// Each stored list must be non-null and non-empty, and its first element
						// must equal the submitted value ignoring case. On a match the session is
						// left unchanged and only the redirect happens.
						if (dbservers != null && dbservers.size() > 0
								&& companies != null && companies.size() > 0
								&& sbousers != null && sbousers.size() > 0
								&& dbservers.get(0).equalsIgnoreCase(dbserver)
								&& companies.get(0).equalsIgnoreCase(company_name)
								&& sbousers.get(0).equalsIgnoreCase(sbo_user_code)) {
							logger.info("choose company success, redirect to " + session.getSpRedirectURL());
							response.sendRedirect(session.getSpRedirectURL());
						} else {
							logger.error("incorrect user_id:" + userID);
							logger.error("incorrect dbserver:" + dbserver);
							logger.error("incorrect company:" + company_name);
							response.sendError(HttpServletResponse.SC_FORBIDDEN);
						}

					}
				}
				else {
					// This branch covers both a missing SP session and a session that has not
					// logged in.
					logger.error("incorrect dbserver:" + dbserver);
					logger.error("incorrect company:" + company_name);
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
				}
			}
		} catch (IOException e) {
			logger.error("Error on response redirection", e);
		}
	}
}
