/*
 * Command-line demo of the static ConnectionManager. The four properties must be stored with
 * setConnectionProperties before getConnection, because getConnection builds the connection from
 * them. A null connection ends the run with a message. Otherwise one query runs on the returned
 * connection and every row is printed with its columns joined by " | ".
 */
package com.sap.b1.sld.examples;

import com.sap.b1.sld.catalina.session.jdbc.ConnectionManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Uses the connection helpers as a calling program does: ConnectionManager takes the driver class, a
 * jdbc:sap:// URL, the user and the password, opens the connection and switches it to the schema the URL
 * names ({@code /SCHEMA} or {@code ?currentschema=SCHEMA}). Prints that schema and the rows of a table.
 * <p>
 * Arguments: JDBC URL, user, password, table. The driver class is com.sap.db.jdbc.Driver.
 */
public class ConnectionManagerExample {

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		properties.setProperty(ConnectionManager.PROP_DRIVERCLASSNAME, "com.sap.db.jdbc.Driver");
		properties.setProperty(ConnectionManager.PROP_URL, args[0]);
		properties.setProperty(ConnectionManager.PROP_USERNAME, args[1]);
		properties.setProperty(ConnectionManager.PROP_PASSWORD, args[2]);
		// ConnectionManager keeps the properties statically, so they apply to every later
		// getConnection call in this JVM.
		ConnectionManager.setConnectionProperties(properties);
		Connection conn = ConnectionManager.getConnection();
		// getConnection reports failure by returning null and logging, not by throwing.
		if (conn == null) {
			System.out.println("No connection, see the log");
			return;
		}
		// The connection is adopted as c so try-with-resources closes it too, after the result set
		// and the statement, in reverse order of opening.
		try (Connection c = conn; Statement stmt = c.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM " + args[3])) {
			System.out.println("Schema: " + c.getSchema());
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				// JDBC columns are 1-based; with three columns a row prints as "a | b | c", and a
				// SQL NULL prints as "null".
				for (int i = 1; i <= columns; i++)
					row.append(i > 1 ? " | " : "").append(rs.getString(i));
				System.out.println(row);
			}
		}
	}
}
