/*
 * Works out whether an SLD server is an on-demand or an on-premise deployment by fetching its
 * SystemInformation(1) entry and reading the first d:Name and d:Value elements. parseParams has to
 * run first to set address. processService then probes the server through HttpsConnection and
 * records the result in returnMap as ReturnValue, plus ReturnContent "OD", "OP" or
 * "unknownSLDType".
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.CommonString;
import com.sap.b1.sld.client.installer.annotation.Service;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Service(name = "sldtype")
public final class IdentifySLDType extends BaseSLDService
{    
    private String       address;
    
    public IdentifySLDType()
    {
        super();
    }
    
    @Override
    public void parseParams(String params[]) throws Exception
    {
        // Only tokens that start with "-" are checked, so values are skipped without advancing the
        // index. The two site-user flags are accepted and ignored.
        for (int i = 0; i < params.length; i++)
        {
        	if(params[i].startsWith("-")){
	            switch (params[i].toLowerCase())
	            {
	            case "-addr":
	                address = params[i+1].trim();
	                break;
	            case "-siteusername":
	            case "-siteuserpwd":
                    break;
	            default:
	                throw new Exception("Invalid parameter " + params[i]);
	            }
        	}
        }
    }
    
    @Override
    public boolean processService() throws Exception
    {
		HttpsConnection connection = new HttpsConnection();
		InputStream input = this.getResponse(connection);
		if (input == null) {
			this.returnMap.put("ReturnValue", "false");
			this.returnMap.put("ErrorMessage",
					"Connection failed, please confirm that the SLD address is correct and SLD is started");
			return false;
		}
		DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// The stream is parsed before disconnect so it is still readable.
		Document document = parser.parse(input);
		connection.disconnect();
		// Expects at least one d:Name and one d:Value element. The tag names include the literal
		// "d" prefix, so they match only documents that use that prefix.
		Node Name = document.getElementsByTagName("d:Name").item(0).getFirstChild();
		Node Value = document.getElementsByTagName("d:Value").item(0).getFirstChild();
		if (!CommonString.sldProductName.equals(Name.getTextContent())) {
			this.returnMap.put("ReturnValue", "false");
			return false;
		}
		// "OnDemand" is tested first, so a value that contains both markers is reported as OD.
		if (Value.getTextContent().contains("OnDemand")) {
			this.returnMap.put("ReturnValue", "true");
			this.returnMap.put("ReturnContent", "OD");
			return true;
		} else if (Value.getTextContent().contains(CommonString.sldForOP)) {
			this.returnMap.put("ReturnValue", "true");
			this.returnMap.put("ReturnContent", "OP");
			return true;
		} else {
			this.returnMap.put("ReturnValue", "false");
			this.returnMap.put("ReturnContent", "unknownSLDType");
			return false;
		}

	}
    
	private InputStream getResponse(HttpsConnection connection) {
		List<String> urls;
		if (this.address.startsWith("http")) {
			urls = Arrays.asList(this.address);
		} else {
			urls = Arrays.asList("http://" + this.address, "https://" + this.address);
		}
		for (String url : urls) {
			connection.openConnection("GET", url + "/sld/sld.svc/SystemInformation(1)");
			InputStream stream = connection.getResponse();
			if (stream != null) {
				return stream;
			}
		}
		return null;
	}
    
    
}
