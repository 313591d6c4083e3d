/*
 * Gets the certificate stored as saml2_certificate and reports its subject and validity dates.
 * With -addr local it reads the certificate file at -dir. Otherwise it queries SystemInformation
 * for that entry, writes the Base64-decoded value to -dir and parses the same Base64 text. Both
 * paths end in extractMetadataFromCert, which puts a pipe-separated summary into ReturnContent.
 * The connection is created in the constructor, and no login is done.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.CommonString;
import com.sap.b1.sld.client.installer.annotation.Service;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.w3c.dom.NodeList;

@Service(name = "cert")
class ExtractCert extends BaseSLDService {

	private String fileDir = null;
	private FileOutputStream outStrm;
	private boolean fromWeb = true;

	public ExtractCert() {
		httpsConn = new HttpsConnection();
		initVar();
	}

	private boolean extractMetadataFromCert(X509Certificate x509Cert) throws Exception {
		try {
			String name = "";
			String issuer = "";
			// A null certificate also fails this instanceof check and raises the same message.
			if (!(x509Cert instanceof X509Certificate)) {
				throw new Exception("The certificate is not a X509 Format Certificate");
			}

			final String dn = x509Cert.getSubjectX500Principal().getName();
			final LdapName ldapDN = new LdapName(dn);

			// LdapName stores the rightmost RDN at index 0, so walking down from size()-1 keeps
			// the DN's written order. For example, CN=a,O=b,C=x gives name CN=a,O=b,C=x and issuer
			// a,b,x. Both strings come from the subject, and their trailing commas are cut below.
			for (int i = ldapDN.size() - 1; i >= 0; i--) {
				Rdn rdn = ldapDN.getRdn(i);
				name += rdn.getType() + "=" + rdn.getValue() + ",";
				issuer += rdn.getValue() + ",";
			}

			name = name.substring(0, name.length() - 1);
			issuer = issuer.substring(0, issuer.length() - 1);

			Date start = x509Cert.getNotBefore();
			Date end = x509Cert.getNotAfter();

			// Dates use dd/MM/yyyy in the default time zone, giving
			// Name=...|Issuer=...|NotBefore=...|NotAfter=....
			final String strStart = new SimpleDateFormat("dd/MM/yyyy").format(start);
			final String strEnd = new SimpleDateFormat("dd/MM/yyyy").format(end);
			returnMap.put("ReturnContent", "Name=" + name + "|" + "Issuer=" + issuer + "|" + "NotBefore=" + strStart
					+ "|" + "NotAfter=" + strEnd);

			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	private boolean extractMetadata(String strCert) throws Exception {
		try {
			// The MIME decoder ignores line breaks and other characters outside the Base64
			// alphabet, so certificate text wrapped over several lines still decodes.
			final Base64.Decoder base64decoder = Base64.getMimeDecoder();
			ByteArrayInputStream inStrm = null;
			X509Certificate x509Cert = null;
			byte[] byteCert = base64decoder.decode(strCert);

			inStrm = new ByteArrayInputStream(byteCert);
			final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			x509Cert = (X509Certificate) certFactory.generateCertificate(inStrm);

			return extractMetadataFromCert(x509Cert);
		} catch (Exception e) {
			throw e;
		}
	}

	private boolean writeCert(String strCert) throws Exception {
		try {
			final Base64.Decoder base64decoder = Base64.getMimeDecoder();

			byte[] binCert = base64decoder.decode(strCert);

			// The decoded bytes overwrite any existing file at fileDir.
			this.outStrm = new FileOutputStream(this.fileDir);

			outStrm.write(binCert);

			this.outStrm.close();

			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	private boolean readCert() throws Exception {
		try {
			X509Certificate x509Cert = null;

			final FileInputStream inStrm = new FileInputStream(this.fileDir);

			try {
				final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				x509Cert = (X509Certificate) certFactory.generateCertificate(inStrm);
			} finally {
				inStrm.close();
			}

			return extractMetadataFromCert(x509Cert);
		} catch (Exception e) {
			throw e;
		}
	}

	private boolean extractCert() throws Exception {
		try {
			// The GET sends data as its body, which parseParams set to an empty string. Only the
			// first d:Value element of the response is used.
			this.httpsConn.openConnection("GET", sldAddr);
			this.httpsConn.send(data.getBytes());
			this.input = this.httpsConn.getResponse();
			this.getDocument();

			final NodeList nodeList = this.document.getElementsByTagName("d:Value");

			if (nodeList == null || nodeList.getLength() == 0) {
				throw new Exception(CommonString.noCertificate);
			}

			result = nodeList.item(0).getTextContent();

			if (result.equals("") || result == null) {
				throw new Exception("The certificate has no value");
			}

			// The same Base64 text is parsed after saving, so the written file and the reported
			// metadata come from one value.
			if (!writeCert(result)) {
				return false;
			}

			return extractMetadata(result);
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public void parseParams(String[] args) throws Exception {
		this.data = "";
		try {
			// Arguments must come in flag/value pairs, so an odd count fails before parsing. Only
			// -addr and -dir are accepted, and both are required.
			if (args.length % 2 != 0) {
				throw new Exception("Incompleted values, please make sure that each parameter has a value");
			}

			for (int i = 0; i < args.length; ++i) {
				if (args[i].equalsIgnoreCase("-addr")) {
					++i;
					this.sldAddr = args[i];
				} else if (args[i].equalsIgnoreCase("-dir")) {
					++i;
					this.fileDir = args[i];
				} else {
					throw new Exception("Invalid parameter " + args[i]);
				}
			}

			if (this.sldAddr == null || this.fileDir == null) {
				throw new Exception("Please make sure that all required parameters are completed");
			}

			if (this.sldAddr.equalsIgnoreCase("local")) {
				this.fromWeb = false;
			} else {
				this.sldAddr = "https://" + this.sldAddr
						+ "/sld/sld.svc/SystemInformation?$filter=Name%20eq%20'saml2_certificate'";
			}
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public boolean processService() throws Exception {
		try {
			if (this.fromWeb) {
				return extractCert();
			}

			return readCert();
		} catch (Exception e) {
			throw e;
		}
	}
}
