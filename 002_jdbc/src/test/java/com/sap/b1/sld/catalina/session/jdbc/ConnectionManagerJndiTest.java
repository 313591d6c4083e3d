package com.sap.b1.sld.catalina.session.jdbc;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.naming.Context;
import javax.sql.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionManagerJndiTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void jndiConnectionIsSwitchedToTheSchemaOfItsUrl() throws Exception {
		System.setProperty(com.sap.db.jdbc.Driver.DIR_PROPERTY, dir.getRoot().getPath());
		String url = "jdbc:sap://localhost:30015/SLDJNDI";
		try (Connection c = DriverManager.getConnection("jdbc:sap://localhost:30015;", "SYSTEM", "Test1234");
				Statement s = c.createStatement()) {
			s.execute("CREATE SCHEMA \"SLDJNDI\"");
		}
		DataSource ds = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { DataSource.class }, (p, m, a) -> "getConnection".equals(m.getName())
						? DriverManager.getConnection(url, "SYSTEM", "Test1234") : null);
		Context ctx = (Context) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Context.class }, (p, m, a) -> "lookup".equals(m.getName())
						&& "java:comp/env/sld".equals(a[0]) ? ds : null);
		ConnectionManager.setInitialContext(ctx);
		try (Connection conn = ConnectionManager.getConnection()) {
			assertEquals("SLDJNDI", conn.getSchema());
		}
	}
}
