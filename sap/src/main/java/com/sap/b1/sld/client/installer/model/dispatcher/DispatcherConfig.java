/*
 * Keeps servers in insertion order without duplicates. Duplicates are judged by
 * ServerConfig.equals, which is not overridden, so two distinct configs with equal properties are
 * both kept.
 */
package com.sap.b1.sld.client.installer.model.dispatcher;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The dispatcher configuration sent as an SP's MetaData; it round-trips through Gson.
 */
public class DispatcherConfig {

	private List<ServerConfig> servers = new ArrayList<ServerConfig>();

	/**
	 * A server already held is not added twice.
	 */
	public void addServer(ServerConfig server) {
		// contains is a linear scan, costing one equals call per held server.
		if (!servers.contains(server)) {
			servers.add(server);
		}
	}

	/**
	 * A copy of the list, so callers may add servers while going through it.
	 */
	public List<ServerConfig> getServers() {
		return new ArrayList<ServerConfig>(servers);
	}

	public String toJSON() {
		// Gson writes the private servers field, for example
		// {"servers":[{"properties":{"host":"a"}}]}.
		return new Gson().toJson(this);
	}
}
