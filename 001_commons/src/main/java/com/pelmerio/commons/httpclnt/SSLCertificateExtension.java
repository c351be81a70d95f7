package com.pelmerio.commons.httpclnt;

import com.pelmerio.commons.Platform;

import java.util.List;

/**
 * Extension point used by the HTTP Client to determine whether or not to trust an SSL certificate.
 * <p>
 * The registered extensions are visited in order and the first extension that
 * says to trust a certificate (for a given URL) will cause the certificate to be trusted.
 * </p>
 * <p>
 * The default is to <b>not</b> trust certificates.
 * </p>
 */
public abstract class SSLCertificateExtension {
	
	/**
	 * Extensions are asked in registration order and the first one that returns true wins. The
	 * rest are not consulted, and with no extensions registered the answer is false.
	 */
	public static boolean shouldTrustSSLCertificate(String url) {
		List<SSLCertificateExtension> ext = Platform.findExtensions(SSLCertificateExtension.class);
		int sz = ext.size();
		for(int i = 0; i < sz; i++) {
			if(ext.get(i).shouldTrust(url)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Subclasses override this; the base never trusts.
	 */
	public boolean shouldTrust(String url) {
		return false;
	}

}
