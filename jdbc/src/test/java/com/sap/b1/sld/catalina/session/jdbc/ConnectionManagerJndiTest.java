/*
 * Exercises the JNDI path of ConnectionManager. Dynamic proxies replace the naming context: the
 * Context answers only a lookup of java:comp/env/sld, with a DataSource whose getConnection opens
 * a URL naming schema SLDJNDI. Setup creates that schema in a fresh database directory before each
 * test. Teardown empties the static driver properties so the second test's settings do not reach
 * later tests.
 */
package com.sap.b1.sld.catalina.session.jdbc;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.naming.Context;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionManagerJndiTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final String url = "jdbc:sap://localhost:30015/SLDJNDI";

	@Before
	public void jndiDataSource() throws Exception {
		// Pointing the driver's directory at this test's temporary folder gives each test a
		// database of its own, so CREATE SCHEMA does not meet an earlier one.
		System.setProperty(com.sap.db.jdbc.Driver.DIR_PROPERTY, dir.getRoot().getPath());
		// A URL without a schema path gives a connection that ConnectionManager does not switch,
		// and that connection is used to create the schema.
		try (Connection c = DriverManager.getConnection("jdbc:sap://localhost:30015;", "SYSTEM", "Test1234");
				Statement s = c.createStatement()) {
			s.execute("CREATE SCHEMA \"SLDJNDI\"");
		}
		// Every DataSource method other than getConnection returns null.
		DataSource ds = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { DataSource.class }, (p, m, a) -> "getConnection".equals(m.getName())
						? DriverManager.getConnection(url, "SYSTEM", "Test1234") : null);
		// Any other lookup name returns null.
		Context ctx = (Context) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Context.class }, (p, m, a) -> "lookup".equals(m.getName())
						&& "java:comp/env/sld".equals(a[0]) ? ds : null);
		ConnectionManager.setInitialContext(ctx);
	}

	@After
	public void noDriverProperties() {
		ConnectionManager.setConnectionProperties(new Properties());
	}

	@Test
	public void jndiConnectionIsSwitchedToTheSchemaOfItsUrl() throws Exception {
		try (Connection conn = ConnectionManager.getConnection()) {
			assertEquals("SLDJNDI", conn.getSchema());
		}
	}

	@Test
	public void driverConnectionGivingWayToJndiIsClosed() throws Exception {
		Properties p = new Properties();
		p.setProperty("driverClassName", "com.sap.db.jdbc.Driver");
		p.setProperty("url", url);
		p.setProperty("username", "SYSTEM");
		p.setProperty("password", "Test1234");
		ConnectionManager.setConnectionProperties(p);
		// Both driver properties and JNDI are configured here. Exactly one open session means the
		// connection ConnectionManager opened through the driver was closed when the JNDI
		// connection was returned instead.
		try (Connection conn = ConnectionManager.getConnection(); Statement s = conn.createStatement();
				ResultSet sessions = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
			sessions.next();
			assertEquals(1, sessions.getInt(1));
		}
	}
}
