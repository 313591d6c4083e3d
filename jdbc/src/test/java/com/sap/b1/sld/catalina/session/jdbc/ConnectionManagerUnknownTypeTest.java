/*
 * An H2 in-memory URL is neither HANA nor MSSQL, so getConnection returns null instead of
 * throwing, although JDBCUtils throws RuntimeException for such URLs.
 */
package com.sap.b1.sld.catalina.session.jdbc;

import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Test;

public class ConnectionManagerUnknownTypeTest {
	@Test
	public void urlOfAnUnknownTypeGivesNoConnection() {
		Properties p = new Properties();
		p.setProperty("driverClassName", "org.h2.Driver");
		p.setProperty("url", "jdbc:h2:mem:unknown");
		p.setProperty("username", "sa");
		p.setProperty("password", "");
		ConnectionManager.setConnectionProperties(p);
		assertNull(ConnectionManager.getConnection());
	}
}
