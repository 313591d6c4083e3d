/*
 * Stores the B1SiteUser password in an SLD config file. parseParams reads -passwd and -dir from
 * paramData. savePassword replaces the first User element under the root, appends one when none
 * exists, or builds a new SLDConfig root for a missing file, and then writes through
 * writeEncryptedXMLFile.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.client.installer.utils.XMLFileUtils;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Service(name = "savepwd")
class SavePassword extends BaseSLDService {

	private String passwd = null;

	private String configFileDir = null;

	private boolean savePassword() throws Exception {
		Document doc = XMLFileUtils.getDOM(configFileDir);

		File file = new File(configFileDir);

		Element siteUserPwd = doc.createElement("User");
		siteUserPwd.setAttribute("Username", "B1SiteUser");
		siteUserPwd.setAttribute("PlainPassword", passwd);

		if (file.exists()) {
			boolean exist = false;
			// The document's first child is used as the root element. Only its direct children are
			// searched for User.
			Node rootNode = doc.getFirstChild();
			NodeList children = rootNode.getChildNodes();

			for (int i = 0; i < children.getLength(); i++) {
				if (children.item(i).getNodeName() == "User") {
					Node existingUser = children.item(i);
					rootNode.replaceChild(siteUserPwd, existingUser);
					exist = true;
					break;
				}
			}

			if (!exist) {
				rootNode.appendChild(siteUserPwd);
			}

		} else {
			Element rootElem = doc.createElement("SLDConfig");

			rootElem.appendChild(siteUserPwd);
			doc.appendChild(rootElem);
		}

		XMLFileUtils.writeEncryptedXMLFile(doc, configFileDir);

		return true;
	}

    @Override
    public void parseParams(String[] params) throws Exception
    {
    	// The array length is checked for pairs, but the values themselves come from the parsed
    	// paramData map.
    	if ((params.length % 2) != 0)
        {
            throw new Exception("Incompleted values, please make sure that each parameter has a value");
        }

		passwd = paramData.get("-passwd");
		configFileDir = paramData.get("-dir");

		if (passwd == null || configFileDir == null) {
			throw new Exception("Please make sure that all required parameters are completed");
		}
    }

    @Override
	public boolean processService() throws Exception {
		return savePassword();
    }
}
