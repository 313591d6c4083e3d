/*
 * Decides for servlet filters whether a request should be processed. init reads filter parameters
 * into a list of compiled URL regexes and a set of static-resource suffixes. needPerformFilter
 * then skips requests whose servlet path fully matches a regex. When static skipping is switched
 * on, it also skips requests whose URI ends in a listed suffix. Subclasses also get websocket
 * detection and a per-session switch, set by disableHttpFilters and read by isDisabled, which
 * every subclass shares through one session attribute name.
 */
package com.sap.b1.sld.common.web.filter;

import com.sap.b1.sld.common.utils.Assert;
import com.sap.b1.sld.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The abstraction of Filter; To filter legal requests as per configured URL
 * patterns<br>
 * Filter parameters: <br>
 * <code>ignoreStaticResources</code>:filter statics resource in the application <br>
 * <code>ignoreResourcesPattern</code>: The resource pattern to be ignored, patterns should be separated by
 * <code>";"</code><br>
 * <code>ignoreURLPattern</code>: The URL patterns to be excluded, patterns should be separated by
 * <code>";"</code><br>
 * 
 */
public abstract class BaseFilter implements Filter {

  private static final Logger logger = LoggerFactory.getLogger(BaseFilter.class);

  /**
   * Fixed session attribute key, so setting it from one subclass makes isDisabled return true in
   * every subclass for the same session.
   */
  private static final String DISABLE_ALL_HTTP_FILTERS = "DISABLE_ALL_HTTP_FILTERS";

  // The patterns of Excluded URLs
  private List<Pattern> excludedURLPattern = new ArrayList<Pattern>();
  // The statics resources which do NOT need to go via this filter.
  private final Set<String> staticResources = new HashSet<String>();

  {
    // Defined some static resources
    staticResources.add(".js");
    // The defaults keep the leading dot, so "/app/main.css" matches but "/app/mycss" does not.
    staticResources.add(".css");
    staticResources.add(".png");
    staticResources.add(".bmp");
    staticResources.add(".gif");
    staticResources.add(".jpg");
  }

  /**
   * To indicate whether ignore static resource
   */
  private boolean ignoreStaticResource;

  /**
   * Based on predefined knowledge to judge if request is a websocket request.
   */
  protected boolean isWebsocket(HttpServletRequest httpReq) {
    String fullURL = httpReq.getRequestURL().toString();
    // Any one signal is enough: a ws or wss URL, or the presence of an Upgrade, Sec-WebSocket-Key
    // or Sec-WebSocket-Version header whatever its value, or a Connection header equal to exactly
    // "Upgrade". That last test is case-sensitive and whole-value, so "keep-alive, Upgrade" is not
    // caught by it.
    if (fullURL.startsWith("ws://") || fullURL.startsWith("wss://")) {
      if (logger.isDebugEnabled()) {
        logger.debug("Websocket request had been detected");
      }
      return true;
    }
    // As per websocket protocol spec
    if (httpReq.getHeader("Upgrade") != null || httpReq.getHeader("Sec-WebSocket-Key") != null
        || httpReq.getHeader("Sec-WebSocket-Version") != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Websocket request had been detected by specially headers");
      }
      return true;
    }
    // As per websocket protocol spec
    if (httpReq.getHeader("Connection") != null && httpReq.getHeader("Connection").equals("Upgrade")) {
      if (logger.isDebugEnabled()) {
        logger.debug("Upgrade in \"connection\" header had been found");
      }
      return true;
    }
    return false;
  }

  /**
   * To judge if all HTTP filters disabled
   * 
   * @return return <code>true</code> if all configred HTTP filters had been disabled; otherwise
   *         return<code>false</code>
   */
  protected boolean isDisabled(HttpServletRequest httpReq) {
    // getSession(false) avoids creating a session just to check the flag; without a session the
    // filters count as enabled.
    HttpSession httpSession = httpReq.getSession(false);
    if (httpSession != null) {
      Boolean flag = (Boolean) httpReq.getSession().getAttribute(DISABLE_ALL_HTTP_FILTERS);
      return flag != null && flag;
    }
    return false;
  }

  /**
   * To disable all configured Filter to process HTTP requests
   * 
   * @param httpReq
   */
  protected void disableHttpFilters(HttpServletRequest httpReq) {
    // getSession() creates a session if none exists, so the flag holds for the rest of that
    // session.
    httpReq.getSession().setAttribute(DISABLE_ALL_HTTP_FILTERS, Boolean.TRUE);
  }

  /**
   * To indicate whether need preform FILTER action
   * 
   * @param httpReq
   * @return return<code>true</code> if need perform filter action;Otherwise return <code>false</code>
   */
  protected boolean needPerformFilter(HttpServletRequest httpReq) {
    if (httpReq == null) {
      logger.error("HttpServletRequest is NULL!");
      return false;
    }
    // First examine if this is a URL should go NOT go via this filter
    if (isExcludedURL(httpReq)) {
      return false;
    }
    if (!ignoreStaticResource) {
      return true;
    }
    /*
     * Requests for static resource types are not filtered; the type is told by the requested
     * resource, not by the Accept or Content-Type headers that the client chooses.
     */
    if (isStaticResource(httpReq)) {
      return false;
    }
    return true;
  }

  /**
   * To judge whether the request is a pre-defined static resource request.
   * 
   * @param httpReq
   * @return return <code>true</code> if request is pre-defined static resource; otherwise
   *         <code>false</code>
   */
  public final boolean isStaticResource(HttpServletRequest httpReq) {
    // The URI is lowercased, so "/img/LOGO.PNG" matches the default ".png". getRequestURI excludes
    // the query string, so "/a.js?v=2" still matches.
    String reqURI = httpReq.getRequestURI().toLowerCase();
    for (String str : staticResources) {
      if (reqURI.endsWith(str)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    // Both collections are filled only here, so needPerformFilter excludes nothing until init
    // runs; entries are appended, so a second init call adds to the earlier ones.
    initStaticResourceController(filterConfig);
    initExcludedURLController(filterConfig);
  }

  @Override
  public void destroy() {
  }

  private void initStaticResourceController(FilterConfig filterConfig) {
    String ignoreStaticRes = filterConfig.getInitParameter("ignoreStaticResources");
    // When the parameter is absent the flag keeps its default false, yet the resource patterns
    // below are still read. A value for which StringUtils.isTrueValue is false turns skipping off
    // and returns before reading them.
    if (ignoreStaticRes != null) {
      if (!StringUtils.isTrueValue(ignoreStaticRes)) {
        ignoreStaticResource = false;
        return;
      }
      this.ignoreStaticResource = true;
    }
    String ignoreResources = filterConfig.getInitParameter("ignoreResourcesPattern");
    if (logger.isDebugEnabled()) {
      logger.debug("Pre-defined ignore static resource is: " + ignoreResources);
    }
    if (ignoreResources != null) {
      String[] resArray = ignoreResources.split(";");
      if (resArray != null) {
        for (String res : resArray) {
          // Only the text after the last dot is stored, without the dot: "*.svg" becomes "svg" and
          // matches any URI ending in those letters; an entry without a dot is stored as is.
          int index = res.lastIndexOf(".");
          if (index == -1) {
            staticResources.add(res);
          } else {
            staticResources.add(res.substring(index + 1));
          }
        }
      }
      staticResources.add(ignoreResources);
    }
  }

  private void initExcludedURLController(FilterConfig filterConfig) {
    // Without this parameter the pattern list stays empty and isExcludedURL always returns false.
    String ignorePatterns = filterConfig.getInitParameter("ignoreURLPattern");
    if (ignorePatterns == null) {
      logger.info("No ignored URL configred;" + "This filter will filter all URLs");
      return;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Pre-defined ignore URL pattern is: " + ignorePatterns);
    }
    String[] patternArray = ignorePatterns.split(";");
    if (patternArray == null) {
      addIgnoredURL(ignorePatterns);
      return;
    }
    if (patternArray.length == 1) {
      addIgnoredURL(patternArray[0]);
      return;
    }
    for (int i = 0; i < patternArray.length; i++) {
      if (patternArray[i] == null) {
        continue;
      }
      addIgnoredURL(patternArray[i]);
    }
  }

  private void addIgnoredURL(String urlpattern) {
    Assert.notNull(urlpattern, "URL pattern should NOT be NULL");
    // Pattern.compile throws PatternSyntaxException on an invalid regex, which makes init fail.
    excludedURLPattern.add(Pattern.compile(urlpattern));
  }

  /**
   * Judge request URL is excluded or not
   * 
   * @param request
   * @return return <code>true</code> if current URL is excluded
   */
  public boolean isExcludedURL(HttpServletRequest request) {
    for (Pattern pattern : excludedURLPattern) {
      // matches() needs the whole servlet path to match, so "/public" does not exclude "/public/a"
      // while "/public/.*" does; path info after the servlet mapping is not tested.
      Matcher m = pattern.matcher(request.getServletPath());
      if ((m != null) && m.matches()) {
        return true;
      }
    }
    return false;
  }

}
