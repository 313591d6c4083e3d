/*
 * Checks through the SLD OData service whether a backup service exists that matches a database
 * address, a link or an ID. parseParams turns the values in paramData into a URL-encoded $filter
 * query. processService then sends a GET with the admin credentials, parses the reply and looks
 * for d:ID elements. The method returns true or throws; it never returns false.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.client.stateless.SLDGetService;
import com.sap.b1.sld.common.utils.StreamUtils;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.w3c.dom.NodeList;

@Service(name = "isbackupservice")
public class IsBackupServiceExist extends BaseSLDService{
    /**
     * Collects URL-encoded filter clauses. It stays empty until parseParams adds the first one.
     */
    String filter = "";
    public IsBackupServiceExist()
    {
        super();
    }
    
	@Override
	public boolean processService() throws Exception {
	    return isBackupService();
	}
    public boolean isBackupService() throws Exception 
	{
	    // Appends the entity set and filter built by parseParams to the base service URL.
	    String targetURL = getSLDServiceURL() + filter;
        SLDGetService getService = new SLDGetService(targetURL);
        getService.setAcceptAsHtmlPage();
		getService.setContentTypeASForm();
        
        getService.setAdminUserCredential(new UserCredential(adminUserName, adminUserPass));
        CloseableHttpResponse httpRes = null;
        try{
            httpRes = getService.execute();
            // The body is stored in the inherited input field, which getDocument reads to fill
            // document.
            input = httpRes.getEntity().getContent();
            getDocument();
            
            if(document == null)
            {
                throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
            }

            NodeList nodes = document.getElementsByTagName("d:ID");
            if (nodes == null || nodes.getLength() == 0)
            {
                throw new Exception("Can not retreive BackupService");
            }
            
            // Always true at this point, because the empty case threw above.
            return nodes.getLength() > 0;
                
        }finally {
            StreamUtils.close(httpRes);
        }
	}
    /**
     * The first call creates the "BackupServices?$filter=" prefix, and later calls join clauses
     * with an encoded " and ". For example, a -dburl clause followed by "-id 5" yields "...Port eq
     * 'p' and ID eq '5'" in encoded form.
     */
    private void AddToFilter(String params)
    {
        if(filter.isEmpty())
            filter = "BackupServices?$filter="+params;
        else
            filter = filter + "%20and%20" + params;
    }
	
	@Override
	public void parseParams(String[] params) throws Exception {
		// Values come from paramData, not from the params argument.
		String param = paramData.get("-dburl");
		if(param != null && !param.trim().isEmpty())
		{
			// Splits at the first colon, so "host:30015" matches Name 'host' and Port '30015'.
			// Without a colon only Name is matched.
			int sep = param.indexOf(":");
			if(sep != -1){
				AddToFilter("Name%20eq%20%27" + param.substring(0,sep) + "%27%20and%20Port%20eq%20%27" + param.substring(sep+1) +"%27");
			}else{
				AddToFilter("Name%20eq%20%27" + param + "%27");
			}
		}
		param = paramData.get("-url");
        if(param != null && !param.trim().isEmpty())
        {
            AddToFilter("Link%20eq%20%27" + param +"%27");
        }
		
		param = paramData.get("-id");
        if(param != null && !param.trim().isEmpty())
        {
            AddToFilter("ID%20eq%20%27" + param + "%27");
        }
        
        // At least one of the three criteria must have been added.
        if (!filter.contains("ID%20eq%20%27") && !filter.contains("Link%20eq%20%27") && !filter.contains("Name%20eq%20%27"))
        {
            throw new Exception("Please make sure that all required parameters are completed");
        }

	}

}
