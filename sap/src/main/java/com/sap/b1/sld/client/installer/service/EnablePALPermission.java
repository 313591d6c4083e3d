/*
 * Asks the SLD service to enable PAL permission for a database instance. parseParams lets Login
 * parse the arguments, then reads -addr and -dburl from the inherited paramData and builds a JSON
 * body. processService logs in first, and enablePAL POSTs that body over the Login connection.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

@Service(name = "enablePALPermission")
public class EnablePALPermission extends BaseSLDService
{
	private Login loginService = null;
	
	public EnablePALPermission()
	{
		initVar();
		loginService = new Login();
	}

	public boolean enablePAL() throws Exception {
	    String reqURL = getSLDServiceURL() + "EnablePALPermission";
	    httpsConn = loginService.getHttpsConnection();
	    httpsConn.openConnection("POST", reqURL);
	    httpsConn.setConnRequestProperty("SBO-SLD-APP-ID", APPID);
	    // No response is read here, and ReturnValue becomes true whenever send returns without
	    // throwing.
	    httpsConn.send(data.getBytes());
	    returnMap.put("ReturnValue", "true");
	    
	    return true;
	}

	@Override
    public boolean processService() throws Exception {
        loginService.processService();
        
        return enablePAL();
    }
	
	@Override
	public void parseParams(String[] args) throws Exception {
	    try
	    {
	        loginService.parseParams(args);
	        
	        sldAddr = paramData.get("-addr");
	        if (sldAddr == null)
	            throw new RuntimeException("SLD address is NULL!");
	        
	        final String dbUrl = paramData.get("-dburl");
	        if (dbUrl == null)
                throw new RuntimeException("DB instance is NULL!");

	        // The database URL goes into the body as it is, so -dburl db:30013 gives
	        // {"DBInstance":"db:30013"}.
	        data = "{\"DBInstance\":\"" + dbUrl + "\"}";
	    }
	    catch(Exception e)
	    {
	        throw e;
	    }
	}
}
