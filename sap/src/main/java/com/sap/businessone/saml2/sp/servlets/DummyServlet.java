/*
 * Prints, as plain text, the NameID of the caller's SAML2SPSession, followed by one line per
 * session attribute showing its first value; GET and POST behave the same.
 */
package com.sap.businessone.saml2.sp.servlets;

import com.sap.businessone.saml2.sp.SAML2SPSession;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DummyServlet extends HttpServlet {

	private static final long serialVersionUID = -8327221174934534697L;

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		handleRequest(request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		handleRequest(request, response);
	}

	protected void handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		SAML2SPSession session = SAML2SPSession.getSession(request);
		response.getWriter().write("Named ID:");
		response.getWriter().write(session.getNameID());
		response.getWriter().write("\n");

		Map<String, List<String>> attributes = session.getAttributes();
		Iterator<String> keys = attributes.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			response.getWriter().write(key);
			response.getWriter().write(":");
			// Only the first value of each attribute is printed. An attribute with a null or empty
			// value list, or with a null first value, prints as "key:" with nothing after it. For
			// example, {role: [admin, user]} prints role:admin.
			if (attributes.get(key) != null && attributes.get(key).size() > 0) {
				if(attributes.get(key).get(0) != null)
					response.getWriter().write(attributes.get(key).get(0));
			}
			response.getWriter().write("\n");
		}
	}
}
