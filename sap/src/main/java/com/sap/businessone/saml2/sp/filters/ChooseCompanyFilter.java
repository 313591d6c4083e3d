/*
 * Serves the company selection step by routing GET and POST requests to a ChooseCompanyHandler
 * created in init. Websocket upgrades are passed on first, then requests for which
 * LoginRequiredFilter.disabled is true; in both cases the handler is never reached. For the
 * remaining requests the handler produces the response and the chain is not continued. Any method
 * other than GET or POST raises a RuntimeException.
 */
package com.sap.businessone.saml2.sp.filters;

import com.sap.b1.sld.common.web.filter.BaseFilter;
import com.sap.businessone.saml2.sp.handlers.ChooseCompanyHandler;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChooseCompanyFilter extends BaseFilter {
	private static final Logger logger = LoggerFactory.getLogger(ChooseCompanyFilter.class);
	
	private ChooseCompanyHandler companyHandler;
	
	/**
	 * The websocket check runs before the LoginRequiredFilter check, so upgrades pass through
	 * whatever that configuration says.
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
		HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
		if (isWebsocket(httpRequest)) {
			if(logger.isDebugEnabled()) {
				logger.debug("Websocket request had been detected; disable all SAML2 related filters");
			}
			chain.doFilter(httpRequest, httpResponse);
			return;
		}
		if (LoginRequiredFilter.disabled(httpRequest)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Skip SAML2 related filters base on configuration from LoginRequiredFilter");
			}
			chain.doFilter(httpRequest, httpResponse);
			return;
		}
		String method = httpRequest.getMethod();
		if (method.equalsIgnoreCase("GET")) {
			companyHandler.handleGetRequest(httpRequest, httpResponse);
		} else if (method.equalsIgnoreCase("POST")) {
			companyHandler.handlePostRequest(httpRequest, httpResponse);
		} else {
			throw new RuntimeException("unsupported HTTP method for choose company: " + method);
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
		// doFilter depends on init having run, since this is the only place the handler field is
		// assigned.
		companyHandler = new ChooseCompanyHandler();
	}
}
