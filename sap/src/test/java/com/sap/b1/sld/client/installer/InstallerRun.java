/*
 * Runs SLDInstallerTool either in this JVM with System.out captured, or in a child JVM whose
 * output goes to a temporary file. Both paths parse what was printed into key=value pairs through
 * the private constructor. The fork path also keeps the process's exit status, which the
 * in-process path cannot observe.
 */
package com.sap.b1.sld.client.installer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the installer tool and reads its printed result map back.
 */
final class InstallerRun {

	/** The exit status of the process and the map it printed. */
	final int exitStatus;
	final Map<String, String> map;

	private InstallerRun(int exitStatus, String out) {
		this.exitStatus = exitStatus;
		this.map = new HashMap<String, String>();
		String key = null;
		// \R splits on any line break, so output written with either LF or CRLF line endings
		// parses the same way.
		for (String line : out.split("\\R")) {
			int eq = line.indexOf('=');
			String k = eq > 0 ? line.substring(0, eq) : null;
			// A line opens a key only if the part before its first '=' is letters alone, and the
			// first key taken must be ReturnValue. Lines printed before that key are dropped, and
			// later lines that do not open a key are appended to the last value. For example,
			// "db:1", "ReturnValue=true", "ErrorMessage=a=b", "more" gives ReturnValue=true and
			// ErrorMessage="a=b\nmore".
			if (k != null && k.matches("[A-Za-z]+") && (key != null || k.equals(CommonString.returnValue))) {
				key = k;
				map.put(key, line.substring(eq + 1));
			} else if (key != null) {
				map.put(key, map.get(key) + "\n" + line);
			}
		}
	}

	/** SLDInstallerTool.main in this JVM, its standard output captured. */
	static Map<String, String> main(String... args) {
		// The status is fixed at 0 because main returning in this JVM gives no exit code.
		return new InstallerRun(0, output(args)).map;
	}

	/** All that SLDInstallerTool.main prints in this JVM. */
	static String output(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is swapped globally and restored in finally, so output from any other thread
		// during the call is captured too.
		System.setOut(new PrintStream(out, true));
		try {
			SLDInstallerTool.main(args);
		} finally {
			System.setOut(old);
		}
		// The bytes are decoded with the platform default charset, unlike fork, which decodes as
		// UTF-8.
		return new String(out.toByteArray());
	}

	/** SLDInstallerTool in a JVM of its own (for the commands that end the process), with the given system properties. */
	static InstallerRun fork(Map<String, String> properties, String... args) throws Exception {
		// The class path comes from surefire.test.class.path when that property is set, and from
		// java.class.path otherwise.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp", classPath));
		for (Map.Entry<String, String> p : properties.entrySet()) {
			command.add("-D" + p.getKey() + "=" + p.getValue());
		}
		command.add(SLDInstallerTool.class.getName());
		command.addAll(Arrays.asList(args));
		File out = File.createTempFile("installer", ".out");
		try {
			// Standard output goes to a file rather than a pipe, so a large output cannot block
			// the child while this JVM waits for it.
			Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).redirectOutput(out).start();
			int status = process.waitFor();
			return new InstallerRun(status, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
		} finally {
			out.delete();
		}
	}
}
