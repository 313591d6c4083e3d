/*
 * Sends a MERGE request to a fixed URL as a POST whose X-HTTP-METHOD header names MERGE, with an
 * optional UTF-8 body. Call setRequestData before the request is built, or no body is attached.
 */
package com.sap.b1.sld.client.stateless;

import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.common.utils.Assert;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;

public class SLDMergeService extends SLDHttpRequestBase {

  public final static String METHOD_NAME =  "MERGE";

  /**
   * Null means the request goes out without a body.
   */
  private String reqData = null;

  public SLDMergeService(String fullURL) {

    // A null URL is rejected when the object is constructed.
    Assert.notNull(fullURL);
    setTargetURL(fullURL);

  }
  
  public void setRequestData(String reqData) {
    this.reqData = reqData;
  }
  
  @Override
  protected String getMethod() {
    // Reports MERGE even though the request is sent as POST.
    return METHOD_NAME;
  }

  @Override
  protected HttpRequestBase getHttpRequest() {
    
    HttpPost mergeReq = new HttpPost(targetURL);
    // The header carries the real verb, since the request line says POST.
    mergeReq.setHeader("X-HTTP-METHOD", METHOD_NAME);
    
    if (reqData != null){
      
      try {
        // The Java platform always supports UTF-8, so the catch below is not expected to run.
        mergeReq.setEntity(new ByteArrayEntity(reqData.getBytes("UTF-8")));
      } catch (UnsupportedEncodingException e) {
        // The checked exception from getBytes is rethrown unchecked.
        throw new SLDServiceException("Failure on setting request data",e);
      }
      
    }

    return mergeReq;
  }


}
