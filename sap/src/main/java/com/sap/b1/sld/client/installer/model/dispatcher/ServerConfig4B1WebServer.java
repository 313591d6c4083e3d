/*
 * Only a factory: each call returns a new, empty ServerConfig with no properties set for the web
 * server.
 */
package com.sap.b1.sld.client.installer.model.dispatcher;

/**
 * The server configuration of a B1 web server.
 */
public class ServerConfig4B1WebServer {

	/**
	 * A server configuration without properties; callers add theirs.
	 */
	public static ServerConfig getDefaultServerConfiguration() {
		return new ServerConfig();
	}
}
