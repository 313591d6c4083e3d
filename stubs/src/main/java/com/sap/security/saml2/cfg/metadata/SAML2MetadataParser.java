package com.sap.security.saml2.cfg.metadata;

import com.sap.security.saml2.lib.common.SAML2Codec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the maker's SAML2 library: reads the IdP entries (IDPSSODescriptor: endpoints and
 * signing certificate) of a SAML2 metadata document.
 */
public class SAML2MetadataParser {

	public static List<SAML2MetadataTrustedProvider> parseSAML2Metadata(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		Document doc = SAML2Codec.parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
		List<SAML2MetadataTrustedProvider> providers = new ArrayList<>();
		NodeList idps = doc.getElementsByTagNameNS(SAML2Codec.NS_METADATA, "IDPSSODescriptor");
		for (int i = 0; i < idps.getLength(); i++) {
			Element idp = (Element) idps.item(i);
			String cert = null;
			NodeList keys = idp.getElementsByTagNameNS(SAML2Codec.NS_METADATA, "KeyDescriptor");
			for (int k = 0; k < keys.getLength() && cert == null; k++) {
				Element key = (Element) keys.item(k);
				if (!"encryption".equals(key.getAttribute("use"))) {
					cert = SAML2Codec.text(key, SAML2Codec.NS_DSIG, "X509Certificate");
				}
			}
			providers.add(new SAML2MetadataTrustedIdP(endpoints(idp, "SingleSignOnService"),
					endpoints(idp, "SingleLogoutService"), endpoints(idp, "ArtifactResolutionService"), cert));
		}
		return providers;
	}

	private static List<SAML2MetadataEndpoint> endpoints(Element idp, String name) {
		List<SAML2MetadataEndpoint> list = new ArrayList<>();
		NodeList nodes = idp.getElementsByTagNameNS(SAML2Codec.NS_METADATA, name);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add(new SAML2MetadataEndpoint(((Element) nodes.item(i)).getAttribute("Location")));
		}
		return list;
	}
}
