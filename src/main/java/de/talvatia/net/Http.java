/*
 * Fetches text bodies and files with HTTP GET, using a user agent built from the application name
 * and version. get and download both take their connection from getConnection, which for HTTPS
 * tries three TLS setups in turn and follows 301 and 302 redirects by calling itself. Setup writes
 * JVM-wide system properties and may replace the default SSLContext, so its effects reach the
 * whole process. The inner classes serve the last HTTPS attempt: one checks the server chain
 * against a built-in signature list, the other keeps the platform hostname check.
 */
package de.talvatia.net;

import de.talvatia.common.Const;
import de.talvatia.model.VersionNumber;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Http {
	
	public Http(String appName, VersionNumber appVersion) {
		this.appName = appName;
		this.appVersion = appVersion;
	}
	
	private String appName;
	private VersionNumber appVersion;
	
	protected HttpURLConnection getConnection(String url) {
		// These properties are process-wide and are rewritten on every call: TLS 1.2 only for
		// HttpsURLConnection, the agent string, and use of the operating system's proxy settings.
		System.setProperty("https.protocols", "TLSv1.2");
		System.setProperty("http.agent", appName+"/"+appVersion.toString());
		System.setProperty("java.net.useSystemProxies", "true");
		
		HttpURLConnection connection = null;
		try {
			URL urlString = new URL(url);
			
			if (url.startsWith("https://")) {										
				// try a regular HttpsURLConnection
				try {
					// Any failure of an attempt, including the TLS handshake inside connect, sets
					// connection to null so the next attempt runs.
					connection = (HttpsURLConnection) urlString.openConnection();		      
					connection.setRequestMethod("GET");
					connection.connect();
				} catch (Exception e) {
					connection = null;
				}

				// try a TLS SSLContext driven HttpsURLConnection
				if(connection == null) {		        
					try {
						// Null arguments give the default key managers, trust managers and random
						// source; setDefault makes this context the default for the whole process.
						SSLContext sc = SSLContext.getInstance("TLS");
						sc.init(null, null, null);
						SSLContext.setDefault(sc);
						connection = (HttpsURLConnection) urlString.openConnection();
						connection.setRequestMethod("GET");
						connection.connect();				
					} catch (Exception e) {
						connection = null;
					}		
				}
				
				// try a LocalSignatureCertificateTrustManager driven HttpsURLConnection
		        if(connection == null) {		        
					try {
						// checkSignature is fixed to true, so both guarded blocks run and this
						// connection uses the custom trust manager and hostname verifier.
						boolean checkSignature = true;
						SSLContext sc = SSLContext.getInstance("TLS");				
						TrustManager[] trustManager = { new LocalSignatureCertificateTrustManager() };
						if(checkSignature) {		
							sc.init(null, trustManager, null);
						}
						SSLContext.setDefault(sc);
						connection = (HttpsURLConnection)urlString.openConnection();
						if(checkSignature) {
							((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
							((HttpsURLConnection) connection).setHostnameVerifier(new InvalidCertificateHostVerifier());		
						}
						connection.setRequestMethod("GET");
						connection.connect();		        	
					} catch (Exception e) {
						e.printStackTrace();
						connection = null;
					}		
		        }					
			} else
		    if (url.startsWith("http://")) {		    
		    	connection = (HttpURLConnection) urlString.openConnection();
				connection.setRequestMethod("GET");
				connection.connect();
		    }
		    
		    if(connection != null) {
		    	if((connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) || (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)) {
		    		connection = getConnection(connection.getHeaderField("Location"));
		    	}
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return connection;
	}
	
	/**
	 * Returns the body joined without line breaks, decoded with the platform default charset; for
	 * example, lines "a" and "b" give "ab". Returns null when no connection was made or reading
	 * failed, and an empty string for an empty body.
	 */
	public String get(String url) {
		String result = null;
				
		System.setProperty("https.protocols", "TLSv1.2");
		System.setProperty("http.agent", appName+"/"+appVersion.toString());
		System.setProperty("java.net.useSystemProxies", "true");
		
		HttpURLConnection connection = getConnection(url);		    
		if(connection != null) {
			try {
				StringBuilder sb = new StringBuilder();
				try (BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
					String current;
					while ((current = input.readLine()) != null) { 
		                sb.append(current); 
		            }
				}
				result = sb.toString();
			} catch (Exception e) {
				result = null;
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Writes the body to filename, creating or overwriting it, and returns true; returns false
	 * without touching the file when getConnection gives null. Read and write errors reach the
	 * caller as IOException after both resources are closed.
	 */
	public boolean download(String url, String filename) throws IOException {
	    HttpURLConnection connection = getConnection(url);
		if(connection != null) {
			try (ReadableByteChannel rbc = Channels.newChannel(connection.getInputStream());
					FileOutputStream fos = new FileOutputStream(filename)) {
				// A count of Long.MAX_VALUE means copy until the source ends, starting at file
				// position 0.
				fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
			}
			return true;
		}
		
		return false;
	}
		
	// manually check and compare certificate signatures by this class
	public class LocalSignatureCertificateTrustManager implements X509TrustManager {
		public LocalSignatureCertificateTrustManager() {}
		@Override
		public X509Certificate[] getAcceptedIssuers() { return null; }
		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException { }
		/**
		 * Accepts the chain only if every certificate is within its validity period, each is
		 * issued by the next one in the array, and at least one certificate's signature bytes
		 * equal an entry of Const.rootCASignatures. For [leaf, intermediate, root], leaf is
		 * verified against intermediate and intermediate against root, while root is only checked
		 * for validity and a signature match.
		 */
		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			if(certs == null || certs.length == 0) {
				throw new CertificateException("empty certificate chain");
			}
			boolean trustedRootCA = false;
			for(int i = 0; i < certs.length; i++) {
				X509Certificate crt = certs[i];
				crt.checkValidity();
				if(i + 1 < certs.length) {
					verifyIssuedBy(crt, certs[i + 1]);
				}
				for(byte[] signature : Const.rootCASignatures) {
					if(Arrays.equals(signature, crt.getSignature())) {
						trustedRootCA = true;
					}
				}
			}
			if(!trustedRootCA) {
				throw new CertificateException("unknown certificate");
			}
		}
		/**
		 * The issuer must be named as crt's issuer and be a CA (getBasicConstraints is -1
		 * otherwise), and crt's signature must verify with the issuer's public key; signature
		 * errors are wrapped with their cause.
		 */
		private void verifyIssuedBy(X509Certificate crt, X509Certificate issuer) throws CertificateException {
			if(!crt.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()) || issuer.getBasicConstraints() < 0) {
				throw new CertificateException("invalid certificate chain");
			}
			try {
				crt.verify(issuer.getPublicKey());
			} catch (GeneralSecurityException e) {
				throw new CertificateException("invalid certificate chain", e);
			}
		}
	}		
	
	// check host name with the platform's default verifier
	public class InvalidCertificateHostVerifier implements HostnameVerifier {
		/**
		 * Defers to the platform default, so only certificate acceptance differs from a regular
		 * connection, not host name matching.
		 */
		@Override
		public boolean verify(String hostname, SSLSession session) {
    		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}				
	}

}
