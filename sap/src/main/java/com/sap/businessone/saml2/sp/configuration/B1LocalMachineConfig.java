/*
 * Process-wide holder filled by doInit. The parsed file is kept only when it names an SLD address.
 * getB1LocalMachineParser returns null before doInit has run and whenever no usable file was
 * found.
 */
package com.sap.businessone.saml2.sp.configuration;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the parsed b1-local-machine.xml of this machine (local-machine mode of the SAML2 SP).
 */
public class B1LocalMachineConfig {
	private static final Logger logger = LoggerFactory.getLogger(B1LocalMachineConfig.class);

	private static B1LocalMachineParser parser;

	/**
	 * Parses b1-local-machine.xml at B1LocalMachineParser's default location; never throws, so the
	 * web application starts without the file.
	 */
	public static void doInit(ServletContext context) {
		try {
			B1LocalMachineParser localParser = new B1LocalMachineParser();
			localParser.doParse();
			parser = localParser.getSLDAddress() != null ? localParser : null;
		} catch (Throwable e) {
			parser = null;
			logger.error("b1-local-machine.xml can't be used", e);
		}
		logger.info("Local machine configuration " + (parser != null ? "loaded, SLD at " + parser.getSLDAddress() : "not found"));
	}

	/**
	 * The parsed file, or null when there is no usable one.
	 */
	public static B1LocalMachineParser getB1LocalMachineParser() {
		return parser;
	}
}
