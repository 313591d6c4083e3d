/*
 * Rewrites a packed web archive for another database schema. It unpacks sld.war from the given
 * directory into a sibling sld/ folder, edits schema.xml and persistence.xml inside it, packs the
 * folder back into sld.war and deletes the folder. The paths travel between these steps through
 * ZipToFile's static ZIP_FILENAME and ZIP_DIR, so both must be set before unZipFile and zipFile
 * run.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.client.installer.utils.ZipToFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

@Service(name = "updateschema")
public class UpdataSLDSchema extends BaseSLDService{
	private String schemaName;
	private String zipFilePath;
	
	@Override
	public void parseParams(String[] args) throws Exception {

		// Unknown options are ignored, and an option given last with no value throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-schemaname")) {
				schemaName = args[++i];
			} else if (args[i].equalsIgnoreCase("-zippath")) {
				zipFilePath = args[++i];
			}
		}
	}

	@Override
	public boolean processService() throws Exception {
		return updateSchema();
	}
	
	public boolean updateSchema() {
		// Missing options are reported in returnMap under ReturnValue rather than thrown.
		if (zipFilePath == null || schemaName == null) {
			returnMap.put("ReturnValue", "Please make sure that all required parameters are completed");
			return false;
		}
		// For example, -zippath /opt/x gives /opt/x/sld.war and /opt/x/sld/. The trailing slash on
		// ZIP_DIR lets the inner WEB-INF paths below be appended directly.
		ZipToFile.ZIP_FILENAME = zipFilePath + "/sld.war";
		System.out.println("file location is " + ZipToFile.ZIP_FILENAME);
		
		ZipToFile.ZIP_DIR= zipFilePath + "/sld/";
		System.out.println("file location is " + ZipToFile.ZIP_DIR);
		
		File uzipdir = new File(ZipToFile.ZIP_DIR);
		if (!uzipdir.exists()) {
			uzipdir.mkdirs();
		}
		
		try {
			ZipToFile.unZipFile();
			System.out.println("unzip file success");
			// The packed archive is removed once it is unpacked, and the repack below recreates it
			// at the same path.
			File sld =  new File(ZipToFile.ZIP_FILENAME);
			sld.delete();
		    String schemaXml = UpdataSLDSchema.readFileContent(ZipToFile.ZIP_DIR + "WEB-INF/classes/META-INF/schema.xml");
		    System.out.println("filepath: " + ZipToFile.ZIP_DIR + "WEB-INF/classes/META-INF/schema.xml");
		    // String.replace takes no regex, so every literal occurrence of the bracketed name is
		    // swapped for the given schema.
		    schemaXml = schemaXml.replace("[SLDModel.SLDData].dbo", schemaName);
		    System.out.println("update schema.xml..."+ZipToFile.ZIP_DIR+"WEB-INF/classes/META-INF/schema.xml");
		    UpdataSLDSchema.writeFileContent(ZipToFile.ZIP_DIR+"WEB-INF/classes/META-INF/schema.xml", schemaXml);
		    
		    String persistenceXml = UpdataSLDSchema.readFileContent(ZipToFile.ZIP_DIR + "WEB-INF/classes/META-INF/persistence.xml");
		    // Turns the commented-out mapping-file entry into a live one that points at the edited
		    // schema.xml.
		    persistenceXml = persistenceXml.replace("<!--<mapping-file>META-INF/schema.xml</mapping-file>-->", "<mapping-file>META-INF/schema.xml</mapping-file>");
		    // Unlike replace, replaceAll takes a regex, so the dots in these patterns match any
		    // character; the literal text is among what they match.
		    persistenceXml = persistenceXml.replaceAll("<property name=\"eclipselink.target-database\" value=\"SQLServer\"/>", "");
		    persistenceXml = persistenceXml.replaceAll("<property name=\"eclipselink.persistence-context.flush-mode\" value=\"COMMIT\"/>", "");
		    persistenceXml = persistenceXml.replaceAll("com.microsoft.sqlserver.jdbc.SQLServerDriver", "com.sap.db.jdbc.Driver");
		    UpdataSLDSchema.writeFileContent(ZipToFile.ZIP_DIR+"WEB-INF/classes/META-INF/persistence.xml", persistenceXml);
		    
		    ZipToFile.zipFile(ZipToFile.ZIP_DIR, ZipToFile.ZIP_FILENAME);
		    System.out.println("delete temp file...");
		    deleteFile(uzipdir);
		    return true;
		} catch (Exception e) {
			// On any failure, false is returned, the result map tells it, and the unpacked
			// directory stays on disk.
			System.out.println("unzip file fail..."+e.getMessage());
			setErrorMessage(e.getMessage());
			return false;
		}
		
	}
	
	/**
	 * Reads the whole file as UTF-8 in 1 MiB chunks. A missing or unreadable file throws, so that
	 * nothing partial is written back.
	 */
	public static String readFileContent(String fileName) {
		File file = new File(fileName);
		BufferedReader br = null;
		String text = "";
		int bufferSize = 1024 * 1024;
		char[] buffer = new char[bufferSize];
		try {
			int read;
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					file), "UTF-8"));
			// A read may return fewer chars than were asked for, so only the first read chars of
			// the buffer are appended; -1 marks the end of the stream.
			while ((read = br.read(buffer, 0, bufferSize)) != -1) {
				text += new String(buffer, 0, read);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Failed on reading " + fileName, e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		return text;
	}
	
	
	public static void writeFileContent(String fileName,String fileContext){
		File file = new File(fileName);
		file.setExecutable(true);
		Writer fw;
		try {
			// in UTF-8, as readFileContent reads it
			fw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(fileContext);
			bw.close();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Deletes a file or a whole directory tree. A directory's children go first, because
	 * File.delete removes only empty directories.
	 */
	private void deleteFile(File file) {
		if (file.exists() == false) {
			System.out.println("file not found\n");
	    } else {
	        if (file.isFile()) {
	            file.delete();
	        } else if (file.isDirectory()) {
	            File files[] = file.listFiles();
	            for (int i = 0; i < files.length; i++) {
	            	deleteFile(files[i]);
	            }
	        }
	        file.delete();
	    }
	}


}
