/*
 * Deprecated servlet that starts a logout. It configures a LogoutTriggerHandler once at init and,
 * after the handler has processed each GET or POST, invalidates the HTTP session.
 */
package com.sap.businessone.saml2.sp.servlets;

import com.sap.businessone.saml2.sp.handlers.LogoutTriggerHandler;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Deprecated
public class LogoutTriggerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private LogoutTriggerHandler logoutTriggerHandler;

	@Override
	public void init(ServletConfig config) throws ServletException {
		logoutTriggerHandler = new LogoutTriggerHandler();
		// The logout-success-url init parameter is optional; when it is absent, setLogoutURL is
		// not called.
		String logoutURL = config.getInitParameter("logout-success-url");
		if (logoutURL != null) {
			logoutTriggerHandler.setLogoutURL(logoutURL);
		}
	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		logoutTriggerHandler.handleGetRequest(request, response);
		
		// getSession() creates a session if none exists, so there is always one to invalidate
		// here; this runs only after the handler has finished with the request.
		request.getSession().invalidate();
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		logoutTriggerHandler.handlePostRequest(request, response);
		
		request.getSession().invalidate();
	}

}
