/*
 * X509TrustManager that hands every certificate check to the platform's default trust manager,
 * which is looked up lazily and then cached. The java.security.cert methods pass straight through.
 * The overloads taking legacy javax.security.cert certificates first re-parse each one from its
 * encoded bytes, then delegate, and turn any CertificateException back into the legacy type.
 * Failure to obtain the platform manager surfaces as a CertificateException from the check
 * methods.
 */
package com.sylaro.servercomm.security;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class EasyX509TrustManager implements X509TrustManager {
	

	    public void checkClientTrusted(X509Certificate[] certs, String authType)
	            throws CertificateException {
	        getPlatformTrustManager().checkClientTrusted(certs, authType);
	    }

	    public void checkServerTrusted(X509Certificate[] certs, String authType)
	            throws CertificateException {
	        getPlatformTrustManager().checkServerTrusted(certs, authType);
	    }

	    public X509Certificate[] getAcceptedIssuers() {
	        try {
	            // If the platform manager cannot be obtained, the acceptedIssuers field is
	            // returned instead.
	            return getPlatformTrustManager().getAcceptedIssuers();
	        } catch (CertificateException e) {
	            return acceptedIssuers;
	        }
	    }

	    public void checkClientTrusted(
	            javax.security.cert.X509Certificate[] x509Certificates,
	            String authType) throws javax.security.cert.CertificateException {
	        X509Certificate[] converted = convert(x509Certificates);
	        try {
	            getPlatformTrustManager().checkClientTrusted(converted, authType);
	        } catch (CertificateException e) {
	            // Only the message is carried into the legacy exception; the original cause and
	            // stack trace are dropped.
	            throw new javax.security.cert.CertificateException(e.getMessage());
	        }
	    }

	    public void checkServerTrusted(
	            javax.security.cert.X509Certificate[] x509Certificates,
	            String authType) throws javax.security.cert.CertificateException {
	        X509Certificate[] converted = convert(x509Certificates);
	        try {
	            getPlatformTrustManager().checkServerTrusted(converted, authType);
	        } catch (CertificateException e) {
	            throw new javax.security.cert.CertificateException(e.getMessage());
	        }
	    }

	    /**
	     * Synchronized so concurrent first calls build the factory only once; later calls return
	     * the cached manager. Passing a null KeyStore makes the factory use the system's default
	     * trust store.
	     */
	    private synchronized X509TrustManager getPlatformTrustManager() throws CertificateException {
	        if (platformTrustManager == null) {
	            try {
	                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	                factory.init((KeyStore) null);
	                // Takes the first X509TrustManager the factory returns and skips any other
	                // kinds.
	                for (TrustManager tm : factory.getTrustManagers()) {
	                    if (tm instanceof X509TrustManager) {
	                        platformTrustManager = (X509TrustManager) tm;
	                        break;
	                    }
	                }
	            } catch (GeneralSecurityException e) {
	                throw new CertificateException(e);
	            }
	            // Reached when the factory returned no X509TrustManager; nothing is cached, so the
	            // next call tries again.
	            if (platformTrustManager == null) {
	                throw new CertificateException("No default X509TrustManager available");
	            }
	        }
	        return platformTrustManager;
	    }

	    private X509Certificate[] convert(javax.security.cert.X509Certificate[] certs)
	            throws javax.security.cert.CertificateException {
	        // A null array passes through as null, so the platform manager receives null.
	        if (certs == null) {
	            return null;
	        }
	        try {
	            CertificateFactory factory = CertificateFactory.getInstance("X.509");
	            X509Certificate[] converted = new X509Certificate[certs.length];
	            for (int i = 0; i < certs.length; i++) {
	                // getEncoded yields the DER bytes of the legacy certificate, which the X.509
	                // factory decodes into an equivalent java.security.cert object.
	                converted[i] = (X509Certificate) factory.generateCertificate(
	                        new ByteArrayInputStream(certs[i].getEncoded()));
	            }
	            return converted;
	        } catch (CertificateException e) {
	            throw new javax.security.cert.CertificateException(e.getMessage());
	        }
	    }

	    private X509TrustManager platformTrustManager = null;

	    private X509Certificate[] acceptedIssuers = null;
	
}
