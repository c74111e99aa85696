/*
 * Sets how the JVM reaches the network through a proxy. configureProxy asks ProxySearch for the
 * best selector it can build and installs it as the JVM-wide ProxySelector. It then installs a
 * JVM-wide Authenticator that answers proxy challenges with the given user and password.
 * configProxySystemProperties instead copies a host:port value from the configuration into the
 * standard HTTP, HTTPS and SOCKS proxy system properties. Both change global JVM state, so the
 * last call decides for every connection opened afterwards.
 */
package com.belvadex.idazki.delegado.utils;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to configure the proxy.
 */
public class ProxyModule {

	private static final Logger LOGGER = LogManager.getLogger(ProxyModule.class);

	/**
	 * Configures the system-wide proxy selector without proxy credentials.
	 * 
	 * @throws Exception When an exception related to the proxy query ocurrs.
	 */
	public void configureProxy() throws Exception {
		
		// Passing nulls means the authenticator installed below never supplies credentials, so
		// every challenge falls back to the base Authenticator, which returns null.
		configureProxy(null, null);
	}


	/**
	 * Configures the system-wide proxy selector and, when both user and password
	 * are given, an authenticator for proxy requests.
	 * @param user
	 * 
	 * @param pass
	 * @throws Exception When an exception related to the proxy query ocurrs.
	 */
	public void configureProxy(String user, String pass) throws Exception {
		

		LOGGER.trace("configureProxy() - init");

		LOGGER.trace("Proxy configure: ");
		// Only the user name is logged; the password is never written, either here or in the
		// authenticator.
		LOGGER.trace("Proxy configure init user: " + user);
		LOGGER.trace("Proxy configure http.useProxy: " + System.getProperty("http.useProxy"));
		LOGGER.trace("Proxy configure http.proxyHost: " + System.getProperty("http.proxyHost"));
		LOGGER.trace("Proxy configure http.proxyPort: " + System.getProperty("http.proxyPort"));
		LOGGER.trace("Proxy configure https.proxyHost: " + System.getProperty("https.proxyHost"));
		LOGGER.trace("Proxy configure https.proxyPort: " + System.getProperty("https.proxyPort"));
		LOGGER.trace("Proxy configure socksProxyHost: " + System.getProperty("socksProxyHost"));
		LOGGER.trace("Proxy configure socksProxyPort: " + System.getProperty("socksProxyPort"));
		LOGGER.trace("java.net.useSystemProxies: " + System.getProperty("java.net.useSystemProxies"));

		// create the ProxySearch instance
		ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();

		// now get the actual ProxySelector from whichever method(s) have (has) the best results
		ProxySelector myProxySelector = proxySearch.getProxySelector();

		// install as default ProxySelector
		ProxySelector.setDefault(myProxySelector);

		// Replaces any authenticator set earlier for the whole JVM; user and pass are captured by
		// the anonymous class, so a later call with other values takes over completely.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// Challenges from the target server rather than a proxy skip the credentials and
				// get the base result.
				if (this.getRequestorType() == RequestorType.PROXY) {

					try {

						// Both values must be non-blank: a user with an empty or whitespace-only
						// password falls through to the base result, and no credentials are sent.
						if (StringUtils.isNotBlank(user) && StringUtils.isNotBlank(pass)) {

							LOGGER.trace("Proxy configure RequestorType.PROXY");

							LOGGER.trace("Proxy configure getPasswordAuthentication user: " + user);
							LOGGER.trace("Proxy configure getPasswordAuthentication pass: ********");
							return new PasswordAuthentication(user, pass.toCharArray());

						}
					} catch (Exception e) {
						LOGGER.error(
								"Ha ocurrido un error sl establecer usuario y passwrod para la autenticacion mediante proxy",
								e);
						// getPasswordAuthentication cannot declare checked exceptions, so a
						// failure is logged and rethrown unchecked to the connection that asked
						// for credentials.
						throw new RuntimeException(e);
					}
				}
				return super.getPasswordAuthentication();
			}
		});
	}
	
	/**
	 * This method is used to configure the proxy settings in the system properties.
	 * @throws Exception
	 */
	public static void configProxySystemProperties() throws Exception {		
		// The proxy value must have the form host:port, split at the first colon: host:8080 gives
		// host and 8080. A missing key causes a NullPointerException. A value with no colon makes
		// indexOf return -1, so substring(0, -1) throws a StringIndexOutOfBoundsException.
		String proxy =ConfigurationUtils.loadProperties().getProperty("proxy");
		
		//Proxy configuration
		System.setProperty("http.useProxy", "true");
		System.setProperty("http.proxyHost",  proxy.substring(0, proxy.indexOf(":")));
		System.setProperty("http.proxyPort", proxy.substring(proxy.indexOf(":") + 1, proxy.length()));
		
		
	    // The same host and port are reused for HTTPS and then for SOCKS, so all three protocols
	    // go through one proxy address.
	    System.setProperty("https.useProxy", "true");
	    System.setProperty("https.proxyHost", proxy.substring(0, proxy.indexOf(":")));
		System.setProperty("https.proxyPort", proxy.substring(proxy.indexOf(":") + 1, proxy.length()));
		
		System.setProperty("socksProxyHost", proxy.substring(0, proxy.indexOf(":")));
		System.setProperty("socksProxyPort", proxy.substring(proxy.indexOf(":") + 1, proxy.length()));

	}
}
