/*
 * Deprecated servlet entry point for the assertion consumer service. At init it builds one
 * ACSHandler and gives it a user filter and the allowed roles, then it forwards every GET and POST
 * to that handler.
 */
package com.sap.businessone.saml2.sp.servlets;

import com.sap.businessone.saml2.sp.filters.DefaultUserFilter;
import com.sap.businessone.saml2.sp.filters.LoginRequiredFilter;
import com.sap.businessone.saml2.sp.filters.UserFilter;
import com.sap.businessone.saml2.sp.handlers.ACSHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ACSServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory
			.getLogger(ACSServlet.class);
	
	private ACSHandler acsHandler;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		acsHandler = new ACSHandler();
		String filterClass = config.getInitParameter("UserFilter");
		UserFilter userFilter = new DefaultUserFilter();
		// The optional UserFilter init parameter names a class that is loaded by reflection; it
		// needs a public no-arg constructor and must implement UserFilter. Any failure, including
		// a wrong type, is logged, and DefaultUserFilter stays in place.
		if (filterClass != null && filterClass.length() > 0) {
			try {
				userFilter = (UserFilter) Class.forName(filterClass)
						.newInstance();
			} catch (Exception e) {
				logger.error("No user filter is specified", e);
			}
		}
		acsHandler.setUserFilter(userFilter);
		
		Set<String> allowRoles = new HashSet<String>();
		// The allowed roles come from the semicolon-separated LoginRequiredFilter.allowedRoles;
		// for example, "a;b;a" yields the set {a, b}.
		allowRoles.addAll(Arrays.asList(LoginRequiredFilter.allowedRoles.split(";")));
		acsHandler.setAllowRoles(allowRoles);
	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		acsHandler.handleGetRequest(request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		acsHandler.handlePostRequest(request, response);
	}

}
