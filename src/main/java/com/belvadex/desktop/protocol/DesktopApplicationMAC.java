/*
 * Starts the desktop protocol client by taking the launch URL from the macOS open-URI event or
 * from the command-line arguments and storing it in the shared static PARAMS. It then shows a
 * splash screen and dispatches on the Swing event thread. With no argument or an about URL, it
 * shows a version dialog. For a sayHello URL or any other URL, it extracts a service URL and
 * token, sets up proxy and TLS, probes the server, and hands off to IdazkiDesktopManager.
 * Afterwards the splash is hidden and the process exits unless the URL is an idle request.
 */
package com.belvadex.desktop.protocol;

import com.belvadex.core.gui.GUI;
import com.belvadex.core.lib.Parameter;
import com.belvadex.core.lib.Tracer;
import com.belvadex.core.lib.i18n;
import com.belvadex.core.lib.utils.Utils;
import com.belvadex.desktop.protocol.mac.IdazkiOpenURIHandler;
import com.belvadex.desktop.protocol.services.IdazkiDesktopManager;
import com.belvadex.desktop.protocol.utils.DesktopProperties;
import com.belvadex.desktop.protocol.utils.DesktopUtils;
import com.belvadex.desktop.protocol.utils.ProxyModule;
import com.belvadex.desktop.protocol.utils.SplashScreenUtils;

import java.awt.Desktop;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DesktopApplicationMAC extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Guard so registration is attempted once per JVM. It is also set to true when Desktop or
	 * APP_OPEN_URI is unsupported, so a later call to main skips the whole Mac block and leaves
	 * PARAMS unchanged. It stays false after NoClassDefFoundError.
	 */
	private static boolean LISTENER_REGISTERED = false;
	
	/** Argumentos con los que ha arrancado la aplicacion */
	private static String[] PARAMS = new String[] {};
	
	/**
	 * Upper bound on how long main blocks waiting for the open-URI event before continuing with
	 * whatever PARAMS holds.
	 */
	private static final long ESPERA_OPEN_URI_SEGUNDOS = 5L;

	/**
	 * @param args
	 *            Argumentos con los que se arranca la aplicacion
	 */
	public static void main(final String[] args) throws Exception {

		// ----------------------------------------------------------------------------------
		// Trabajo con MAC
		// ----------------------------------------------------------------------------------
		final boolean isMac = System.getProperty("os.name").contains("OS X");
		// On a Mac the command-line args are ignored; only a URI delivered through the event can
		// fill PARAMS.
		Tracer.trace("desktop-protocol mapeo de argumentos en MAC | es un MAC? : " + isMac);
		if (isMac) {
			Tracer.trace("desktop-protocol mapeo de argumentos en MAC | es un MAC pero registra el evento de open de la aplicacion ni nada similar");
			if (!LISTENER_REGISTERED) {
				if (!Desktop.isDesktopSupported()) {
					Tracer.trace("desktop-protocol mapeo de argumentos en MAC | Desktop no soportado en este entorno, no se registra el handler");
					// Returning here means main ends before the splash and dispatch steps run, so
					// no dialog is shown.
					LISTENER_REGISTERED = true;
					return;
				}
				final Desktop desktop = Desktop.getDesktop();
				if (!desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
					Tracer.trace("desktop-protocol mapeo de argumentos en MAC | Action.APP_OPEN_URI no soportado en esta JRE, no se registra el handler");
					LISTENER_REGISTERED = true;
					return;
				}

				// ----------------------------------------------------------------------------------

				// Registro el handler
				final CountDownLatch latch = new CountDownLatch(1);
				try {
					// Constructing the handler is what registers it. It receives the latch, and
					// the wait below ends early only once the latch count reaches zero.
					new IdazkiOpenURIHandler(latch);
					LISTENER_REGISTERED = true;
					Tracer.trace("desktop-protocol mapeo de argumentos en MAC | Handler registrado correctamente");
				} catch (NoClassDefFoundError e) {
					Tracer.trace("Idazki Desktop mapeo de argumentos en MAC | Esta clase la tiene que aportar la jre de mac os x com.apple.eawt.Application y parece que no se encuentra", e);
					// Without that class, main returns before any dispatch and LISTENER_REGISTERED
					// stays false.
					return;
				} catch (UnsupportedOperationException | SecurityException e) {
					Tracer.trace("desktop-protocol mapeo de argumentos en MAC | No se pudo registrar el handler", e);
					return;
				}
				
				// ----------------------------------------------------------------------------------
				// El evento openURI puede llegar despues de registrar el handler: espero un tiempo
				// limitado a que llegue antes de continuar
				if (IdazkiOpenURIHandler.URL == null) {
					// The URL may already be set if the event arrived during registration, in
					// which case no wait happens.
					Tracer.trace("desktop-protocol mapeo de argumentos en MAC | Se dan las condiciones de carrera, espero hasta " + ESPERA_OPEN_URI_SEGUNDOS + " segundos");
					try {
			            // await returns false when 5 seconds pass without the count reaching zero;
			            // either way execution continues.
			            final boolean recibido = latch.await(ESPERA_OPEN_URI_SEGUNDOS, TimeUnit.SECONDS);
			            Tracer.trace("desktop-protocol mapeo de argumentos en MAC | Evento recibido dentro del plazo: " + recibido); 
			        } catch (InterruptedException e) {
			            // Restores the interrupt flag that await cleared, so later code can still
			            // see the interruption.
			            Thread.currentThread().interrupt();
			            Tracer.trace("desktop-protocol mapeo de argumentos en MAC | Interrupcion esperando el evento openURI", e); 
			        }
				}
				
				// Recojo la URL recibida, si ha llegado
				Tracer.trace("desktop-protocol mapeo de argumentos en MAC. IdazkiOpenURIHandler.URL: " + IdazkiOpenURIHandler.URL);
				if (IdazkiOpenURIHandler.URL != null) {
					// If no URL arrived, PARAMS stays the empty array, which leads to the version
					// dialog and then exit.
					PARAMS = new String[] { IdazkiOpenURIHandler.URL };
				}
			}
		}
		else {
			// ----------------------------------------------------------------------------------
			// No es MAC
			// ----------------------------------------------------------------------------------
			
			
			Tracer.trace("desktop-protocol | NO ES UN MAC:::::::::::::::::: mapeo los argumentos al objeto intermedio parms "  + args.length);
			Tracer.trace("desktop-protocol | NO ES UN MAC:::::::::::::::::: "  + args.length);
			
			if (args != null && args.length > 0) {
			    
			    // Copied into a fresh array of the same length; with no args PARAMS keeps its
			    // initial empty array.
			    PARAMS = new String[args.length];
			    
			    for (int i = 0; i < args.length; i++) {
			        Tracer.trace("desktop-protocol | NO ES UN MAC:::::::::::::::::: " + i + ":" + args[i]);
			        PARAMS[i] = args[i];
                }
			}
		}
		Tracer.trace("desktop-protocol | despues de hacer la logica de lectura de parametros MAC los parametros params.length: "  + PARAMS.length);
		for (final String s : PARAMS) {
			Tracer.trace("desktop-protocol | despues de hacer la logica de lectura de parametros MAC los parametros params.value: "  + s);
		}

		// ----------------------------------------------------------------------------------

		// MAC y Windows mismo comportamiento a partir de aqui

		// ----------------------------------------------------------------------------------
		
		// Instancio el SPLASH
		SplashScreenUtils.getInstance().show();
		
		// Instanciamos arrancamos la version Swing
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs on the event dispatch thread after main has returned; main no longer
					// changes PARAMS by then.
					Tracer.trace("desktop-protocol | input args: " + Arrays.asList(PARAMS));

					// Traza
					int i = 0;
					for (final String arg: PARAMS) {
						Tracer.trace("desktop-protocol | input arg[" + i + "]: " + arg);
						i++;
					}
					Tracer.trace("desktop-protocol | client version: " + DesktopUtils.getClientVersion());

					// Parseamos url
					if (PARAMS.length == 0) {
						Tracer.trace("desktop-protocol | ejecucion sin argumentos");
						showVersionDialog();
					}
					else {
						final String protURL = PARAMS[0];
						if (DesktopUtils.isIdazkiAbout(protURL)) {
							Tracer.trace("desktop-protocol | ejecucion idazki://about");
							showVersionDialog();
						}
						else
						if (DesktopUtils.isSayHelloRequest(protURL)) {
							Tracer.trace("desktop-protocol | ejecucion sayHello");
							processSayHelloUrl(protURL);
						} else {
							Tracer.trace("desktop-protocol | ejecucion default");
							processDefaultUrl(protURL);
						}
					}
				} catch(final Exception e) {
					// Exceptions and Errors are reported the same way, and finally still runs
					// afterwards.
					Tracer.trace("Error", e);
					e.printStackTrace();
					GUI.messageDialog("Error: " + e.toString(), JOptionPane.ERROR_MESSAGE);
				}
				catch(final Error e) {
					Tracer.trace("Error ", e);
					e.printStackTrace();
					GUI.messageDialog("Error: " + e.toString(), JOptionPane.ERROR_MESSAGE);
				}
				finally {
					SplashScreenUtils.getInstance().hide();
					// Every exit here uses code -1, including after a successful request. The
					// process stays alive only when isIdazkiIdle accepts the first argument. For
					// example, no arguments shows the version dialog and then exits with -1.
					if (PARAMS.length > 0) {
						if (!DesktopUtils.isIdazkiIdle(PARAMS[0])) {
							System.exit(-1);
						}
					}
					else {
						System.exit(-1);
					}
				}
			}

			/**
			 * Procesa una llamada idazki://
			 *
			 * @param protURL
			 *            {@link String}
			 * @throws Exception
			 */
			private void processDefaultUrl(final String protURL) throws Exception {
				// Both values come from the raw protocol URL. A null for either counts as
				// malformed, is thrown, and ends up in run's error dialog.
				final String url = DesktopUtils.getServiceURL(protURL);
				final String token = DesktopUtils.getToken(protURL);

				if (url != null && token != null) {

					Tracer.trace("desktop-protocol | url: " + url);
					Tracer.trace("desktop-protocol | token: " + token);

					// Proxy
					DesktopApplication.initProxy();

					// SSL
					DesktopApplication.initSSL();

					// Check server
					final String urlCheck = url + "/version/info/get";
					// Proxy and TLS are set before this probe, so the probe and the manager's
					// later calls use them. A base URL X is probed as X/version/info/get.
					if (!Utils.isURLAccesible(urlCheck)) {
						throw new Exception("Server URL is not accesible '" + urlCheck + "'");
					}

					// Proceso
					final IdazkiDesktopManager desktop = new IdazkiDesktopManager(url, token);
					// processSayHelloUrl follows the same steps and differs only in the extractors
					// it uses and in calling sayHello instead.
					desktop.executeAction();
				}
				else {
					throw new Exception("Parameters are malformed '" + protURL + "'");
				}
			}

			/**
			 * Procesa una llamada sayHello.
			 *
			 * @param protURL
			 *            {@link String}
			 * @throws Exception
			 */
			private void processSayHelloUrl(final String protURL) throws Exception {
				// SayHello-specific extractors; the rest of the flow matches processDefaultUrl.
				final String url = DesktopUtils.getServiceURLSayHello(protURL);
				final String token = DesktopUtils.getTokenSayHello(protURL);

				if (url != null && token != null) {

					Tracer.trace("desktop-protocol | url: " + url);
					Tracer.trace("desktop-protocol | token: " + token);

					// Proxy
					DesktopApplication.initProxy();

					// SSL
					DesktopApplication.initSSL();

					// Check server
					final String urlCheck = url + "/version/info/get";
					if (!Utils.isURLAccesible(urlCheck)) {
						throw new Exception("Server URL is not accesible '" + urlCheck + "'");
					}

					// Proceso
					final IdazkiDesktopManager desktop = new IdazkiDesktopManager(url, token);
					desktop.sayHello();
				}
				else {
					throw new Exception("Parameters are malformed '" + protURL + "'");
				}
			}

			/**
			 * Muestra la informacion del cliente desktop.
			 */
			private void showVersionDialog() {

				// Traza
				final String version = Parameter.VERSION;
				final String sistema = System.getProperty("os.name");
				// Only "x86" or "i386" give "32"; any other value, such as "amd64" or "aarch64",
				// reports "64".
				final String arquitectura = ("x86".equals(System.getProperty("os.arch")) || "i386".equals(System.getProperty("os.arch"))) ? "32": "64";

				// Mensaje
				final int defaultLang = i18n.getLang();
				final i18n.Message guiInitWithoutArgsMessage = i18n.get("GUI_INITWITHOUTARGS", version, sistema, arquitectura);

				// The same message is translated under language index 0 and then 1. The caller's
				// language is restored afterwards so the switch does not affect later messages.
				i18n.setLang(0);
				final String guiInitWithoutArgsEsMessage = guiInitWithoutArgsMessage.translate();
				i18n.setLang(1);
				final String guiInitWithoutArgsEuMessage = guiInitWithoutArgsMessage.translate();
				i18n.setLang(defaultLang);

				// The index-1 text comes first, separated by two HTML line breaks, which is why
				// the HTML dialog is used.
				final String message = guiInitWithoutArgsEuMessage + "<br/><br/>" + guiInitWithoutArgsEsMessage;

				// Muestro mensaje
				GUI.messageHtmlDialog(message);
			}
		});
	}
	
	
	/**
	 * Passing null key and trust managers makes SSLContext use the JDK defaults. The resulting
	 * factory becomes the default for every HttpsURLConnection created afterwards in this JVM, not
	 * only those for this server.
	 */
	public static void initSSL() throws NoSuchAlgorithmException, KeyManagementException {

		// Use the default trust managers so certificate chains are validated
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}

	/**
	 * When proxyAuto is true, ProxyModule configures the proxy, and credentials are passed only
	 * when both user and password are non-empty. Otherwise the manual proxy property is copied
	 * into the "proxy" parameter.
	 */
	public static void initProxy() {

		Tracer.trace("desktop-protocol | Proxy module PRE: ");

		// Leo la propiedad proxyAuto
		final boolean proxyAuto = DesktopProperties.getPropertyBoolean(DesktopProperties.Keys.proxyAuto.name());
		Tracer.trace("desktop-protocol | proxyAuto: " + proxyAuto);

		if (proxyAuto) {

			// Leo la de las credenciales
			final String proxyAutoUser = DesktopProperties.getPropertyString(DesktopProperties.Keys.proxyAutoUser.name());
			Tracer.trace("desktop-protocol | proxyAutoUser: " + proxyAutoUser);
			final String proxyAutoPassword = DesktopProperties.getPropertyString(DesktopProperties.Keys.proxyAutoPassword.name());
			// The password is masked as **** whenever it has content; null or empty values are
			// traced as they are.
			Tracer.trace("desktop-protocol | proxyAutoPassword: " + (proxyAutoPassword == null || proxyAutoPassword.equals("") ? proxyAutoPassword : "****"));

			// Configuro el proxy
			if (proxyAutoUser != null && !proxyAutoUser.equals("") && proxyAutoPassword != null && !proxyAutoPassword.equals("")) {
				final ProxyModule proxyModule = new ProxyModule();
				proxyModule.configureProxy(proxyAutoUser, proxyAutoPassword);
			}
			else {
				final ProxyModule proxyModule = new ProxyModule();
				proxyModule.configureProxy();
			}

		} else {

			// Leo el proxy completo
			final String proxy = DesktopProperties.getPropertyString(DesktopProperties.Keys.proxy.name());
			Tracer.trace("desktop-protocol | proxy: " + proxy);
			// A missing property is stored as an empty string, so the "proxy" parameter is always
			// set to a non-null value.
			if (proxy == null) {
				Parameter.set("proxy", "");
			} else {
				Parameter.set("proxy", proxy);
			}
		}

		Tracer.trace("desktop-protocol | Proxy module POST: ");
	}
}
