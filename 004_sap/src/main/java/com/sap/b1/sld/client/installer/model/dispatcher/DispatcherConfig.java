package com.sap.b1.sld.client.installer.model.dispatcher;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Dispatcher configuration of a B1 web server: its list of servers. It travels as JSON (Gson),
 * Base64-encoded, in the SP's MetaData.
 */
public class DispatcherConfig {

	private List<ServerConfig> servers = new ArrayList<ServerConfig>();

	/**
	 * Adds the server unless this very server is listed already.
	 */
	public void addServer(ServerConfig server) {
		if (!servers.contains(server)) {
			servers.add(server);
		}
	}

	/**
	 * A copy of the list, so callers may add servers while walking it.
	 */
	public List<ServerConfig> getServers() {
		return new ArrayList<ServerConfig>(servers);
	}

	public String toJSON() {
		return new Gson().toJson(this);
	}
}
