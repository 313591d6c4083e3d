/*
 * Accepts a user only when an attribute whose name matches SAML2SPSession.USER_ROLES, ignoring
 * case, holds a value found in the allowed role set. Empty attributes or empty roles return false.
 */
package com.sap.businessone.saml2.sp.filters;

import com.sap.businessone.saml2.sp.SAML2SPSession;
import com.sap.security.saml2.commons.Attribute;

import java.util.Set;

public class DefaultUserFilter implements UserFilter {
	@Override
	public boolean filter(Set<Attribute> data, Set<String> roles) {
		for (Attribute attribute:data) {
			if(attribute.getName().equalsIgnoreCase(SAML2SPSession.USER_ROLES)) {
				for(String role:attribute.getValues()) {
					if(roles.contains(role)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
