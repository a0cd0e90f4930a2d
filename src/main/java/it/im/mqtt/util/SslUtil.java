package it.im.mqtt.util;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** 
* TLS helper: socket factories that trust a given CA certificate
* 
*/ 
public class SslUtil {

	/**
	 * Loads the X.509 CA certificate caCrtFile from the classpath and returns a socket factory for
	 * tlsVersion that trusts it; password protects the in-memory trust store.
	 */
	public static SSLSocketFactory getSocketFactoryCAFromClasspath(String caCrtFile, String password, String tlsVersion) throws Exception {
		// The name is resolved on the classpath, not the file system.
		InputStream in = SslUtil.class.getClassLoader().getResourceAsStream(caCrtFile);
		if (in == null) {
			throw new FileNotFoundException("CA certificate '"+caCrtFile+"' not found on the classpath");
		}
		Certificate caCert;
		try {
			caCert = CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			// Closed even when the certificate cannot be parsed.
			in.close();
		}
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading from null creates an empty store, which then holds only this CA.
		trustStore.load(null, password.toCharArray());
		trustStore.setCertificateEntry("ca-certificate", caCert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);
		SSLContext context = SSLContext.getInstance(tlsVersion);
		// No key managers means no client certificate is offered, and the trust managers trust
		// only the loaded CA.
		context.init(null, tmf.getTrustManagers(), null);
		return context.getSocketFactory();
	}
}
