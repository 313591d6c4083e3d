/*
 * JDBCUtilsTest expects HANA for jdbc:sap URLs and MSSQL for jdbc:sqlserver URLs.
 */
package com.sap.b1.sld.catalina.session.jdbc;

/**
 * The database servers whose JDBC URLs {@link JDBCUtils} recognises.
 */
public enum DBMServerType {
	HANA, MSSQL
}
