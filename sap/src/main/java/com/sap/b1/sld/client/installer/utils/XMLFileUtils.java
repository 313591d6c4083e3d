/*
 * Reads and writes XML documents kept on disk, either encrypted with CipherUtils or as plain
 * indented text. getDOM decrypts a whole file and parses it; when the file is absent, or cannot be
 * decrypted or parsed, it returns an empty document, and in the second case it also moves the file
 * to a backup name. writeEncryptedXMLFile produces the form getDOM expects, and writeXMLFile
 * writes the same indented layout without encryption.
 */
package com.sap.b1.sld.client.installer.utils;

import com.sap.b1.sld.client.installer.CommonString;
import com.sap.businessone.sld.cipher.util.CipherUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLFileUtils {
	public static Document getDOM(String fileName) throws Exception {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		// These two features stop the parser from resolving external general and parameter
		// entities in the decrypted text.
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		Document doc = null;
		File file = new File(fileName);
		if (file.exists()) {
			FileInputStream inStrm = new FileInputStream(fileName);
			// The file is read in one call into a buffer sized by available(), then decoded with
			// the platform charset before decryption.
			byte[] cipherXMLBytes = new byte[inStrm.available()];
			inStrm.read(cipherXMLBytes, 0, cipherXMLBytes.length);

			InputSource source = new InputSource();
			try {
				// Decryption and parsing share one try block, so a failure in either leads to the
				// backup path.
				String plainXML = CipherUtils.decrypt(new String(cipherXMLBytes));
				source.setCharacterStream(new StringReader(plainXML));
				doc = docBuilder.parse(source);
				inStrm.close();
			} catch (Exception e) {
				// Content could not be decrypted or parsed: move the file to a free backup name and start empty
				inStrm.close();
				int backupNo = 0;
				String backupSuffix = ".backup";
				String backupFileName = fileName + backupSuffix;
				File backupFile = new File(backupFileName);
				// Finds the first unused name. For data.xml it tries data.xml.backup, then
				// data.xml.backup1, then data.xml.backup2, because the pre-increment starts the
				// numbering at 1.
				while (backupFile.exists()) {
					backupFileName = fileName + backupSuffix + ++backupNo;
					backupFile = new File(backupFileName);
				}
				file.renameTo(backupFile);
				doc = docBuilder.newDocument();
			}
		} else {
			doc = docBuilder.newDocument();
		}

		return doc;
	}

	public static void writeXMLFile(Document doc, String fileName)
			throws Exception {
		File file = new File(fileName);
		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(CommonString.indentAttrName,
				CommonString.indentLen);

		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(file);
		transformer.transform(source, result);
	}

	public static void writeEncryptedXMLFile(Document doc, String fileName)
			throws Exception {
		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(CommonString.indentAttrName,
				CommonString.indentLen);

		DOMSource source = new DOMSource(doc);
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);
		transformer.transform(source, result);
		// The XML is serialized into memory first so the whole text can be encrypted as one
		// string.
		String plainXML = writer.toString();
		BufferedWriter bufWriter = new BufferedWriter(new FileWriter(fileName));

		bufWriter.write(CipherUtils.encrypt(plainXML));
		bufWriter.close();
	}

}
