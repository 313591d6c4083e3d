package com.sap.db.jdbc;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the HANA JDBC driver that hands on to H2. A URL
 * {@code jdbc:sap://host:port[;...][/...][?...]} opens the H2 file database of that host:port in
 * the folder named by the system property {@value #DIR_PROPERTY} (default: {@code sap-jdbc-stub}
 * under java.io.tmpdir), so a later run sees what an earlier one made. User and password go on to
 * H2; the first user to open a database owns it. Schemas are never made here: as on a real server
 * they must exist, and {@code currentschema=X} in the URL only selects X.
 * {@code getMetaData().getURL()} reports the jdbc:sap URL. A plain {@code DROP SCHEMA name} goes to H2
 * as {@code DROP SCHEMA name CASCADE}: the vendor's database drops a schema and what it holds when no
 * option is given, where H2 refuses one that is not empty.
 */
public class Driver implements java.sql.Driver {
	public static final String DIR_PROPERTY = "com.sap.db.jdbc.stub.dir";
	private static final String PREFIX = "jdbc:sap://";
	private static final String SCHEMA_KEY = "currentschema=";
	private static final Pattern PLAIN_DROP_SCHEMA = Pattern.compile("(?i)\\s*DROP\\s+SCHEMA\\s+(\\S+?)\\s*;?\\s*");

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String rest = url.substring(PREFIX.length());
		int end = rest.length();
		for (char c : ";/?".toCharArray()) {
			int i = rest.indexOf(c);
			if (i > -1 && i < end) {
				end = i;
			}
		}
		String hostPort = rest.substring(0, end);
		if (hostPort.isEmpty()) {
			throw new SQLException("No host in JDBC URL: " + url);
		}
		String schema = null;
		for (String part : rest.substring(end).split("[;/?&]")) {
			if (part.regionMatches(true, 0, SCHEMA_KEY, 0, SCHEMA_KEY.length())) {
				schema = part.substring(SCHEMA_KEY.length());
			}
		}
		String dir = System.getProperty(DIR_PROPERTY,
				new File(System.getProperty("java.io.tmpdir"), "sap-jdbc-stub").getPath());
		File db = new File(dir, hostPort.replace(':', '_'));
		Connection conn = org.h2.Driver.load().connect("jdbc:h2:" + db.getAbsolutePath(), info);
		if (schema != null) {
			try {
				conn.setSchema(schema);
			} catch (SQLException e) {
				conn.close();
				throw e;
			}
		}
		return wrap(conn, url);
	}

	/**
	 * Passes every call on, except that the metadata reports the jdbc:sap URL and a plain
	 * DROP SCHEMA run through a statement drops with CASCADE.
	 */
	private static Connection wrap(Connection conn, String url) {
		return (Connection) Proxy.newProxyInstance(Driver.class.getClassLoader(),
				new Class<?>[] { Connection.class }, (proxy, method, args) -> {
					Object result = call(conn, method, args);
					if ("createStatement".equals(method.getName())) {
						return dropWithCascade((Statement) result);
					}
					if (!"getMetaData".equals(method.getName())) {
						return result;
					}
					// getConnection on this metadata, like getConnection on a wrapped statement,
					// returns the bare H2 connection rather than the connection the caller holds.
					// A JDBC driver returns the connection that produced the object.
					return Proxy.newProxyInstance(Driver.class.getClassLoader(),
							new Class<?>[] { DatabaseMetaData.class }, (p, m, a) ->
							"getURL".equals(m.getName()) ? url : call(result, m, a));
				});
	}

	/** Passes every call on, except that a plain DROP SCHEMA gets CASCADE. */
	private static Statement dropWithCascade(Statement stmt) {
		return (Statement) Proxy.newProxyInstance(Driver.class.getClassLoader(),
				new Class<?>[] { Statement.class }, (proxy, method, args) -> {
					if (method.getName().startsWith("execute") && args != null && args[0] instanceof String) {
						Matcher drop = PLAIN_DROP_SCHEMA.matcher((String) args[0]);
						if (drop.matches()) {
							args[0] = "DROP SCHEMA " + drop.group(1) + " CASCADE";
						}
					}
					return call(stmt, method, args);
				});
	}

	private static Object call(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
