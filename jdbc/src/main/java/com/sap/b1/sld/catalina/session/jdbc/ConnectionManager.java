/*
 * Hands out JDBC connections built from static settings: either opened through DriverManager from
 * driver class, URL, username and password properties, or looked up from a JNDI data source when a
 * context has been set. The database type and, for HANA, a target schema are read from a
 * connection URL and kept in static fields shared by every later call. Each returned connection
 * then gets a SET SCHEMA statement unless the type is MSSQL. The two setters supply the properties
 * and context that getConnection reads.
 */
package com.sap.b1.sld.catalina.session.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class ConnectionManager {
	private static final Log logger = LogFactory
			.getLog(ConnectionManager.class);

	public static final String PROP_DRIVERCLASSNAME = "driverClassName";
	public static final String PROP_PASSWORD = "password";
	public static final String PROP_URL = "url";
	public static final String PROP_USERNAME = "username";

	/**
	 * When non-null, getConnection returns a connection looked up through this context.
	 */
	private static Context ctx = null;

	/**
	 * Stays null until a URL has been classified, so metadata parsing is retried on later calls
	 * until one succeeds.
	 */
	private static DBMServerType dbType;
	/**
	 * Set only for HANA URLs and otherwise left null.
	 */
	private static String targetSchema;

	/**
	 * Replaced as a whole by the setter; a null value skips the driver path entirely.
	 */
	private static Properties dbProperties = new Properties();

	public static void setConnectionProperties(Properties properties) {
		dbProperties = properties;
	}

	public static Connection getConnection() {
		Connection conn = null;
		// All four properties must be present, otherwise conn stays null and only the JNDI path
		// can supply a connection.
		if ((dbProperties != null)
				&& (dbProperties.getProperty(PROP_DRIVERCLASSNAME) != null)
				&& (dbProperties.getProperty(PROP_URL) != null)
				&& (dbProperties.getProperty(PROP_USERNAME) != null)
				&& (dbProperties.getProperty(PROP_PASSWORD) != null)) {
			try {
				// Loads the driver class so DriverManager can find a driver for the URL.
				Class.forName(dbProperties.getProperty(PROP_DRIVERCLASSNAME));
				String jdbcUrl = dbProperties.getProperty(PROP_URL);
				conn = DriverManager.getConnection(
						jdbcUrl,
						dbProperties.getProperty(PROP_USERNAME),
						dbProperties.getProperty(PROP_PASSWORD));
				if (dbType == null)
					parseDBMetadata(jdbcUrl);
			} catch (Exception e) {
				// Any failure here, including an unrecognized URL prefix, closes the connection and
				// returns null before the schema is set.
				logger.error(e.getMessage(), e);
				close(conn);
				return null;
			}
		}

		// When a JNDI context is set, the data source connection is returned instead of any driver
		// connection, which is closed.
		if (ctx != null) {
			close(conn);
			conn = getConnectionByJNDI();
		}
		// The schema is applied to every returned connection, including one from JNDI.
		setDefaultSchema(conn);
		return conn;
	}

	/**
	 * A schema is derived only for HANA URLs. It comes from the URL, then the system properties,
	 * then the environment variable, then the fixed default.
	 */
	private static void parseDBMetadata(String jdbcUrl) {
		dbType = JDBCUtils.getDBMServerTypeByJDBCUrl(jdbcUrl);
		if ((jdbcUrl.startsWith("jdbc:sap://")) ) {

			targetSchema = JDBCUtils.getDBNameFromJDBCUrl(jdbcUrl);
			if (targetSchema == null) {
				String value = System.getProperty("com.sap.b1.sld.jdbcUrl");
				if (logger.isDebugEnabled()) {
					logger.debug("The SLD JDBC Url from System property: "
							+ value);
				}
				if (value != null) {
					targetSchema = JDBCUtils.getDBNameFromJDBCUrl(value);
				}
			}

			if (targetSchema == null) {
				targetSchema = System.getProperty("com_sap_b1_sld_schema");
				if (targetSchema == null) {
					targetSchema = System.getenv("com_sap_b1_sld_schema");
				}
			}
			if (targetSchema == null) {
				logger
						.warn("Can't get SLD schema from JDBC URL and System property, use default one: SLDDATA");
				targetSchema = "SLDDATA";
			}
		}
	}

	/**
	 * Covers the JNDI path, where no URL is known up front, by reading it from the connection's
	 * metadata; failures are logged and swallowed, leaving dbType null.
	 */
	private static void parseDBMetadata(Connection conn) {
		try {
			String jdbcUrl = conn.getMetaData().getURL();
			parseDBMetadata(jdbcUrl);
		} catch (Exception e) {
			logger.error("Error on retrieving JDBC URL from Connection", e);
		}
	}

	private static void setDefaultSchema(Connection conn) {
		if (dbType == null) {
			parseDBMetadata(conn);
		}
		// For other types the name is quoted, e.g. SLDDATA gives SET SCHEMA "SLDDATA"; a failing
		// statement is logged, not thrown, so the caller still gets the connection.
		if ((DBMServerType.MSSQL == dbType)) {
			logger.debug("No need to set target schema for MSSQL");
			return;
		}

		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stmt.execute("SET SCHEMA \"" + targetSchema + "\"");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Ignores null and logs close errors instead of throwing, so cleanup inside error paths cannot
	 * raise.
	 */
	private static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Uses the fixed name java:comp/env/sld and returns null on a lookup or connection failure.
	 */
	private static Connection getConnectionByJNDI() {
		logger.debug("Retrieve DB connection from JNDI");
		try {
			DataSource ds = (DataSource) ctx
					.lookup("java:comp/env/sld");
			return ds.getConnection();
		} catch (NamingException e) {
			logger.error("Error on retrieving datasource via JDNI lookup", e);
		} catch (SQLException e) {
			logger.error("Error on retrieving DB connection from data source",
					e);
		}
		return null;
	}

	public static void setInitialContext(Context context) {
		ctx = context;
	}
}
