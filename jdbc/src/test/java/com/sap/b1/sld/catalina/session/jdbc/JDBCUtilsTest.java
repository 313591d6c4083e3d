/*
 * Pins JDBCUtils' URL parsing: the type comes from the URL prefix, and any other prefix throws
 * RuntimeException.
 */
package com.sap.b1.sld.catalina.session.jdbc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JDBCUtilsTest {
	@Test
	public void hanaUrl() {
		String url = "jdbc:sap://localhost:30015/?databaseName=T1&currentschema=SLD";
		assertEquals(DBMServerType.HANA, JDBCUtils.getDBMServerTypeByJDBCUrl(url));
		// For HANA the name comes from currentschema, not databaseName, so this URL gives "SLD"
		// rather than "T1".
		assertEquals("SLD", JDBCUtils.getDBNameFromJDBCUrl(url));
	}

	@Test
	public void mssqlUrl() {
		String url = "jdbc:sqlserver://localhost:1433;DatabaseName=SLDDATA";
		assertEquals(DBMServerType.MSSQL, JDBCUtils.getDBMServerTypeByJDBCUrl(url));
		// For MSSQL the DatabaseName property after the semicolon gives the name.
		assertEquals("SLDDATA", JDBCUtils.getDBNameFromJDBCUrl(url));
	}

	@Test(expected = RuntimeException.class)
	public void otherUrlIsRefused() {
		JDBCUtils.getDBMServerTypeByJDBCUrl("jdbc:postgresql://localhost:5432/sld");
	}
}
