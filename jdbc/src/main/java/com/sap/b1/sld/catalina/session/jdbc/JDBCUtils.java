/*
 * Stateless string helpers that classify a JDBC URL by its prefix and extract a database or schema
 * name from it, used by the connection code to pick the schema to set.
 */
package com.sap.b1.sld.catalina.session.jdbc;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class JDBCUtils {
	private static final Log logger = LogFactory.getLog(JDBCUtils.class);

	public static String getDBNameFromJDBCUrl(String jdbcUrl) {
		StringBuilder sb = new StringBuilder(jdbcUrl);
		int index = sb.indexOf("://");
		sb.delete(0, index + 3);

		index = sb.indexOf(";");
		if (index > -1) {
			sb.delete(0, index + 1);
		}

		index = sb.indexOf("/");
		if (index > -1) {
			sb.delete(0, index + 1);
		}

		int splitIndex = -1;
		// The last occurrence wins and the key match is case-sensitive.
		index = sb.lastIndexOf("DatabaseName=");
		if (index > -1) {
			splitIndex = sb.indexOf("&", index);
			if (splitIndex > -1) {
				return sb.substring(index + "DatabaseName=".length(), splitIndex);
			}
			return sb.substring(index + "DatabaseName=".length());
		}

		index = sb.lastIndexOf("currentschema=");
		if (index > -1) {
			splitIndex = sb.indexOf("&", index);
			if (splitIndex > -1) {
				return sb.substring(index + "currentschema=".length(), splitIndex);
			}
			return sb.substring(index + "currentschema=".length());
		}
		if (sb.toString().contains(":")) {
			logger.error("Invalid JDBC URL: " + jdbcUrl);
			return null;
		}
		return sb.toString();
	}

	/**
	 * Throws for a null, empty or unrecognized URL; the connection code catches and logs it.
	 */
	public static DBMServerType getDBMServerTypeByJDBCUrl(String jdbcUrl) {
		if ((jdbcUrl == null) || (jdbcUrl.isEmpty())) {
			throw new RuntimeException("JDBC Url can't be Null");
		}
		if (jdbcUrl.startsWith("jdbc:sap://"))
			return DBMServerType.HANA;
		if ((jdbcUrl.startsWith("jdbc:sqlserver://"))
				|| (jdbcUrl.startsWith("jdbc:microsoft:sqlserver://"))) {
			return DBMServerType.MSSQL; }
		throw new RuntimeException("Unknown DB type: " + jdbcUrl);
	}
}
