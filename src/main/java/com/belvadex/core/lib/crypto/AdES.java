/*
 * Holds the target AdES level for a signature, as one of the int constants below, and the CertKey
 * used to sign. It also resolves the provider name of the keystore behind that key.
 */
package com.belvadex.core.lib.crypto;

import com.belvadex.core.lib.Tracer;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
* Clase Base para cumplimiento AdES de las signLib
*/
public class AdES
{
	public static final int AdES_NONE = 0;
	public static final int AdES_BES = 1;
	public static final int AdES_T = 2;
	public static final int AdES_C = 3;
	public static final int AdES_X = 4;
	public static final int AdES_XL = 5;
	
	private int m_adESLevel = AdES_NONE;
	private CertKey m_certKey = null;

	public void setAdESLevel(int level){m_adESLevel = level;}
	public int getAdESLevel(){return m_adESLevel;}
	public void setSigningCert(CertKey ck){m_certKey = ck;}
	public CertKey getSigningCert(){return m_certKey;}
	
	/**
	 * setSigningCert must be called first; with no CertKey set the lookup throws
	 * NullPointerException.
	 */
	public String getSigningCertProvider(String alias) throws KeyStoreException {
		KeyStore keyStore= m_certKey.getKeyStore(alias);
		String provider=null;
		if(null!=keyStore)	provider=keyStore.getProvider().getName();
		Tracer.trace("provider (pre): " + provider);
		// Providers SUN and SunJSSE, in any letter case, are reported as BC; any other name, or
		// null, passes through unchanged.
		if(provider != null && (provider.equalsIgnoreCase("SunJSSE") || provider.equalsIgnoreCase("SUN"))) provider = "BC";
		Tracer.trace("provider (post): " + provider);
		return provider;
	}
	
}
