/*
 * Creates a random token for the fixed user "service" and writes the pair into two XML files. In
 * the init file the pair goes into a ServiceUser element under the root. In the config file it
 * goes into a "Licence Server" node, with CipherUtils-encrypted values, under the "SAP Manage"
 * node. parseParams must supply both file paths. processService then generates the token and calls
 * writeFiles, which updates the init file before the config file, so a failure on the config file
 * leaves the init file already rewritten.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.CommonString;
import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.client.installer.utils.XMLFileUtils;
import com.sap.businessone.sld.cipher.util.CipherUtils;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Service(name = "initb1serviceuser")
public class InitB1ServiceUser extends BaseSLDService{
    private String configFileDir = null;
    private String initFileDir = null;
    /**
     * The fixed account name written to both files.
     */
    private String serviceUserName = "service";
    /**
     * Set by processService and read by both save methods, so those methods must run after the
     * token is generated.
     */
    private String token = null;
    
    @Override
    public boolean processService() throws Exception {
        token = generateToken(null);
        if (token == null) {
            returnMap.put("ErrorMessage", "Generate token failed");
            return false;
        } 
        return writeFiles();
    }

    private boolean writeFiles() throws Exception {
        // Any exception is rethrown unchanged, so the caller sees the original failure.
        try{
            saveB1ServiceUserToInitFile(initFileDir);
            saveB1ServiceUserToConfigFile(configFileDir);
            return true;
        }catch(Exception e){
            throw e;
        }
    }
    
    /**
     * Throws if configFileDir does not exist. Otherwise it builds a new Licence Server node and
     * either swaps it for an existing child of that name under "SAP Manage" or appends it, then
     * writes the document back to the same path.
     */
    private boolean saveB1ServiceUserToConfigFile(String fileDir) throws Exception{
        
        boolean exist = false;
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = null; 
    
        File file = new File(configFileDir);
        if(file.exists()){
            Node sapManagerNode = null;
            Element licenceServerNode = null;
            doc = docBuilder.parse(configFileDir); 
            doc.getDocumentElement().normalize();
            // The replacement node is built whole before the document is searched, so an existing
            // Licence Server node is replaced entirely rather than merged, and any other leaves it
            // held are dropped.
            licenceServerNode = doc.createElement("node");
            licenceServerNode.setAttribute("name","Licence Server");
            
            Element serviceNameLeaf = doc.createElement("leaf");
            serviceNameLeaf.setAttribute("name","ServiceUserName");
            Element serviceNameValue = doc.createElement("value");
            serviceNameValue.appendChild(doc.createTextNode(CipherUtils.encrypt(serviceUserName)));
            serviceNameLeaf.appendChild(serviceNameValue);
            licenceServerNode.appendChild(serviceNameLeaf);
            
            Element passwordLeaf = doc.createElement("leaf");
            passwordLeaf.setAttribute("name","ServicePassword");
            Element passwordValue = doc.createElement("value");
            passwordValue.appendChild(doc.createTextNode(CipherUtils.encrypt(token)));
            passwordLeaf.appendChild(passwordValue);
            licenceServerNode.appendChild(passwordLeaf);
            
            serviceNameLeaf.setAttribute("type","String");
            serviceNameLeaf.setAttribute("kind","single");
            passwordLeaf.setAttribute("type","String");
            passwordLeaf.setAttribute("kind","single");
            
            // getElementsByTagName walks the whole document in order, so the first "node" element
            // named "SAP Manage" at any depth is chosen. Every "node" element visited needs a name
            // attribute, and the file is expected to contain a "SAP Manage" node.
            NodeList nodes = doc.getElementsByTagName("node");    
            for(int i = 0;i < nodes.getLength();i++){
                if(nodes.item(i).getAttributes().getNamedItem("name").getNodeValue().equals("SAP Manage")){
                    sapManagerNode = nodes.item(i);
                    break;
                }
            }
            
            NodeList children = sapManagerNode.getChildNodes();
            for(int i = 0; i < children.getLength(); i++){
                // Only direct element children named "node" are checked, and only the first one
                // named Licence Server is replaced.
                if("node".equals(children.item(i).getNodeName())){
                        Node licenceNode = children.item(i);
                        if(licenceNode.getAttributes().getNamedItem("name").getNodeValue().equals("Licence Server")){
                            sapManagerNode.replaceChild(licenceServerNode, licenceNode);
                            exist = true;
                            break;
                        }
                    }
            }
            
            if(!exist){
                sapManagerNode.appendChild(licenceServerNode);
            }
            
            XMLFileUtils.writeXMLFile(doc, configFileDir);
            return true;
        }else {
            throw new Exception(configFileDir +"does not exist");
          }
        }
    
    /**
     * Builds a ServiceUser element that holds the user name and the plain token. If the file
     * exists, the element replaces the root's first ServiceUser child or is appended to the root.
     * If not, a new SLDConfig root is created around it. The result is saved with
     * writeEncryptedXMLFile.
     */
    private boolean saveB1ServiceUserToInitFile(String fileDir) throws Exception{
        Document doc = XMLFileUtils.getDOM(fileDir);
        File file = new File(fileDir);
        Element service = doc.createElement("ServiceUser");
        service.setAttribute("Username", serviceUserName);
        service.setAttribute("Token", token);
        
        if(file.exists()){
            // The document's first child is taken as the root, which holds only when nothing such
            // as a comment comes before the root element.
            Node rootNode = doc.getFirstChild();
            boolean exist = false;
            NodeList children = rootNode.getChildNodes();
            for(int i = 0; i < children.getLength(); i++){
                if("ServiceUser".equals(children.item(i).getNodeName())){
                        Node node = children.item(i);
                        rootNode.replaceChild(service, node);
                        exist = true;
                        break;
                }
            }
            if(!exist){
                rootNode.appendChild(service);
            }
        }else{
            Element rootElem = doc.createElement("SLDConfig");
            rootElem.appendChild(service);
            doc.appendChild(rootElem);
        }
        
        XMLFileUtils.writeEncryptedXMLFile(doc, fileDir);
        return true;
    }
    
    /**
     * Fills length random bytes from the algorithm named in CommonString.algoForGenToken, with a
     * default length of CommonString.lengthForGenToken. It then hex-encodes them in lowercase, so
     * the token has twice as many characters as there are bytes.
     */
    private static String generateToken(Integer length) throws NoSuchAlgorithmException {
        if(length == null){
            length = CommonString.lengthForGenToken;
        }
        byte[] key = new byte[length];
        SecureRandom sr = null;
        try{
            sr = SecureRandom.getInstance(CommonString.algoForGenToken);
            sr.nextBytes(key);
        }catch(NoSuchAlgorithmException e){
            throw e;
        }
        
        StringBuilder hexBuilder = new StringBuilder();
        for(int i = 0; i < key.length; i++){
            // Java bytes are signed, so adding 256 maps -1 to 255, which encodes as "ff". A byte
            // of 10 gives 10/16 = 0 and 10%16 = 10, so it encodes as "0a".
            int unsigned = key[i];
            if(unsigned < 0){
                unsigned = unsigned + 256;
            } 
            hexBuilder.append(Integer.toHexString(unsigned/16));
            hexBuilder.append(Integer.toHexString(unsigned%16));
        }
        
        return hexBuilder.toString();
    }

    @Override
    public void parseParams(String[] params) throws Exception {
        // An odd count is rejected up front so every flag has a value and params[i] stays in range
        // after i++. Flags are compared ignoring case, a repeated flag keeps its last value, and
        // any other token in a flag position is rejected.
        if (params.length % 2 != 0)
        {
            throw new Exception("Incompleted values, please make sure that each parameter has a value");
        }
        for(int i=0;i<params.length;i++){
        	if(params[i].equalsIgnoreCase("-initDir")){
        		i++;
        		initFileDir = params[i];
        	}else if(params[i].equalsIgnoreCase("-configDir")){
        		i++;
        		configFileDir = params[i];
        	}else{
        		throw new Exception("Invalid parameter " + params[i]);
        	}
        }
		
		if(initFileDir == null || configFileDir == null){
			throw new Exception("Please make sure that all required parameters are completed");
		}
		
    }

}
