/*
 * Fetches service-user credentials from the remote server and stores the first user name and
 * password, encrypted, in a local XML configuration file. parseParams passes the arguments to its
 * Login, records the address and the file path given by -dir, and builds the ServiceUserBindings
 * URL. processService logs in and calls retrieveB1Service. That method reads every d:Username and
 * d:Token, decrypts each token using the session cookie, checks that the counts match, and calls
 * saveB1ServiceUser. saveB1ServiceUser edits the file through DOM and writes it back with
 * XMLFileUtils.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.crypto.DKeyBaseService;
import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.client.installer.utils.XMLFileUtils;
import com.sap.businessone.sld.cipher.util.CipherUtils;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Service(name = "retrieveb1serviceuser")
public class RetrieveB1Service extends BaseSLDService{

	protected Login loginService = null;
	
	/**
	 * Holds a path to an XML file, not a directory; it is required, and the file must exist when
	 * saving.
	 */
	protected String configFileDir = null;
	
	/**
	 * Filled by retrieveB1Service in reply order, so index 0 of each vector belongs to the same
	 * user; both are null until then.
	 */
	private Vector<String> tokens = null;
	private Vector<String> userNames = null;
	
	public RetrieveB1Service(){
		super();
		initVar();
		loginService = new Login();
	}

	
	
	/**
	 * Requires userNames and tokens to be filled, and writes only element 0 of each. Throws when
	 * no file exists at configFileDir.
	 */
	private boolean saveB1ServiceUser() throws Exception{
		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// External general and parameter entities are turned off and entity references are left
		// unexpanded, so parsing reads only the file's own content.
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = null;
		
		
		File file = new File(configFileDir);
		if(file.exists()){
			Node sapManagerNode = null;
			Node licenceServerNode = null;
			doc = docBuilder.parse(configFileDir);
			doc.getDocumentElement().normalize();
			// Both leaves hold CipherUtils-encrypted values with type String and kind single, and
			// they are built before the target node is located.
			Element serviceNameLeaf = doc.createElement("leaf");
			serviceNameLeaf.setAttribute("name", "ServiceUserName"); 
			Element serviceNameValue = doc.createElement("value");
			serviceNameValue.appendChild(doc.createTextNode(CipherUtils.encrypt(userNames.get(0))));
			serviceNameLeaf.appendChild(serviceNameValue);
			Element passwordLeaf = doc.createElement("leaf");
			passwordLeaf.setAttribute("name", "ServicePassword");
			Element passwordValue = doc.createElement("value");
			passwordValue.appendChild(doc.createTextNode(CipherUtils.encrypt(tokens.get(0))));
			passwordLeaf.appendChild(passwordValue);
			serviceNameLeaf.setAttribute("type", "String");
			serviceNameLeaf.setAttribute("kind", "single");
			passwordLeaf.setAttribute("type", "String");
			passwordLeaf.setAttribute("kind", "single");
			// Scans all node elements in document order and stops at the first whose name
			// attribute matches. That node must exist, because later steps use it directly.
			NodeList nodes = doc.getElementsByTagName("node");
			for(int i=0;i<nodes.getLength();i++){
				if(nodes.item(i).getAttributes().getNamedItem("name").getNodeValue().equals("SAP Manage")){
					sapManagerNode = nodes.item(i);
					break;
				}
			}
			// Only direct children of that node are searched for the Licence Server node.
			NodeList children = sapManagerNode.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				if(children.item(i).getNodeName()=="node")
				{
					Node childNode = children.item(i);
					if(childNode.getAttributes().getNamedItem("name").getNodeValue().equals("Licence Server"))
					{
						licenceServerNode = childNode;
						break;
					}
				}
			}
			boolean hasServiceLeaf = false;
			boolean hasPasswordLeaf = false;
			if(licenceServerNode != null ){
				// replace existing leaves, append the missing ones
				NodeList licenseserverChildren= licenceServerNode.getChildNodes();
				for (int i = 0; i < licenseserverChildren.getLength(); i++) {
					if (licenseserverChildren.item(i).getNodeName()=="leaf") {
						Node childNode = licenseserverChildren.item(i);
						// ServiceUserName matches regardless of case, while ServicePassword must
						// match exactly. A matched leaf is swapped in place and keeps its
						// position.
						if (childNode.getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase("ServiceUserName")) {
							licenceServerNode.replaceChild(serviceNameLeaf, childNode);
							hasServiceLeaf = true;
						}
						else if (childNode.getAttributes().getNamedItem("name").getNodeValue().equals("ServicePassword")) {
							licenceServerNode.replaceChild(passwordLeaf, childNode);
							hasPasswordLeaf = true;
						}
						
					}
				}
				if(!hasServiceLeaf)
					licenceServerNode.appendChild(serviceNameLeaf);
				if(!hasPasswordLeaf)
					licenceServerNode.appendChild(passwordLeaf);
			}
			else
			{
				// Without a Licence Server child, a new one holding both leaves is created and
				// appended as the last child of the manager node.
				licenceServerNode = doc.createElement("node");
				((Element)licenceServerNode).setAttribute("name","Licence Server");
				licenceServerNode.appendChild(passwordLeaf);
				licenceServerNode.appendChild(serviceNameLeaf);
				
				sapManagerNode.appendChild(licenceServerNode);
			}
			
			// The whole document is written back to the same path, overwriting the file.
			XMLFileUtils.writeXMLFile(doc, configFileDir);
			return true;
		}
		else{
			throw new Exception(configFileDir + "does not exist");
		}

		
	}
	
	public boolean retrieveB1Service() throws Exception{
		
		try{

			// Uses the connection prepared by the login step; parseParams leaves data empty, so
			// the body sent is empty.
			httpsConn = loginService.getHttpsConnection();
			httpsConn.openConnection("GET",sldAddr);
			httpsConn.send(data.getBytes());
			input = httpsConn.getResponse();
			this.getDocument();
			if(document == null){
				throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
			}
			NodeList userList = document.getElementsByTagName("d:Username");
	
			if(userList == null || userList.getLength() == 0)
			{
				throw new Exception("Retrieve B1 service user failed, no user can be extracted or connection error, please confirm that the address is correct");
			}
			else
			{
				userNames = new Vector<String>();
				for(int i=0;i<userList.getLength();i++){
					String userName = userList.item(i).getTextContent();
					// An empty user name aborts the whole retrieval instead of skipping that user.
					if(userName.equals("")||userName==null){
						throw new Exception("One or more B1 service user has no username");
					}
					userNames.add(userName);

				}
			}
			NodeList tokenList = document.getElementsByTagName("d:Token");
			if(tokenList == null)
			{
				throw new Exception("Retrieve B1 service user failed, no token can be extracted or connection error, please confirm that the address is correct");
			}
			
			String sessionId = null;
			try{
				// The JSESSIONID cookie from this reply is the decryption input for every token.
				// Without it, tokens stays null and the count check below throws.
				sessionId = httpsConn.getCookie("JSESSIONID");
				if(sessionId!=null && sessionId.length()>0){
					tokens = new Vector<String>();
					for(int i=0;i<tokenList.getLength();i++){
						String token = tokenList.item(i).getTextContent();
						if(token.equals("")||token==null){
							throw new Exception("One or more B1 service user has no token");
						}
						tokens.add(DKeyBaseService.getDecryptedPassword(token, sessionId, null));
					}							
				}			
			}
			catch(Exception e){
				throw e;
			}
			
			// Requires one token per user, for example three d:Username and three d:Token
			// elements, so that pairing by index when saving holds.
			if(tokens == null || userList.getLength() != tokenList.getLength()||userNames.size()!= tokens.size()){
				throw new Exception("At least one service has no token, please check it");
			}

			return  saveB1ServiceUser();			
		}
		catch(Exception e){
			throw e;
		}
		
	}

	@Override
	public void parseParams(String [] params) throws Exception {
		
		try {
			loginService.parseParams(params);
		}
		catch(Exception e){
			throw e;
		}

		data = "";

		for(int i=0;i<params.length;i++){
			if(params[i].equalsIgnoreCase("-addr")){
				sldAddr = params[++i];				
			}
			else if(params[i].equalsIgnoreCase("-dir")){
				configFileDir = params[++i];				
			}
			else if(params[i].equalsIgnoreCase("-siteusername")){
				++i;
			}
			else if(params[i].equalsIgnoreCase("-siteuserpwd")){
				++i;
			}

			else{
				throw new Exception("Invalid parameter "+params[i]);
			}
		}
		
		// Only -dir is checked, even though sldAddr is used immediately after.
		if(configFileDir==null ){
			throw new Exception("Please make sure that all required parameters are completed");
		}
		
		if(sldAddr.indexOf("http")==-1){
			sldAddr = "https://"+sldAddr;
		}
		// This service targets the sld.svc endpoint rather than sld0100.svc.
		sldAddr += "/sld/sld.svc/ServiceUserBindings";	
		
	}

	@Override
	public boolean processService() throws Exception {
		
		try {
			loginService.processService();
		}
		catch(Exception e){
			throw e;
		}

		return this.retrieveB1Service();
	}


}
