package com.sap.security.saml2.commons;

import java.util.List;

/** Stand-in for the maker's SAML2 library: a SAML2 assertion attribute and its values. */
public class Attribute {
	private final String name;
	private final List<String> values;

	public Attribute(String name, List<String> values) {
		this.name = name;
		this.values = values;
	}

	public String getName() {
		return name;
	}

	public List<String> getValues() {
		return values;
	}
}
