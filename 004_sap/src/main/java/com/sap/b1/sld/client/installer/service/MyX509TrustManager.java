package com.sap.b1.sld.client.installer.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.sap.b1.sld.common.ssl.DefaultKeyStoreProvider;

/**
 * Trusts the certificates of the store named by com.sap.b1.ssl.trustStore, else those of the JDK's
 * cacerts file. Both are loaded explicitly, since HttpsConnection points the JVM-wide trust store
 * settings at a PKCS11 provider.
 */
class MyX509TrustManager implements X509TrustManager
{
    private X509TrustManager delegate;
    
    MyX509TrustManager()
    {
        try
        {
            KeyStore ks = DefaultKeyStoreProvider.getDefaultKeyStore();
            if (ks == null)
            {
                ks = KeyStore.getInstance(KeyStore.getDefaultType());
                InputStream in = new FileInputStream(System.getProperty("java.home")
                        + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts");
                try
                {
                    ks.load(in, null);
                }
                finally
                {
                    in.close();
                }
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            for (TrustManager tm : tmf.getTrustManagers())
            {
                if (tm instanceof X509TrustManager)
                {
                    delegate = (X509TrustManager) tm;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
    }
    
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        getDelegate().checkClientTrusted(chain, authType);
    }
    
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        getDelegate().checkServerTrusted(chain, authType);
    }
    
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return delegate == null ? new X509Certificate[0] : delegate.getAcceptedIssuers();
    }
    
    private X509TrustManager getDelegate() throws CertificateException
    {
        if (delegate == null)
        {
            throw new CertificateException("No trust material could be loaded");
        }
        return delegate;
    }
}
