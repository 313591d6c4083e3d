package com.sap.businessone.saml2.sp.filters;

import com.sap.security.saml2.commons.Attribute;

import java.util.Set;

public class DefaultUserFilter implements UserFilter {
	@Override
	public boolean filter(Set<Attribute> data, Set<String> roles) {
		for (Attribute i:data) {
			if(i.getName().equalsIgnoreCase("user_roles")) {
				for(String j:i.getValues()) {
					if(roles.contains(j)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
