package com.sap.security.saml2.sp.sso;

import static com.sap.security.saml2.lib.common.SAML2Codec.NS_ASSERTION;
import static com.sap.security.saml2.lib.common.SAML2Codec.NS_PROTOCOL;
import static com.sap.security.saml2.lib.common.SAML2Codec.attr;
import static com.sap.security.saml2.lib.common.SAML2Codec.escape;
import static com.sap.security.saml2.lib.common.SAML2Codec.first;
import static com.sap.security.saml2.lib.common.SAML2Codec.text;

import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.commons.Attribute;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.common.SAML2Codec;
import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the maker's SAML2 library, service-provider side: builds AuthnRequests (redirect and
 * ECP/PAOS), reads the IdP's Response and checks its status, Destination, InResponseTo (it must answer a
 * request this instance issued and not yet consumed), time window and audience; builds and reads the
 * single-logout messages. It is no signature library: nothing is signed or verified.
 */
public class SAML2Authentication {
	private static final SAML2Authentication INSTANCE = new SAML2Authentication();
	private static final long REQUEST_LIFETIME_MS = 10 * 60 * 1000L;

	/** Ids of the requests issued and not yet answered, with the time they were issued. */
	private final Map<String, Long> issued = new ConcurrentHashMap<>();

	public static SAML2Authentication getInstance() {
		return INSTANCE;
	}

	private String issue() {
		long now = System.currentTimeMillis();
		issued.values().removeIf(t -> t < now - REQUEST_LIFETIME_MS);
		String id = SAML2Codec.newId();
		issued.put(id, now);
		return id;
	}

	private void answered(String inResponseTo) {
		if (inResponseTo == null || issued.remove(inResponseTo) == null) {
			throw new SecurityException("The message answers no pending request: " + inResponseTo);
		}
	}

	/** An AuthnRequest for the SP session; the redirect asks for the POST binding, the envelope for PAOS. */
	public SAML2AuthnRequest createAuthnRequest(SAML2SPConfiguration cfg, String acsURL, String relayState) {
		String id = issue();
		String browser = authnRequest(cfg, id, acsURL, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
		String ecp = "<soap-env:Envelope xmlns:soap-env=\"" + SAML2Codec.NS_SOAP + "\"><soap-env:Header>"
				+ "<paos:Request xmlns:paos=\"" + SAML2Codec.NS_PAOS + "\" soap-env:mustUnderstand=\"1\""
				+ " soap-env:actor=\"http://schemas.xmlsoap.org/soap/actor/next\" responseConsumerURL=\"" + escape(acsURL)
				+ "\" service=\"" + SAML2Codec.NS_ECP + "\"/>"
				+ "<ecp:Request xmlns:ecp=\"" + SAML2Codec.NS_ECP + "\" soap-env:mustUnderstand=\"1\""
				+ " soap-env:actor=\"http://schemas.xmlsoap.org/soap/actor/next\" IsPassive=\"false\">"
				+ "<saml:Issuer xmlns:saml=\"" + NS_ASSERTION + "\">" + escape(cfg.getSPName()) + "</saml:Issuer>"
				+ "<ns4:IDPList xmlns:ns4=\"" + NS_PROTOCOL + "\"><ns4:IDPEntry ProviderID=\"" + escape(cfg.getIdPSSOURL())
				+ "\" Loc=\"" + escape(cfg.getIdPSSOURL()) + "\"/></ns4:IDPList></ecp:Request></soap-env:Header>"
				+ "<soap-env:Body>" + authnRequest(cfg, id, acsURL, "urn:oasis:names:tc:SAML:2.0:bindings:PAOS")
				+ "</soap-env:Body></soap-env:Envelope>";
		return new SAML2AuthnRequest(id, SAML2Codec.redirectUrl(cfg.getIdPSSOURL(), "SAMLRequest", browser, relayState), ecp);
	}

	private static String authnRequest(SAML2SPConfiguration cfg, String id, String acsURL, String binding) {
		return "<samlp:AuthnRequest xmlns:samlp=\"" + NS_PROTOCOL + "\" xmlns:saml=\"" + NS_ASSERTION + "\" ID=\"" + id
				+ "\" Version=\"2.0\" IssueInstant=\"" + SAML2Codec.now() + "\" Destination=\"" + escape(cfg.getIdPSSOURL())
				+ "\" AssertionConsumerServiceURL=\"" + escape(acsURL) + "\" ProtocolBinding=\"" + binding + "\">"
				+ "<saml:Issuer>" + escape(cfg.getSPName()) + "</saml:Issuer>"
				+ "<samlp:NameIDPolicy AllowCreate=\"true\"/></samlp:AuthnRequest>";
	}

	/** The principal of a successful Response to a pending AuthnRequest of this SP, sent to acsURL. */
	public SAML2Principal validateResponse(SAML2SPConfiguration cfg, String samlResponseXml, String expectedRequestId,
			String acsURL) {
		Element response = root(SAML2Codec.parse(samlResponseXml), "Response");
		if (acsURL == null || !acsURL.equals(response.getAttribute("Destination"))) {
			throw new SecurityException("Response is not destined for " + acsURL);
		}
		String inResponseTo = attr(response, "InResponseTo");
		if (expectedRequestId != null && !expectedRequestId.equals(inResponseTo)) {
			throw new SecurityException("Response answers another request: " + inResponseTo);
		}
		answered(inResponseTo);
		checkSuccess(response);
		Element assertion = first(response, NS_ASSERTION, "Assertion");
		if (assertion == null) {
			throw new SecurityException("Response holds no assertion");
		}
		Element conditions = first(assertion, NS_ASSERTION, "Conditions");
		Instant now = Instant.now();
		if (conditions != null && (attr(conditions, "NotBefore") != null
				&& now.plusSeconds(60).isBefore(Instant.parse(conditions.getAttribute("NotBefore")))
				|| attr(conditions, "NotOnOrAfter") != null
				&& !now.isBefore(Instant.parse(conditions.getAttribute("NotOnOrAfter"))))) {
			throw new SecurityException("Assertion is outside its validity period");
		}
		String audience = conditions == null ? null : text(conditions, NS_ASSERTION, "Audience");
		if (audience != null && !audience.equals(cfg.getSPName())) {
			throw new SecurityException("Assertion is meant for " + audience);
		}
		Set<Attribute> attributes = new HashSet<>();
		NodeList list = assertion.getElementsByTagNameNS(NS_ASSERTION, "Attribute");
		for (int i = 0; i < list.getLength(); i++) {
			Element a = (Element) list.item(i);
			attributes.add(new Attribute(a.getAttribute("Name"), texts(a, NS_ASSERTION, "AttributeValue")));
		}
		List<String> sessionIndexes = new ArrayList<>();
		NodeList statements = assertion.getElementsByTagNameNS(NS_ASSERTION, "AuthnStatement");
		for (int i = 0; i < statements.getLength(); i++) {
			String index = attr((Element) statements.item(i), "SessionIndex");
			if (index != null) {
				sessionIndexes.add(index);
			}
		}
		String nameId = text(assertion, NS_ASSERTION, "NameID");
		if (nameId == null) {
			throw new SecurityException("Assertion names no subject");
		}
		return new SAML2Principal(nameId, attributes, sessionIndexes);
	}

	public String createSLORequestUrl(SAML2SPConfiguration cfg, SAML2Principal principal, String relayState) {
		return SAML2Codec.redirectUrl(cfg.getIdPSLOURL(), "SAMLRequest", logoutRequest(cfg, principal), relayState);
	}

	public String createSLORequestHttpBody(SAML2SPConfiguration cfg, SAML2Principal principal, String relayState) {
		return SAML2Codec.postForm(cfg.getIdPSLOURL(), "SAMLRequest", logoutRequest(cfg, principal), relayState);
	}

	private String logoutRequest(SAML2SPConfiguration cfg, SAML2Principal principal) {
		StringBuilder sb = new StringBuilder("<samlp:LogoutRequest xmlns:samlp=\"" + NS_PROTOCOL + "\" xmlns:saml=\""
				+ NS_ASSERTION + "\" ID=\"" + issue() + "\" Version=\"2.0\" IssueInstant=\"" + SAML2Codec.now()
				+ "\" Destination=\"" + escape(cfg.getIdPSLOURL()) + "\"><saml:Issuer>" + escape(cfg.getSPName())
				+ "</saml:Issuer><saml:NameID>" + escape(principal.getNameId()) + "</saml:NameID>");
		for (String index : principal.getSessionIndexes()) {
			sb.append("<samlp:SessionIndex>").append(escape(index)).append("</samlp:SessionIndex>");
		}
		return sb.append("</samlp:LogoutRequest>").toString();
	}

	/** A logout message received by the HTTP-Redirect binding; its Destination must be this URL. */
	public SLOInfo validateSLOMessageUrl(SAML2SPConfiguration cfg, String url) {
		Map<String, String> query = SAML2Codec.query(url);
		String message = query.containsKey("SAMLRequest") ? query.get("SAMLRequest") : query.get("SAMLResponse");
		if (message == null) {
			throw new IllegalArgumentException("No SAML message in " + url);
		}
		Element root = SAML2Codec.parse(SAML2Codec.inflate(message)).getDocumentElement();
		String destination = attr(root, "Destination");
		if (destination != null && !destination.equals(url.substring(0, url.indexOf('?')))) {
			throw new SecurityException("Logout message is destined for " + destination);
		}
		return sloInfo(root, query.get("RelayState"));
	}

	/** A logout message received by the HTTP-POST binding. */
	public SLOInfo validateSLOMessageHttpBody(SAML2SPConfiguration cfg, Map<String, String> parameters) {
		String message = parameters.get("SAMLRequest") != null ? parameters.get("SAMLRequest") : parameters.get("SAMLResponse");
		if (message == null) {
			throw new IllegalArgumentException("No SAML message posted");
		}
		return sloInfo(SAML2Codec.parse(SAML2Codec.unbase64(message)).getDocumentElement(), parameters.get("RelayState"));
	}

	private SLOInfo sloInfo(Element root, String relayState) {
		if (NS_PROTOCOL.equals(root.getNamespaceURI()) && "LogoutRequest".equals(root.getLocalName())) {
			return new SLORequestInfo(root.getAttribute("ID"), text(root, NS_ASSERTION, "Issuer"),
					texts(root, NS_PROTOCOL, "SessionIndex"), relayState);
		}
		Element response = root(root.getOwnerDocument(), "LogoutResponse");
		answered(attr(response, "InResponseTo"));
		Element status = first(response, NS_PROTOCOL, "StatusCode");
		Element second = status == null ? null : first(status, NS_PROTOCOL, "StatusCode");
		return new SLOResponseInfo(attr(status, "Value"), attr(second, "Value"), text(response, NS_PROTOCOL, "StatusMessage"),
				relayState);
	}

	public String createSLOResponseHttpBody(SAML2SPConfiguration cfg, SLORequestInfo request) {
		return SAML2Codec.postForm(cfg.getIdPSLOURL(), "SAMLResponse",
				logoutResponse(cfg, request.getId(), SAML2Codec.SUCCESS, null, null), request.getRelayState());
	}

	public String createSLOErrorResponseHttpBody(SAML2SPConfiguration cfg, SAML2ErrorResponseDetails details, String relayState) {
		return SAML2Codec.postForm(cfg.getIdPSLOURL(), "SAMLResponse", logoutResponse(cfg, details.inResponseTo,
				details.statusCode, details.secondLevelStatusCode, details.statusMessage), relayState);
	}

	public String createSLOErrorResponseUrl(SAML2SPConfiguration cfg, SAML2ErrorResponseDetails details, String relayState) {
		return SAML2Codec.redirectUrl(cfg.getIdPSLOURL(), "SAMLResponse", logoutResponse(cfg, details.inResponseTo,
				details.statusCode, details.secondLevelStatusCode, details.statusMessage), relayState);
	}

	private static String logoutResponse(SAML2SPConfiguration cfg, String inResponseTo, String status, String second,
			String message) {
		return "<samlp:LogoutResponse xmlns:samlp=\"" + NS_PROTOCOL + "\" xmlns:saml=\"" + NS_ASSERTION + "\" ID=\""
				+ SAML2Codec.newId() + "\" Version=\"2.0\" IssueInstant=\"" + SAML2Codec.now() + "\" Destination=\""
				+ escape(cfg.getIdPSLOURL()) + "\" InResponseTo=\"" + escape(inResponseTo) + "\"><saml:Issuer>"
				+ escape(cfg.getSPName()) + "</saml:Issuer><samlp:Status><samlp:StatusCode Value=\"" + status + "\">"
				+ (second == null ? "" : "<samlp:StatusCode Value=\"" + second + "\"/>") + "</samlp:StatusCode>"
				+ (message == null ? "" : "<samlp:StatusMessage>" + escape(message) + "</samlp:StatusMessage>")
				+ "</samlp:Status></samlp:LogoutResponse>";
	}

	private static Element root(Document doc, String name) {
		Element root = doc.getDocumentElement();
		if (!NS_PROTOCOL.equals(root.getNamespaceURI()) || !name.equals(root.getLocalName())) {
			throw new IllegalArgumentException("Expected a SAML2 " + name + ", got " + root.getLocalName());
		}
		return root;
	}

	private static void checkSuccess(Element response) {
		Element status = first(response, NS_PROTOCOL, "StatusCode");
		if (status == null || !SAML2Codec.SUCCESS.equals(status.getAttribute("Value"))) {
			throw new SecurityException("IdP answered " + attr(status, "Value") + ": " + text(response, NS_PROTOCOL, "StatusMessage"));
		}
	}

	private static List<String> texts(Element parent, String ns, String name) {
		List<String> values = new ArrayList<>();
		NodeList list = parent.getElementsByTagNameNS(ns, name);
		for (int i = 0; i < list.getLength(); i++) {
			values.add(list.item(i).getTextContent().trim());
		}
		return values;
	}
}
