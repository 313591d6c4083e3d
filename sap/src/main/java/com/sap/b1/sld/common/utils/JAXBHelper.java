package com.sap.b1.sld.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JAXBHelper {
	private static final Logger logger = LoggerFactory.getLogger(JAXBHelper.class);
	
	private static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Used only when the caller passes no properties; any caller map replaces all three defaults
	 * rather than merging with them.
	 */
	private static final Map<String, Object> defaultProperties = new HashMap<String, Object>();
	static {
		defaultProperties.put(Marshaller.JAXB_ENCODING, DEFAULT_ENCODING);
		defaultProperties.put(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		defaultProperties.put(Marshaller.JAXB_FRAGMENT, Boolean.FALSE);
	}

	private static void applyDefaultProperties(final Marshaller marshaller) {
		try {
			for (String key : defaultProperties.keySet()) {
				marshaller.setProperty(key, defaultProperties.get(key));
			}
		} catch (PropertyException e) {
			logger.error("Invalid property", e);
		}
	}

	/**
	 * StAX factory that neither resolves external entities nor reads DTDs
	 */
	private static XMLInputFactory createSafeXMLInputFactory() {
		XMLInputFactory xif = XMLInputFactory.newInstance();
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		return xif;
	}

	public static <T> String marshall(T object) {
		return marshall(object, null);
	}

	private static <T> String marshall(T object, Map<String, Object> props) {
		Assert.notNull(object);
		// Decoding must use the same charset the marshaller wrote with, so the encoding is tracked
		// alongside the properties.
		String strEncoding = (String) defaultProperties.get(Marshaller.JAXB_ENCODING);

		try {
			JAXBContext context = JAXBContext.newInstance(object.getClass());
			Marshaller marshaller = context.createMarshaller();

			if (props != null && !props.isEmpty()) {
				for (String key : props.keySet()) {
					if (logger.isInfoEnabled()) {
						logger.info(props.toString());
					}
					marshaller.setProperty(key, props.get(key));
				}
				// Without an encoding entry in props the marshaller's own default applies while
				// decoding still uses UTF-8.
				if (props.get(Marshaller.JAXB_ENCODING) != null) {
					strEncoding = (String) props.get(Marshaller.JAXB_ENCODING);
				}
			} else {
				applyDefaultProperties(marshaller);
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			marshaller.marshal(object, out);
			// Any failure here or above is logged and turned into a null return.
			return new String(out.toByteArray(), strEncoding);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T unmarshall(InputStream is, Class<T> cls) {
		Assert.notNull(is);
		try {
			JAXBContext jc = JAXBContext.newInstance(cls);
			Unmarshaller u = jc.createUnmarshaller();
			return (T) u.unmarshal(createSafeXMLInputFactory().createXMLStreamReader(is));
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Read xml content into Object object by JAXB
	 * It doesn't validate the xml against any schema.
	 * @param content		XML content
	 * @param cls 		Class to map to
	 * @return Object		Object filled by content, or null on error
	 */
	public static <T> T unmarshall(String content, Class<T> cls) {
		return unmarshall(content, cls, null);
	}

	/**
	 * Read xml content into Object object by JAXB
	 * @param content		XML content
	 * @param cls 		Class to map to
	 * @param schemaPath	URL of the XSD file to validate against
	 * @return Object		Object filled by content, or null on error
	 */
	@SuppressWarnings("unchecked")
	public static <T> T unmarshall(String content, Class<T> cls, String schemaPath) {
		T result = null;

		try {
			//1. Create Object from source XML
			JAXBContext context = JAXBContext.newInstance(cls);

			Unmarshaller unmarshaller = context.createUnmarshaller();

			//2. Do validation if validation file is given
			SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

			// Without a schema path no validation takes place; the path is parsed as a URL, so a
			// plain file path fails with MalformedURLException.
			if (schemaPath != null) {
				URL srcURL = new URL(schemaPath);
				unmarshaller.setSchema(schemaFactory.newSchema(srcURL));
			}

			StringReader reader = new StringReader(content);

			// Parsing goes through the StAX factory with DTDs and external entities off, and the
			// schema, if set, validates the events.
			result = (T) unmarshaller.unmarshal(createSafeXMLInputFactory().createXMLStreamReader(reader));
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Write JAVA object to XML file
	 * @param object		JAVA object to be written to file
	 * @param fileWithPath	path of the file to be written
	 */
	public static <T> void write2XMLFile(T object, String fileWithPath) {
		Writer fwriter = null;

		try {
			// A null from marshall (logged there) leaves the file as it is.
			String targetXMLConfig = marshall(object);
			if (targetXMLConfig == null) {
				return;
			}
			File targetFile = new File(fileWithPath);

			if (targetFile.exists() == false) {
				targetFile.createNewFile();
			}

			// in the encoding that the XML declaration names
			fwriter = new OutputStreamWriter(new FileOutputStream(targetFile), DEFAULT_ENCODING);
			fwriter.write(targetXMLConfig);
			fwriter.flush();
		} catch (IOException e) {
			logger.error(String.format("Error on writing to %s", fileWithPath), e);
		} finally {
			StreamUtils.close(fwriter);
		}
	}
}
