/*
 * Tests the filters' init-parameter rules against servlet objects built as dynamic proxies that
 * answer each call from a map. One test checks what LoginRequiredFilter.filterExcludes returns
 * after two filters are inited one after the other. The other checks that CompanyFilter with
 * DynamicControl calls the chain.
 */
package com.sap.businessone.saml2.sp.filters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/** The rules of the filters' init-parameters that web.xml leaves at their defaults. */
public class FilterRulesTest {

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
		// A call is looked up by its method name, with ":" and the argument added when there is
		// exactly one String argument, so getHeader("Accept") reads "getHeader:Accept". A missing
		// key gives null, and header names match case-sensitively.
		return (T) Proxy.newProxyInstance(FilterRulesTest.class.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> answers.get(m.getName() + (a != null && a.length == 1 && a[0] instanceof String ? ":" + a[0] : "")));
	}

	private static FilterConfig config(String... kv) {
		Map<String, Object> answers = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			answers.put("getInitParameter:" + kv[i], kv[i + 1]);
		return proxy(FilterConfig.class, answers);
	}

	/** A request for the path, without a session, with the given headers. */
	private static HttpServletRequest request(String path, String... headers) {
		Map<String, Object> answers = new HashMap<>();
		answers.put("getServletPath", path);
		answers.put("getRequestURI", "/sp" + path);
		answers.put("getContextPath", "/sp");
		// getSession() and getSession(true) both read "getSession", since a boolean argument adds
		// nothing to the key. The session returned answers null to every call.
		answers.put("getSession", proxy(HttpSession.class, new HashMap<>()));
		for (int i = 0; i < headers.length; i += 2)
			answers.put("getHeader:" + headers[i], headers[i + 1]);
		answers.put("getContentType", answers.get("getHeader:Content-Type"));
		return proxy(HttpServletRequest.class, answers);
	}

	@Test
	public void staticResourcesAreToldByThePathAndEachFilterKeepsItsOwnPatterns() throws Exception {
		new LoginRequiredFilter().init(config("ignoreStaticResources", "true", "ignoreURLPattern", "/public/.*"));
		new ChooseCompanyFilter().init(config("ignoreURLPattern", "/other/.*"));

		assertTrue(LoginRequiredFilter.filterExcludes(request("/logo.png")));
		assertTrue(LoginRequiredFilter.filterExcludes(request("/public/page")));
		// Static resources are told by the path alone: an image Accept or Content-Type header on
		// another path is not enough.
		assertFalse(LoginRequiredFilter.filterExcludes(request("/dummy", "Accept", "image/png")));
		assertFalse(LoginRequiredFilter.filterExcludes(request("/dummy", "Content-Type", "image/png")));
		// The pattern given to ChooseCompanyFilter, inited last, must not widen what
		// LoginRequiredFilter excludes.
		assertFalse(LoginRequiredFilter.filterExcludes(request("/other/page")));
	}

	@Test
	public void dynamicCompanyControlPassesARequestWithoutSaml2Session() throws Exception {
		new LoginRequiredFilter().init(config());
		CompanyFilter filter = new CompanyFilter();
		filter.init(config("DynamicControl", "true"));
		// This is an array because the lambda can only change a variable that stays effectively
		// final.
		boolean[] passed = { false };
		try {
			filter.doFilter(request("/dummy"), null, (FilterChain) (req, res) -> passed[0] = true);
		} finally {
			filter.destroy();
		}
		assertTrue(passed[0]);
	}
}
