/*
 * Deprecated servlet that creates one ChooseCompanyHandler at init and passes every GET and POST
 * straight to it. That single handler instance serves all requests, including concurrent ones, for
 * the life of the servlet.
 */
package com.sap.businessone.saml2.sp.servlets;

import com.sap.businessone.saml2.sp.handlers.ChooseCompanyHandler;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Deprecated
public class ChooseCompanyServlet extends HttpServlet {

	private static final long serialVersionUID = 7687675879391240577L;

	private ChooseCompanyHandler companyHandler;

	@Override
	public void init(ServletConfig config) throws ServletException {
		companyHandler = new ChooseCompanyHandler();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		companyHandler.handleGetRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		companyHandler.handlePostRequest(request, response);
	}
}
