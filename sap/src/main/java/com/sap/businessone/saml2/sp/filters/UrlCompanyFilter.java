/*
 * Lets a logged-in SAML2 user pick a company through the request parameters company_database_name,
 * dbserver_name and sbo_user_code. The selection is considered only when all three are non-empty.
 * With a positive USER_ID in the session, SLDServiceHandler must confirm access before the
 * session's DB server, company and user code attributes are replaced. A non-positive ID may only
 * reapply the values the session already holds. A refused choice is logged and the session is left
 * unchanged, and the request always continues down the chain.
 */
package com.sap.businessone.saml2.sp.filters;

import com.sap.b1.sld.common.utils.StringUtils;
import com.sap.businessone.saml2.sp.SAML2SPSession;
import com.sap.businessone.saml2.sp.handlers.SLDServiceHandler;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlCompanyFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(CompanyFilter.class);

    /**
     * Static, so once any instance has been initialised isEnabled reports true for every caller.
     */
    private static boolean ENABLED = false;

    public void destroy() {
    }

    /**
     * Each attribute is replaced by a new one-element list rather than edited in place, so any
     * earlier values are dropped.
     */
    private void populateSAML2SPSession(SAML2SPSession session, String spServer, String spCompany, String spUser) {
        List<String> values = new LinkedList<String>();
        values.add(spServer);
        session.getAttributes().put(SAML2SPSession.DBSERVER, values);
        if (logger.isInfoEnabled()) {
            logger.info("set current dbserver:" + spServer);
        }

        values = new LinkedList<String>();
        values.add(spCompany);
        session.getAttributes().put(SAML2SPSession.COMPANYDB_NAME, values);
        if (logger.isInfoEnabled()) {
            logger.info("set current company:" + spCompany);
        }

        values = new LinkedList<String>();
        values.add(spUser);
        session.getAttributes().put(SAML2SPSession.SBO_USER_CODE, values);

        if (logger.isInfoEnabled()) {
            logger.info("set current user_code:" + spUser);
        }
    }

    /**
     * Returns false when the attribute is missing or empty. Otherwise only the first value counts,
     * compared ignoring case, so ["HANA01"] matches "hana01".
     */
    private static boolean isSelected(SAML2SPSession session, String name, String value) {
        List<String> values = session.getAttributes().get(name);
        return values != null && values.size() > 0 && values.get(0).equalsIgnoreCase(value);
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        if (!LoginRequiredFilter.disabled(request)) {
            SAML2SPSession session = SAML2SPSession.getSession(request);
            if (session != null && session.hasLogin()) {
                String spCompany = request.getParameter("company_database_name");
                String spServer = request.getParameter("dbserver_name");
                String spUser = request.getParameter("sbo_user_code");

                if (!StringUtils.isEmpty(spCompany) && !StringUtils.isEmpty(spServer) && !StringUtils.isEmpty(spUser)) {
                    // The first USER_ID value in the session, parsed as an integer, decides which
                    // of the two paths below is taken.
                    Integer userID = Integer.parseInt(session.getAttributes().get(
                            SAML2SPSession.USER_ID).get(0));
                    if (userID > 0) {
                        // A new handler is built from the session's SLD metadata for every request
                        // that takes this path.
                        SLDServiceHandler sldHandler = new SLDServiceHandler(session.getSLDMetadata());
                        if (sldHandler.userCanAccessCompany(userID, spServer, spCompany, spUser)) {
                            populateSAML2SPSession(session, spServer, spCompany, spUser);
                        } else {
                            logger.warn(String.format("User %s is not allowed to access company %s on DB server %s",
                                    spUser, spCompany, spServer));
                        }
                    } else if (isSelected(session, SAML2SPSession.DBSERVER, spServer)
                            && isSelected(session, SAML2SPSession.COMPANYDB_NAME, spCompany)
                            && isSelected(session, SAML2SPSession.SBO_USER_CODE, spUser)) {
                        // such a user may only confirm the company already held in the session
                        if (logger.isDebugEnabled()) {
                            logger.debug(String
                                    .format(
                                            "Skip checking whether user %s has access permission for commpany %s on DB server %s",
                                            spUser, spCompany, spServer));
                        }
                        // The values equal the current ones ignoring case, so this only rewrites
                        // them in the request's spelling, each in a fresh list.
                        populateSAML2SPSession(session, spServer, spCompany, spUser);
                    } else {
                        logger.warn(String.format("User %s is not allowed to access company %s on DB server %s",
                                spUser, spCompany, spServer));
                    }
                }
            }
        }

        chain.doFilter(servletRequest, response);
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    public void init(FilterConfig filterConfig) throws ServletException {
        ENABLED = true;
    }

}
