/*
 * Immutable holder of the three parts of a server address, set once by the constructor.
 */
package com.sap.b1.sld.client.model;

/**
 * Scheme, host name and port of a server.
 */
public class HostInfo {

	private String hostName;
	private int port;
	private String schemeName;

	public HostInfo(String hostName, int port, String schemeName) {
		this.hostName = hostName;
		this.port = port;
		this.schemeName = schemeName;
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	public String getSchemeName() {
		return schemeName;
	}

	/**
	 * scheme://host:port, without a trailing slash; callers append their own paths.
	 */
	public String toURI() {
		// The int port is always written, even when it equals the scheme's default, such as 443
		// for https.
		return schemeName + "://" + hostName + ":" + port;
	}
}
