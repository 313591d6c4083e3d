/*
 * Obtains a service-user login token from the SLD and stores it in a local XML config file.
 * processService calls retrieveB1Service, which posts to the CreateServiceUserAndLoginToken
 * endpoint with whichever admin and service credentials are set, reads the JSON reply with Gson
 * and passes the token to saveToken. saveToken edits the document under the first node named SAP
 * Manage: it marks the SAP Business One child as on demand, puts the encrypted token in a
 * ServicePassword leaf under Licence Server, then writes the file back. configFileDir, the
 * credentials and the SLD URL come from the parent class.
 */
package com.sap.b1.sld.client.installer.service;

import com.google.gson.Gson;
import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.client.installer.utils.XMLFileUtils;
import com.sap.b1.sld.client.model.json.CreateServiceUserAndLoginTokenResponse;
import com.sap.b1.sld.client.stateless.SLDPostService;
import com.sap.businessone.sld.cipher.util.CipherUtils;

import java.io.File;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Service(name="retrieveb1serviceuserod")
public class RetrieveB1ServiceOD extends RetrieveB1Service {

	/**
	 * Returns true after writing the file and throws when configFileDir does not exist, so it
	 * never returns false. The file must hold a node named SAP Manage, and every node and leaf it
	 * scans must carry a name attribute, because these are dereferenced without checks.
	 */
	private boolean saveToken(String token) throws Exception {
		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities from the config file
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = null;
		File file = new File(configFileDir);
		
		if (file.exists()) {
			Node sapManagerNode = null;
			Node licenceServerNode = null;

			doc = docBuilder.parse(configFileDir);
			doc.getDocumentElement().normalize();

			// The leaf is built before any lookup so that the same element can either replace an
			// existing ServicePassword leaf or be appended. The token is stored only in encrypted
			// form.
			Element tokenLeaf = doc.createElement("leaf");
			tokenLeaf.setAttribute("name", "ServicePassword");
			Element tokenValue = doc.createElement("value");
			tokenValue.appendChild(doc.createTextNode(CipherUtils.encrypt(token)));

			tokenLeaf.appendChild(tokenValue);
			tokenLeaf.setAttribute("type", "String");
			tokenLeaf.setAttribute("kind", "single");

			// getElementsByTagName walks the whole document in order, so the first node named SAP
			// Manage at any depth is chosen.
			NodeList nodes = doc.getElementsByTagName("node");
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i).getAttributes().getNamedItem("name").getNodeValue().equals("SAP Manage")) {
					sapManagerNode = nodes.item(i);
					break;
				}
			}
			
			Node sboNode = null;
			
			// Only direct children are scanned. If several share a name, the last one wins because
			// the loop does not break.
			NodeList children = sapManagerNode.getChildNodes();
			for(int i=0; i<children.getLength(); i++) {
				if(children.item(i).getNodeName() == "node") {
					
					Node childNode = children.item(i);
					
					if(childNode.getAttributes().getNamedItem("name").getNodeValue().equals("Licence Server")) {
						licenceServerNode = childNode;
					}
					
					if(childNode.getAttributes().getNamedItem("name").getNodeValue().equals("SAP Business One")) {
						sboNode = childNode;
					}
				}	
			}
			
			
			// With no SAP Business One child the IsOnDemand flag is not written at all.
			if(null != sboNode) {
				
				Element odLeaf = doc.createElement("leaf");
				odLeaf.setAttribute("name", "IsOnDemand");
				Element odValue = doc.createElement("value");
				odValue.appendChild(doc.createTextNode("true"));
				odLeaf.appendChild(odValue);
				odLeaf.setAttribute("type", "String");
				odLeaf.setAttribute("kind", "single");
				
				boolean hasODleaf = false;
				
				NodeList sboChildren = sboNode.getChildNodes();
				for(int i=0; i<sboChildren.getLength(); i++) {	
					if(sboChildren.item(i).getNodeName() == "leaf") {
						Node leafNode = sboChildren.item(i);
						if(leafNode.getAttributes().getNamedItem("name").getNodeValue().equals("IsOnDemand")) {
							// An existing IsOnDemand leaf is swapped in place and keeps its
							// position among its siblings; otherwise the new leaf is appended
							// after the scan.
							sboNode.replaceChild(odLeaf, leafNode);
							hasODleaf = true;
						}
					}
				}
				
				if(hasODleaf == false) {
					sboNode.appendChild(odLeaf);
				}
				
			}

			if (null != licenceServerNode) {
				boolean hasPasswordLeaf = false;

				NodeList licenseserverChildren = licenceServerNode.getChildNodes();
				for (int i = 0; i < licenseserverChildren.getLength(); i++) {
					if (licenseserverChildren.item(i).getNodeName() == "leaf") {
						Node leafNode = licenseserverChildren.item(i);
						if (leafNode.getAttributes().getNamedItem("name").getNodeValue().equals("ServicePassword")) {
							licenceServerNode.replaceChild(tokenLeaf, leafNode);
							hasPasswordLeaf = true;
						}
					}
				}

				if (hasPasswordLeaf == false) {
					licenceServerNode.appendChild(tokenLeaf);
				}
			} else {
				// When Licence Server is missing, a new node holding only the token leaf is added
				// as the last child of SAP Manage.
				licenceServerNode = doc.createElement("node");
				((Element) licenceServerNode).setAttribute("name", "Licence Server");
				licenceServerNode.appendChild(tokenLeaf);
				sapManagerNode.appendChild(licenceServerNode);
			}
			
			XMLFileUtils.writeXMLFile(doc, configFileDir);
			return true;
		} else {
			throw new Exception(configFileDir + "does not exist");
		}
		
	}
	
	@Override
	public boolean retrieveB1Service() throws Exception {
		// The endpoint path is appended directly to getSLDServiceURL(), so that URL must already
		// end with the separator it needs.
		SLDPostService postService = new SLDPostService(getSLDServiceURL()+"ServiceUserBindings/CreateServiceUserAndLoginToken");

		if (adminUserName != null && adminUserPass !=null) {
			postService.setAdminUserCredential(adminUserName, adminUserPass);
		}
		// The service user is sent only together with a non-null token. The admin pair is sent
		// only when both the name and the password are set.
		if (serviceToken != null) {
			postService.setServiceUserCredential(serviceUser, serviceToken);
		}

		CloseableHttpResponse result = postService.execute();
		CreateServiceUserAndLoginTokenResponse resObj;
		try {
			resObj = new Gson().fromJson(new InputStreamReader(result.getEntity().getContent()), CreateServiceUserAndLoginTokenResponse.class);
		} finally {
			// The response is closed even when parsing fails, after Gson has read the body.
			result.close();
		}
		String token = resObj.getD().getCreateServiceUserAndLoginToken();
		saveToken(token);
		return true;
	}
	
	@Override
	public boolean processService() throws Exception {
		retrieveB1Service();
		return true;
	} 
}
