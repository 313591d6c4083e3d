/*
 * Writes domain settings and a domain user into an SLD config file. parseParams requires five flag
 * and value pairs. saveDomainUser loads the document, builds a Domain element holding the name and
 * controller and a DomainUser element holding the user name and password, places them under the
 * root, and writes the file back through writeEncryptedXMLFile. A missing file yields a new
 * SLDConfig root holding both elements.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.client.installer.utils.XMLFileUtils;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Service(name = "savedmnuser")
class SaveDomainUser extends BaseSLDService {

	private String domainUserName = null;
	private String domainUserPwd = null;

	private String domainName = null;
	private String domainController = null;

	private String configFileDir = null;

	/**
	 * The document comes from XMLFileUtils.getDOM even when the file is absent. The exists check
	 * only decides whether to edit the current root or to add a new one.
	 */
	private boolean saveDomainUser() throws Exception {
		try {
			Document doc = XMLFileUtils.getDOM(configFileDir);

			File file = new File(configFileDir);

			Element domain = doc.createElement("Domain");
			domain.setAttribute("DomainName", domainName);
			domain.setAttribute("DomainController", domainController);

			Element domainUser = doc.createElement("DomainUser");
			domainUser.setAttribute("PlainPassword", domainUserPwd);
			domainUser.setAttribute("Username", domainUserName);

			if (file.exists()) {
				// The first child of the document is taken as the root, so the config root element
				// must come first.
				Node rootNode = doc.getFirstChild();
				rootNode.appendChild(domain);
				rootNode.appendChild(domainUser);

				boolean domainExist = false;
				boolean domainUserExist = false;

				// The new elements are appended before this scan, so the scan also meets them.
				// Each Domain or DomainUser child it meets is replaced by the new element, and the
				// loop stops once both kinds have been seen.
				NodeList children = rootNode.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					if (children.item(i).getNodeName() == "Domain") {
						Node existingDomain = children.item(i);
						rootNode.replaceChild(domain, existingDomain);
						domainExist = true;
					}

					if (children.item(i).getNodeName() == "DomainUser") {
						Node existingDomainUser = children.item(i);
						rootNode.replaceChild(domainUser, existingDomainUser);
						domainUserExist = true;
					}

					if (domainExist && domainUserExist) {
						break;
					}
				}

				// These appends run only when the scan met no element of that kind.
				if (!domainExist) {
					rootNode.appendChild(domain);
				}

				if (!domainUserExist) {
					rootNode.appendChild(domainUser);
				}
			} else {
				Element rootElem = doc.createElement("SLDConfig");

				rootElem.appendChild(domain);
				rootElem.appendChild(domainUser);

				doc.appendChild(rootElem);
			}

			XMLFileUtils.writeEncryptedXMLFile(doc, configFileDir);

			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public void parseParams(String[] params) throws Exception {
		// An odd count means a flag lacks its value. Each of the five flags is required, and any
		// other flag is rejected.
		if ((params.length % 2) != 0) {
			throw new Exception("Incompleted values, please make sure that each parameter has a value");
		}

		for (int i = 0; i < params.length; i++) {
			if (params[i].equalsIgnoreCase("-dmnname")) {
				i++;
				domainName = params[i];
			} else if (params[i].equalsIgnoreCase("-dmncontroller")) {
				i++;
				domainController = params[i];
			} else if (params[i].equalsIgnoreCase("-dmnusername")) {
				i++;
				domainUserName = params[i];
			} else if (params[i].equalsIgnoreCase("-dmnuserpwd")) {
				i++;
				domainUserPwd = params[i];
			} else if (params[i].equalsIgnoreCase("-dir")) {
				i++;
				configFileDir = params[i];
			} else {
				throw new Exception("Invalid parameter " + params[i]);
			}
		}

		if (domainName == null || domainController == null || domainUserName == null || domainUserPwd == null || configFileDir == null) {
			throw new Exception("Please make sure that all required parameters are completed");
		}
	}

	@Override
	public boolean processService() throws Exception {
		return saveDomainUser();
	}
}
