package com.sap.security.saml2.commons;

import java.util.List;
import java.util.Set;

/** Stand-in for the maker's SAML2 library: the subject of an accepted assertion. */
public class SAML2Principal {
	private final String nameId;
	private final Set<Attribute> attributes;
	private final List<String> sessionIndexes;

	public SAML2Principal(String nameId, Set<Attribute> attributes, List<String> sessionIndexes) {
		this.nameId = nameId;
		this.attributes = attributes;
		this.sessionIndexes = sessionIndexes;
	}

	public String getNameId() {
		return nameId;
	}

	public Set<Attribute> getAttributes() {
		return attributes;
	}

	public List<String> getSessionIndexes() {
		return sessionIndexes;
	}
}
