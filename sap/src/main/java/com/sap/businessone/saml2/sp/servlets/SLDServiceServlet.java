/*
 * Answers GET requests with data from an SLDServiceHandler built per request from the SLD metadata
 * in the caller's SAML2SPSession. The action parameter, matched case-insensitively, selects either
 * the database instances or the company databases for the id request parameter. The handler's
 * string result is written as a UTF-8 body with status 200.
 */
package com.sap.businessone.saml2.sp.servlets;

import com.sap.businessone.saml2.sp.SAML2SPSession;
import com.sap.businessone.saml2.sp.handlers.SLDServiceHandler;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLDServiceServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger= LoggerFactory.getLogger(SLDServiceServlet.class);
		
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException{
		SAML2SPSession spSession = SAML2SPSession.getSession(request);
		SLDServiceHandler sldService=new SLDServiceHandler(spSession.getSLDMetadata());
		
		String jsonRes=null;
		String action=request.getParameter("action");
		
		// Handler exceptions yield 500. A missing or unknown action skips both branches and yields
		// 400 after the try block. Both replies carry the same text.
		try {
			if("DatabaseInstances".equalsIgnoreCase(action)){
				jsonRes=sldService.getDatabaseInstance();
				writeReponseBody(response, jsonRes); 
				return;
			}else if("GetCurrentUserCompanyDatabases".equalsIgnoreCase(action)){
				jsonRes=sldService.getCurrentUserCompanyDatabases(request.getParameter("id"));
				writeReponseBody(response, jsonRes); 
				return;
			}
		} catch (Exception e) {
			logger.error(String.format("Error on action %s", action), e);
			writeReponseBody(response, "Unsupported action, see log for details ",HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		
		logger.error(String.format("Error on action %s, bad request", action));
		writeReponseBody(response, "Unsupported action, see log for details ",HttpServletResponse.SC_BAD_REQUEST);
	}
	
	/**
	 * The encoding is set before getWriter() so the writer encodes as UTF-8; no content type is
	 * set.
	 */
	private void writeReponseBody(HttpServletResponse resp,String stringBody) {
		resp.setCharacterEncoding("UTF-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		try {
			resp.getWriter().write(stringBody);
		} catch (IOException e) {
			logger.error("Erron on writing response body", e);
		}
	}
	
	private void writeReponseBody(HttpServletResponse resp,String stringBody, int HttpCode) {
		resp.setCharacterEncoding("UTF-8");
		resp.setStatus(HttpCode);
		try {
			resp.getWriter().write(stringBody);
		} catch (IOException e) {
			logger.error("Erron on writing response body", e);
		}
	}
}
