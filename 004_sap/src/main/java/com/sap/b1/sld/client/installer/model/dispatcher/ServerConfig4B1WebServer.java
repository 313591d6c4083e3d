package com.sap.b1.sld.client.installer.model.dispatcher;

/**
 * The server configuration a B1 web server starts with.
 */
public class ServerConfig4B1WebServer {

	public static ServerConfig getDefaultServerConfiguration() {
		ServerConfig config = new ServerConfig();
		config.addProperty("initialPoolSize", "1");
		config.addProperty("maxPoolSize", "10");
		return config;
	}
}
