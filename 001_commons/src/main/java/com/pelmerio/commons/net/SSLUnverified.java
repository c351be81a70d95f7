package com.pelmerio.commons.net;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Turns off the certificate and host name checks of one HTTPS connection. The JVM-wide defaults
 * are left unchanged.
 */
public final class SSLUnverified {

	private static SSLSocketFactory socketFactory;

	/**
	 * The connection trusts every certificate and every host name. Call it before connecting.
	 */
	public static void trustSSLCertificates(HttpsURLConnection connection) throws GeneralSecurityException {
		connection.setSSLSocketFactory(getSocketFactory());
		connection.setHostnameVerifier((host, session) -> true);
	}

	/**
	 * One factory is shared, so the JRE can keep these connections alive and reuse them.
	 */
	private static synchronized SSLSocketFactory getSocketFactory() throws GeneralSecurityException {
		if(socketFactory==null) {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] {new TrustAll()}, null);
			socketFactory = ctx.getSocketFactory();
		}
		return socketFactory;
	}

	/**
	 * An extended trust manager, so that the JRE adds no check of its own around it.
	 */
	private static class TrustAll extends X509ExtendedTrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
