/*
 * Decides, from SAML2 attributes and a set of allowed role names, whether a user is accepted.
 */
package com.sap.businessone.saml2.sp.filters;

import com.sap.security.saml2.commons.Attribute;

import java.util.Set;

public interface UserFilter {
	public boolean filter(Set<Attribute> attributes, Set<String> roles);
}
