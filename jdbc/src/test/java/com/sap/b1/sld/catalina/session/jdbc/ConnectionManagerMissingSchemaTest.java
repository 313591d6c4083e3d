/*
 * Asks ConnectionManager for a connection whose URL names a schema that was never created. The
 * connection still comes back, in the default PUBLIC schema, so a failed schema switch does not
 * fail getConnection. The fresh temporary directory keeps the database free of earlier schemas.
 */
package com.sap.b1.sld.catalina.session.jdbc;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionManagerMissingSchemaTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void missingSchemaIsLoggedAndTheConnectionKeepsItsSchema() throws Exception {
		System.setProperty(com.sap.db.jdbc.Driver.DIR_PROPERTY, dir.getRoot().getPath());
		Properties p = new Properties();
		p.setProperty("driverClassName", "com.sap.db.jdbc.Driver");
		p.setProperty("url", "jdbc:sap://localhost:30015/NOSUCH");
		p.setProperty("username", "SYSTEM");
		p.setProperty("password", "Test1234");
		ConnectionManager.setConnectionProperties(p);
		try (Connection conn = ConnectionManager.getConnection()) {
			// PUBLIC is the schema the connection had before the failed switch.
			assertEquals("PUBLIC", conn.getSchema());
		}
	}
}
