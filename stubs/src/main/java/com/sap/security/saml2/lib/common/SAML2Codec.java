package com.sap.security.saml2.lib.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in helper (part of the stand-in for the maker's SAML2 library): the encodings SAML2 messages
 * travel in (Base64, raw deflate of the HTTP-Redirect binding, URL query, HTML auto-post form) and XML
 * parsing/serialising with the JDK's APIs. Used by the library stand-in and the SLD server stand-in's IdP.
 */
public final class SAML2Codec {
	public static final String NS_PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
	public static final String NS_ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
	public static final String NS_METADATA = "urn:oasis:names:tc:SAML:2.0:metadata";
	public static final String NS_DSIG = "http://www.w3.org/2000/09/xmldsig#";
	public static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String NS_PAOS = "urn:liberty:paos:2003-08";
	public static final String NS_ECP = "urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp";
	public static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

	private SAML2Codec() {
	}

	public static String newId() {
		return "_" + UUID.randomUUID().toString().replace("-", "");
	}

	public static String now() {
		return Instant.now().toString();
	}

	public static String base64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String unbase64(String s) {
		return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
	}

	/** Raw deflate, then Base64 (HTTP-Redirect binding). */
	public static String deflate(String s) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DeflaterOutputStream dout = new DeflaterOutputStream(out, new Deflater(Deflater.DEFLATED, true));
			dout.write(s.getBytes(StandardCharsets.UTF_8));
			dout.close();
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Base64, then raw inflate (HTTP-Redirect binding). */
	public static String inflate(String s) {
		try {
			InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(s)),
					new Inflater(true));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("Not a deflated SAML message", e);
		}
	}

	public static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The decoded parameters of a URL's query. */
	public static Map<String, String> query(String url) {
		Map<String, String> map = new HashMap<>();
		int q = url.indexOf('?');
		if (q < 0) {
			return map;
		}
		try {
			for (String pair : url.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return map;
	}

	/** Appends SAML parameters to an endpoint URL: HTTP-Redirect binding. */
	public static String redirectUrl(String endpoint, String name, String xml, String relayState) {
		String url = endpoint + (endpoint.contains("?") ? "&" : "?") + name + "=" + encode(deflate(xml));
		return relayState == null ? url : url + "&RelayState=" + encode(relayState);
	}

	/** A page whose form posts itself to the endpoint: HTTP-POST binding. */
	public static String postForm(String endpoint, String name, String xml, String relayState) {
		StringBuilder sb = new StringBuilder("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"")
				.append(escape(endpoint)).append("\"><input type=\"hidden\" name=\"").append(name).append("\" value=\"")
				.append(base64(xml)).append("\"/>");
		if (relayState != null) {
			sb.append("<input type=\"hidden\" name=\"RelayState\" value=\"").append(escape(relayState)).append("\"/>");
		}
		return sb.append("<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>").toString();
	}

	public static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static Document parse(String xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalArgumentException("Not a well-formed SAML message", e);
		}
	}

	public static String toXml(Node node) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first descendant element with this namespace and local name, or null. */
	public static Element first(Node parent, String ns, String name) {
		NodeList list = parent instanceof Document ? ((Document) parent).getElementsByTagNameNS(ns, name)
				: ((Element) parent).getElementsByTagNameNS(ns, name);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	/** The text of the first such descendant, or null. */
	public static String text(Node parent, String ns, String name) {
		Element e = first(parent, ns, name);
		return e == null ? null : e.getTextContent().trim();
	}

	/** An attribute value, null when absent. */
	public static String attr(Element e, String name) {
		return e != null && e.hasAttribute(name) ? e.getAttribute(name) : null;
	}
}
