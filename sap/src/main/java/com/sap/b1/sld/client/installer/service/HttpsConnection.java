/*
 * Sends HTTP(S) requests over one HttpURLConnection at a time and carries cookies from one request
 * to the next while the host stays the same. The constructor sets JVM-wide defaults for the HTTPS
 * socket factory and host name verifier, and sets key store and trust store system properties, so
 * later HttpsURLConnections in the process use them too. Callers first call openConnection, which
 * drops any earlier connection and attaches the stored cookies. They then call send, which writes
 * the body and stores the Set-Cookie headers, and finally getResponse or getErrorResponse and
 * getHeader. The cookie map lives as long as the object and is cleared only when the host changes.
 */
package com.sap.b1.sld.client.installer.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

public class HttpsConnection
{
    /**
     * Index 1 ("POST") is the fallback method that openConnection uses for any verb outside this
     * list, while the real verb travels in a header.
     */
    private static final String[] x_all_http_method = new String[]{ "GET",    // get
                                                                    "POST",   // post
                                                                    "PUT",    // put
                                                                    "DELETE", // delete
                                                                    "HEAD",
                                                                    "OPTIONS",
                                                                    "TRACE"
    };
    
    private HostnameVerifier      myVerifier = new MyHostnameVerifier();
    private X509TrustManager      myTrustManager = new MyX509TrustManager();
    private HttpURLConnection     connection;
    /**
     * Maps cookie name to value. send fills it from Set-Cookie headers and openConnection replays
     * it. A later cookie with the same name overwrites the earlier value.
     */
    private Map<String, String> cookies = new HashMap<>();
    
    public HttpsConnection()
    {
        SSLContext sc = null;
        
        try
        {
            sc = SSLContext.getInstance("TLS");
            X509TrustManager[] xtmArray = new X509TrustManager[] { myTrustManager };
            // A null key manager array leaves key managers to the context's default handling, so
            // only the trust manager is replaced.
            sc.init(null, xtmArray, new SecureRandom());
        }
        catch (GeneralSecurityException gse)
        {
            // If this fails, sc stays null and the default socket factory is left as it was, but
            // the host name verifier and the system properties below are still set.
            System.out.println(gse.toString());
        }
        
        if (sc != null)
        {
            // This is a static setter, so it affects every HttpsURLConnection opened later in the
            // JVM, not only this instance's connections.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        HttpsURLConnection.setDefaultHostnameVerifier(myVerifier);
        
        // These are process-wide system properties, visible to any code in this JVM that reads
        // them later.
        System.setProperty("javax.net.ssl.keyStoreProvider", "SunPKCS11-mycard");
        System.setProperty("javax.net.ssl.keyStoreType", "PKCS11");
        System.setProperty("javax.net.ssl.trustStoreProvider", "SunPKCS11-mycard");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS11");
    }
    
    /**
     * After the first call connection is null, so calling it again does nothing.
     */
    public void disconnect()
    {
        if (connection != null)
        {
            connection.disconnect();
            connection = null;
        }
    }
    
    /**
     * Expects openConnection to have succeeded, because connection is used without a null check.
     * An empty key or value is silently skipped.
     */
    public void setConnRequestProperty(String key, String value)
    {
        if (!key.isEmpty() && !value.isEmpty())
        {
            connection.setRequestProperty(key, value);
        }
    }
    
    /**
     * Returns false for a null or empty URL, and in that case the previous connection is left
     * untouched. It also returns false when opening fails, which leaves connection null so that
     * send returns false and getResponse returns null.
     */
    public boolean openConnection(String method, String urlStr)
    {
        if (urlStr != null && !urlStr.isEmpty())
        {
            try
            {
                URL url = new URL(urlStr);
                
                // Compares the new host with the previous connection's host before disconnect sets
                // connection to null. Moving from host a to host b drops all cookies, while
                // another request to host a keeps them.
                if(connection == null || !url.getHost().equalsIgnoreCase(connection.getURL().getHost())){
                	cookies.clear();
                }
                
                disconnect();
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                // Output is enabled for every method, GET included.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The switch matches the verb regardless of case, but setRequestMethod gets method
                // exactly as the caller passed it.
                switch (method.toUpperCase())
                {
                    case "GET": // get
                    case "POST": // post
                    case "PUT": // put
                    case "DELETE": // delete
                    case "HEAD":
                    case "OPTIONS":
                    case "TRACE":
                        connection.setRequestMethod(method);
                        break;
                    default:
                        // Any other verb, for example "MERGE", goes out as POST with the header
                        // X-HTTP-METHOD: MERGE.
                        connection.setRequestMethod(x_all_http_method[1]);
                        connection.setRequestProperty("X-HTTP-METHOD", method);
                        break;
                }
            }
            catch (IOException ex)
            {
                connection = null;
                return false;
            }
            
            // Set cookies
            StringBuffer cookieString = new StringBuffer();
			Iterator<Map.Entry<String, String>> it = cookies.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, String> aCookie = it.next();
				cookieString.append(aCookie.getKey());
				cookieString.append("=");
				cookieString.append(aCookie.getValue());
				if(it.hasNext()){
					cookieString.append("; ");
				}
			}
            // No Cookie header is sent when the map is empty, as on the first request or right
            // after a host change.
            if(cookieString.length() > 0){
            	connection.setRequestProperty("Cookie", cookieString.toString());
            }
            
            // This fixed application ID header is added to every request.
            connection.setRequestProperty("SBO-SLD-APP-ID",
                    "YOUR_SBO_SLD_APP_ID");
            connection.setUseCaches(false);
            
            return true;
        }
        
        return false;
    }
    
    public String getCookie(String cookieName){
    	return cookies.get(cookieName);
    }
    
    /**
     * Returns false when no connection is open or the write fails. Otherwise it returns true, even
     * when data is null or empty and nothing is written. Reading the header fields afterwards
     * makes the request complete, and try-with-resources closes the body stream before that
     * happens.
     */
    public boolean send(byte[] data)
    {
        if (connection == null)
        {
            return false;
        }
        
        if (data != null && data.length > 0)
        {
            try (OutputStream output = connection.getOutputStream())
            {
                output.write(data);
            }
            catch (IOException iex)
            {
                return false;
            }
        }
        
        // Get Cookies
        // header names are case-insensitive (RFC 7230)
        List<String> aSetcookies = null;
        // If several header keys match "Set-Cookie" ignoring case, the last one found wins.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
        {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
            {
                aSetcookies = header.getValue();
            }
        }
        String[] cookie;
        if(aSetcookies != null){
	        for(String setCookie: aSetcookies){
	        	// a cleared cookie has an empty value, and a value may hold '='
	        	cookie = setCookie.split(";")[0].split("=", 2);
				cookies.put(cookie[0].trim(), cookie[1].trim());
	        }
        }
        return true;
    }
    
    public String getHeader(String field)
    {
        if (connection == null)
        {
            return null;
        }
        
        // Returns null when no connection is open. Otherwise HttpURLConnection looks the field up
        // in the response headers.
        return connection.getHeaderField(field);
    }
    
    /**
     * Returns null when no connection is open. HttpURLConnection also gives null when there is no
     * error body.
     */
    public InputStream getErrorResponse()
    {
        InputStream input = null;
        
        if (connection != null)
        {
            input = connection.getErrorStream();
        }
        return input;
    }
    
    /**
     * Returns null when no connection is open or when getInputStream throws, which
     * HttpURLConnection does for error statuses such as 404 or 500. In that case getErrorResponse
     * holds the body.
     */
    public InputStream getResponse()
    {
        InputStream input = null;
        
        if (connection != null)
        {
            try
            {
                input = connection.getInputStream();
            }
            catch (IOException ex)
            {
            }
        }
        
        return input;
    }
    
}
