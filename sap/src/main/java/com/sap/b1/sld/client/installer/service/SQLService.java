/*
 * Runs SQL statements over JDBC against a database addressed by -connectionurl, -user and -passwd.
 * parseParams must run first to set those fields. Each execute method then opens its own
 * connection through getConnection, runs with auto-commit off, commits on success, rolls back on
 * failure and closes the connection in every case.
 */
package com.sap.b1.sld.client.installer.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public class SQLService {
	private String connectionURL = null;
	private String dbUser = null;
	private String dbPassword = null;
	private static int timeout = 0;

	/**
	 * Lines are read and then every line break is removed, so lines are joined with nothing
	 * between them. A line needs its own trailing space where words would otherwise run together.
	 */
	private String ReadSQLScriptFile(String fileName) throws Exception {
		try
		{
			String sqlScript=null;

			File file = new File(fileName);
			if(!file.exists()){
				throw new Exception(fileName + " " + " does not exist");
			}
			BufferedReader bufReader = new BufferedReader(new FileReader(fileName));
			StringBuilder strBuilder = new StringBuilder();

			String line = bufReader.readLine();

			while(line != null)
			{
				strBuilder.append(line);
				strBuilder.append("\n");
				line = bufReader.readLine();
			}

			sqlScript = strBuilder.toString();
			sqlScript = sqlScript.replaceAll("\\r\\n|\\r|\\n", "");

			bufReader.close();
			return sqlScript;
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	public boolean ExeSQLScriptFile(String fileName, String errorMsg)
			throws Exception {
		Connection conn = null;
		Statement stmt = null;

		try {
			conn = getConnection();
			stmt = conn.createStatement();
			conn.setAutoCommit(false);

			String sqlScript = ReadSQLScriptFile(fileName);

			// Statements are split on every semicolon, so a script of three semicolon-terminated
			// statements gives three commands. All of them run in one transaction, and one failure
			// rolls back the whole script.
			String[] commands = sqlScript.split(";");

			for(int i=0; i<commands.length; i++){
				stmt.execute(commands[i]);
			}

			conn.commit();
			return true;
		} catch (Exception e) {
			if (conn != null)
				conn.rollback();
			throw e;
		} finally {
			if (conn != null)
				conn.close();
		}
	}

	public boolean ExeSQLCommand(String command, String errorMsg)
			throws Exception {
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			conn.setAutoCommit(false);
			stmt.execute(command);
			conn.commit();
			return true;
		} catch (Exception e) {
			if (conn != null)
				conn.rollback();
			// The connection failure message from getConnection is passed through unchanged, and
			// any other error is replaced by the caller's errorMsg. This string must therefore
			// match the one in getConnection exactly.
			if ("Can not connect to to database server".equals(e.getMessage())) {
				throw e;
			} else {
				throw new Exception(errorMsg);
			}
		} finally {
			if (conn != null)
				conn.close();
		}
	}

	public Connection getConnection() throws Exception {
		try {
			Class.forName("com.sap.db.jdbc.Driver");
			// A timeout of zero means DriverManager waits without limit.
			DriverManager.setLoginTimeout(timeout);
			String uri = String.format("jdbc:sap://%s;", connectionURL);

			return DriverManager.getConnection(uri, dbUser, dbPassword);
		} catch (Exception e) {
			// Any failure, including a missing driver class, is reported with the fixed message
			// that ExeSQLCommand checks for.
			throw new Exception("Can not connect to to database server");
		}
	}

	void parseParams(String[] params) throws Exception
	{
		try
		{
			// An odd count means some flag lacks its value. Unknown flags are skipped together
			// with their value, so callers may pass extra pairs.
			if ((params.length % 2) != 0)
			{
				throw new Exception("Incompleted values, please make sure that each parameter has a value");
			}

			for (int i = 0; i < params.length; i++)
			{
				if (params[i].equalsIgnoreCase("-connectionurl"))
				{
					connectionURL = params[++i];
				}
				else if (params[i].equalsIgnoreCase("-user"))
				{
					dbUser = params[++i];
				}
				else if (params[i].equalsIgnoreCase("-passwd"))
				{
					dbPassword = params[++i];
				}
				else
				{
					i++;
				}
			}

			// All three connection values are required. A later pair with the same flag overwrites
			// an earlier one.
			if ((connectionURL == null) || (dbUser == null) || (dbPassword == null))
			{
				throw new Exception("Please make sure that all required parameters are completed");
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	}
}
