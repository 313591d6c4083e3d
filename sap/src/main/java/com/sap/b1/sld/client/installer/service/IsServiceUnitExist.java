/*
 * Reports whether an SLD service unit uses a given database instance by querying ServiceUnits
 * filtered on CommonDatabase/DatabaseInstance/Name. parseParams takes the required "-dburl" value
 * from paramData. processService then looks up the first matching unit ID. No match and a failed
 * connection both surface as exceptions, never as a false return.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.client.stateless.SLDGetService;
import com.sap.b1.sld.common.utils.StreamUtils;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.w3c.dom.NodeList;

@Service(name = "isSUExist")
public class IsServiceUnitExist extends BaseSLDService{
    private String dbURL;
    
    @Override
    public void parseParams(String[] params) throws Exception {
    	String param = paramData.get("-dburl");
    	if (param == null || param.trim().isEmpty())
    	{
    		throw new Exception("Invalid parameter \"dburl\"");
    	}
    	
    	dbURL = param;
    }

    @Override
    public boolean processService() throws Exception {
        String sunitID = getServiceUnitID(dbURL);
        // getServiceUnitID either returns a non-null ID or throws, so this is never false.
        return sunitID != null;
            
    }
    
    private String getServiceUnitID(String dbURL) throws Exception
    {
        // dbURL is compared whole against the instance Name, for example "host:30015".
        String targetURL = getSLDServiceURL() + "ServiceUnits?$filter=CommonDatabase/DatabaseInstance/Name%20eq%20%27" + dbURL + "%27";
        SLDGetService getService = new SLDGetService(targetURL);
        getService.setAcceptAsHtmlPage();
		getService.setContentTypeASForm();

        getService.setAdminUserCredential(new UserCredential(adminUserName, adminUserPass));
        CloseableHttpResponse httpRes = null;
        try{
        	httpRes = getService.execute();
            input = httpRes.getEntity().getContent();
            getDocument();
             
            if(document == null)
            {
                throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
            }
            
            NodeList nodes = document.getElementsByTagName("d:ID");
            if (nodes == null || nodes.getLength() == 0)
            {
                throw new Exception(String.format("Can't find any service unit contains DB instance[%s]", dbURL));
            }
            
            // When several units match, only the first d:ID is used.
            String sunitID = nodes.item(0).getTextContent();
            // Checks that the ID is an integer. The parsed value is discarded, and a
            // NumberFormatException reaches the caller.
            Integer.parseInt(sunitID);
                
            return sunitID;
       }finally {
           // The response is closed even when parsing or the checks throw.
           StreamUtils.close(httpRes);
       }
    }

}
