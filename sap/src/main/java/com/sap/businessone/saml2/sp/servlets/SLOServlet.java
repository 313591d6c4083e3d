/*
 * Deprecated servlet endpoint for single logout. Init creates one SLOHandler; doGet passes
 * query-string messages to its GET path and doPost passes form-posted messages to its POST path.
 * All error replies and session invalidation happen inside the handler.
 */
package com.sap.businessone.saml2.sp.servlets;

import com.sap.businessone.saml2.sp.handlers.SLOHandler;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Deprecated
public class SLOServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private SLOHandler sloHandler;

	@Override
	public void init(ServletConfig config) throws ServletException {
		sloHandler = new SLOHandler();
	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		sloHandler.handleGetRequest(request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		sloHandler.handlePostRequest(request, response);
	}

}
