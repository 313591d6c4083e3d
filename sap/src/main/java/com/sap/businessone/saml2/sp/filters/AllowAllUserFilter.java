/*
 * UserFilter that accepts every user, ignoring both the attributes and the allowed roles.
 */
package com.sap.businessone.saml2.sp.filters;

import com.sap.security.saml2.commons.Attribute;

import java.util.Set;

public class AllowAllUserFilter implements UserFilter {
	@Override
	public boolean filter(Set<Attribute> data, Set<String> roles) {		
		return true;	
	}
}
