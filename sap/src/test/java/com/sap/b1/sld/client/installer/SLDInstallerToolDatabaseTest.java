/*
 * Runs the installer's database commands (sourcesql, checkschema and dropschema) in child JVMs
 * through InstallerRun.fork. The child JVM is pointed at a per-test temporary folder for its
 * database files. Exit statuses and printed maps show both success and the paths where the process
 * is ended.
 */
package com.sap.b1.sld.client.installer;

import static org.junit.Assert.assertEquals;

import com.sap.db.jdbc.Driver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database commands end the process with status -1 on failure, so each runs in a JVM of its own,
 * against the stand-in HANA driver (an H2 file database in a temporary folder).
 */
public class SLDInstallerToolDatabaseTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private InstallerRun run(String... args) throws Exception {
		// Driver.DIR_PROPERTY reaches the child as a -D system property. The folder is a per-test
		// rule, so every test starts with an empty database.
		Map<String, String> properties = Collections.singletonMap(Driver.DIR_PROPERTY, folder.getRoot().getPath());
		return InstallerRun.fork(properties, args);
	}

	private InstallerRun script(String sql) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), sql.getBytes(StandardCharsets.UTF_8));
		return run("-sourcesql", "-connectionurl", "localhost:30015", "-user", "SYSTEM", "-passwd", "test-pw",
				"-file", file.getPath());
	}

	private InstallerRun schema(String command, String name) throws Exception {
		return run(command, "-connectionurl", "localhost:30015", "-user", "SYSTEM", "-passwd", "test-pw",
				"-schemaname", name);
	}

	@Test
	public void schemaMadeBySourceSqlIsFoundAndDroppedWithItsTables() throws Exception {
		// The statements are separated by ';', with or without a newline after it, and a second
		// schema is created so the check at the end can show that dropping one schema leaves the
		// other.
		assertEquals("true", script("CREATE SCHEMA INSTALLER;\nCREATE TABLE INSTALLER.T(ID INT);\n"
				+ "INSERT INTO INSTALLER.T VALUES(1);\nCREATE SCHEMA OTHER").map.get("ReturnValue"));
		InstallerRun found = schema("-checkschema", "INSTALLER");
		assertEquals(0, found.exitStatus);
		assertEquals("true", found.map.get("ReturnValue"));
		assertEquals("true", schema("-dropschema", "INSTALLER").map.get("ReturnValue"));

		InstallerRun gone = schema("-checkschema", "INSTALLER");
		// A process that exits with -1 reports 255 on common systems, and the byte cast turns 255
		// back into -1.
		assertEquals(-1, (byte) gone.exitStatus);
		// The process ended before printing its map, so the parser finds no ReturnValue key.
		assertEquals(null, gone.map.get("ReturnValue"));
		assertEquals(0, schema("-checkschema", "OTHER").exitStatus);
	}

	@Test
	public void scriptWithFailingStatementIsRolledBack() throws Exception {
		assertEquals(0, script("CREATE TABLE T(ID INT PRIMARY KEY)").exitStatus);
		// The first insert succeeds and the second fails, so the whole script returns -1.
		assertEquals(-1, (byte) script("INSERT INTO T VALUES(1);INSERT INTO NO_SUCH_TABLE VALUES(2)").exitStatus);
		// the first insert was rolled back, so the same key goes in now
		assertEquals(0, script("INSERT INTO T VALUES(1)").exitStatus);
		// Key 1 now exists, so the same insert breaks the primary key and fails.
		assertEquals(-1, (byte) script("INSERT INTO T VALUES(1)").exitStatus);
	}

	@Test
	public void missingOptionEndsTheProcess() throws Exception {
		// The -schemaname option is missing, and that alone ends the process with -1.
		InstallerRun run = run("-checkschema", "-connectionurl", "localhost:30015", "-user", "SYSTEM", "-passwd", "test-pw");
		assertEquals(-1, (byte) run.exitStatus);
		assertEquals(null, run.map.get("ReturnValue"));
	}
}
