/*
 * Processes single logout requests by routing GET and POST requests to an SLOHandler created in
 * init. Websocket upgrades are passed down the chain first, then requests for which
 * LoginRequiredFilter.disabled is true; neither reaches the handler. Otherwise the handler alone
 * produces the response. Other HTTP methods raise a RuntimeException whose message names SAML2
 * SSO.
 */
package com.sap.businessone.saml2.sp.filters;

import com.sap.b1.sld.common.web.filter.BaseFilter;
import com.sap.businessone.saml2.sp.handlers.SLOHandler;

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

public class SLOFilter extends BaseFilter {
	private static final Logger logger = LoggerFactory
			.getLogger(SLOFilter.class);
	private SLOHandler sloHandler;

	/**
	 * Unlike LogoutTriggerFilter, this filter does not invalidate the HTTP session itself.
	 */
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
		HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
		if (isWebsocket(httpRequest)) {
			if (logger.isDebugEnabled()) {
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
			sloHandler.handleGetRequest(httpRequest, httpResponse);
		} else if (method.equalsIgnoreCase("POST")) {
			sloHandler.handlePostRequest(httpRequest, httpResponse);
		} else {
			throw new RuntimeException(
					"unsupported HTTP method for SAML2 SSO: " + method);
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
		// One handler instance serves every request through this filter.
		sloHandler = new SLOHandler();
	}
}
