/*
 * POST variant of the SLD request base that builds a new HttpPost on the target URL for each
 * execute, carrying the optional request string as the body.
 */
package com.sap.b1.sld.client.stateless;

import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.common.utils.Assert;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;

public class SLDPostService extends SLDHttpRequestBase {

	@Override
	protected String getMethod() {
		return METHOD_NAME;
	}

	public static final String METHOD_NAME="POST";
	
	private String reqData=null;
	public SLDPostService(String fullURL){
		Assert.notNull(fullURL);
		this.setTargetURL(fullURL);
	}
	
	/**
	 * The data is kept as a string and only encoded when the request is built; null sends the POST
	 * with no body.
	 */
	public void setRequestData(String reqData){
		this.reqData=reqData;
	}

	@Override
	protected HttpRequestBase getHttpRequest() {
		HttpPost postReq = new HttpPost(targetURL);
		if( reqData != null  ){
			try {
				// The string goes in as UTF-8 bytes; Content-Type is set separately by the base
				// class.
				postReq.setEntity(new ByteArrayEntity(reqData.getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				throw new SLDServiceException("Failure on setting request data",e);
			}
		}
		return postReq;
	}

}
