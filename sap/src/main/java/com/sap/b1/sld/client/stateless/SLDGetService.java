/*
 * GET variant of the SLD request base: it supplies the method name and builds a new HttpGet on the
 * target URL for each execute call.
 */
package com.sap.b1.sld.client.stateless;

import com.sap.b1.sld.common.utils.Assert;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class SLDGetService extends SLDHttpRequestBase {
	public static final String METHOD_NAME="GET";
	public SLDGetService(String fullURL){
		Assert.notNull(fullURL);
		this.setTargetURL(fullURL);
	}
	
	@Override
	protected String getMethod() {
		return METHOD_NAME;
	}

	@Override
	protected HttpRequestBase getHttpRequest() {
		return new HttpGet(this.targetURL);
	}
}
