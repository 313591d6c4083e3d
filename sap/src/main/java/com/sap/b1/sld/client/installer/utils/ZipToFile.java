/*
 * Two static operations on zip archives. unZipFile takes its archive and target folder from the
 * public static fields, which callers must set first, while zipFile takes both paths as arguments.
 * Both move bytes through the shared copy helper, which leaves its streams open so the caller
 * decides when an entry or file ends.
 */
package com.sap.b1.sld.client.installer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Unpacks ZIP_FILENAME into ZIP_DIR, and packs a folder's contents back into a zip file.
 */
public class ZipToFile {

	public static String ZIP_FILENAME = "";

	public static String ZIP_DIR = "";

	/**
	 * Extracts every entry of ZIP_FILENAME below ZIP_DIR, creating folders as needed.
	 */
	public static void unZipFile() throws IOException {
		File dir = new File(ZIP_DIR);
		ZipInputStream zin = new ZipInputStream(new FileInputStream(ZIP_FILENAME));
		try {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File target = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are created for files too, since an archive need not hold
				// separate folder entries.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					// copy stops at the end of the current entry, and zin stays open so
					// getNextEntry can move on to the next one.
					copy(zin, out);
				} finally {
					out.close();
				}
			}
		} finally {
			zin.close();
		}
	}

	/**
	 * Zips the contents of srcDir (not the folder itself) into zipFile; entry names are relative
	 * to srcDir and use '/'.
	 */
	public static void zipFile(String srcDir, String zipFile) throws IOException {
		Path root = Paths.get(srcDir);
		List<Path> files;
		Stream<Path> walk = Files.walk(root);
		try {
			// The walk is collected and closed before any writing starts. Sorting puts each folder
			// ahead of its contents, and the root itself is dropped so no entry has an empty name.
			files = walk.filter(p -> !p.equals(root)).sorted().collect(Collectors.toList());
		} finally {
			walk.close();
		}
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			for (Path p : files) {
				String name = root.relativize(p).toString().replace(File.separatorChar, '/');
				if (Files.isDirectory(p)) {
					// The trailing '/' is what marks a zip entry as a folder, so empty folders
					// survive the round trip.
					zout.putNextEntry(new ZipEntry(name + "/"));
				} else {
					zout.putNextEntry(new ZipEntry(name));
					InputStream in = Files.newInputStream(p);
					try {
						copy(in, zout);
					} finally {
						in.close();
					}
				}
				zout.closeEntry();
			}
		} finally {
			zout.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
