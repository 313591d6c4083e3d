/*
 * Properties keep insertion order in a LinkedHashMap, which Gson writes as a JSON object. Adding a
 * name again replaces its value in its original position, and getProperty returns null for an
 * absent name.
 */
package com.sap.b1.sld.client.installer.model.dispatcher;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One server of a dispatcher configuration: named properties.
 */
public class ServerConfig {

	private Map<String, String> properties = new LinkedHashMap<String, String>();

	public void addProperty(String name, String value) {
		properties.put(name, value);
	}

	public String getProperty(String name) {
		return properties.get(name);
	}
}
