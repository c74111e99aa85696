/*
 * macOS entry point that takes its launch parameter from an open-URI event rather than the command
 * line. main exits at once on other systems; otherwise fijarParametrosMac registers an
 * IdazkiOpenURIHandler and waits up to five seconds on a latch for the URI, storing it as the
 * single entry of PARAMS. An empty PARAMS, whether from a timeout or an unsupported Desktop, leads
 * to a run without arguments. Otherwise the URI supplies the host and transaction id for
 * TransactionManager before the splash screen is launched.
 */
package com.belvadex.idazki.delegado;

import com.belvadex.idazki.delegado.rest.client.TransactionManager;
import com.belvadex.idazki.delegado.starters.SplashScreenStarter;
import com.belvadex.idazki.delegado.utils.ConfigurationUtils;
import com.belvadex.idazki.delegado.utils.DelegadoUtils;
import com.belvadex.idazki.delegado.utils.LogUtils;

import java.awt.Desktop;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class MainMac {

	private static Logger logger;

	/**
	 * Set once registration has been done or ruled out, so a repeated call to fijarParametrosMac
	 * does nothing.
	 */
	private static boolean LISTENER_REGISTERED;
	private static String[] PARAMS;
	private static final long ESPERA_OPEN_URI_SEGUNDOS = 5;

	static {
		try {
			// Consultamos si la appender de los ficheros de log esta desactivada o no
			final String log4jAppend = ConfigurationUtils.loadProperties().getProperty("log4jAppend");
			if (StringUtils.isNotBlank(log4jAppend) && Boolean.parseBoolean(log4jAppend)) {

				// Inicializamos configuracion log con la logger de los ficheros de log
				Configurator.initialize(null, "classpath:log4j2-append.xml");

			} else {

				// Inicializamos configuracion log SIN la logger de los ficheros de log
				Configurator.initialize(null, "classpath:log4j2-no-append.xml");
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}

		// Ya se ha cargado la configuracion de log
		logger = LogManager.getLogger(MainMac.class);
		LISTENER_REGISTERED = false;
		// Starts empty so that a run with no received URI takes the no-argument branch in main.
		PARAMS = new String[] {};
	}

	public static void main(String[] args) throws Exception {

		LogUtils.logAll();
		
		// Los parametros se obtienen del evento openURI, esto no se ejecuta fuera de un entorno MAC
		if (SystemUtils.IS_OS_MAC ) {
			logger.trace("Fijando parametros para entorno MACOS");
			fijarParametrosMac();

		}else {
			//No es un sistema operativo MAC, por lo que no puede ejecutar este acceso
			logger.error("No es un sistema operativo MAC.");
			System.exit(0);
		}
		

		if (PARAMS.length == 0 || DelegadoUtils.isIdazkiDelegadoAbout(PARAMS[0])) {
			IdazkiDelegadoData.getInstance().setHasArgs(false);
			logger.trace("Ejecucion sin argumentos...");
		} else {
			IdazkiDelegadoData.getInstance().setHasArgs(true);

			// Logica del host
			String hostPluginGiltza = DelegadoUtils.getServiceURL(PARAMS[0]);

			// Logica del tranId
			String transactionId = DelegadoUtils.getTransactionId(PARAMS[0]);

			TransactionManager.getInstance().setHost(hostPluginGiltza);
			TransactionManager.getInstance().setTransactionId(transactionId);


		}


		Application.launch(SplashScreenStarter.class, new String[0]);

		logger.trace("Saliendo...");
		System.exit(0);

	}
	
	private static void fijarParametrosMac() {
		if (!LISTENER_REGISTERED) {
			if (!Desktop.isDesktopSupported()) {
				logger.trace(
						"desktop-protocol mapeo de argumentos en MAC | Desktop no soportado en este entorno, no se registra el handler");
				// Marked as registered even though no handler was registered, so later calls do
				// not retry; PARAMS stays empty.
				LISTENER_REGISTERED = true;
				return;
			}

			Desktop desktop = Desktop.getDesktop();
			if (!desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
				logger.trace(
						"desktop-protocol mapeo de argumentos en MAC | Action.APP_OPEN_URI no soportado en esta JRE, no se registra el handler");
				LISTENER_REGISTERED = true;
				return;
			}

			// A count of one, so the first openURI event releases the wait below.
			CountDownLatch latch = new CountDownLatch(1);

			try {
				new IdazkiOpenURIHandler(latch);
				LISTENER_REGISTERED = true;
				logger.trace(
						"desktop-protocol mapeo de argumentos en MAC | Handler registrado correctamente");
			} catch (NoClassDefFoundError e) {
				logger.trace(
						"Idazki Desktop mapeo de argumentos en MAC | Esta clase la tiene que aportar la jre de mac os x com.apple.eawt.Application y parece que no se encuentra",
						e);
				return;
			} catch (UnsupportedOperationException | SecurityException e) {
				logger.trace(
						"desktop-protocol mapeo de argumentos en MAC | No se pudo registrar el handler",
						e);
				return;
			}

			// The event may already have arrived during registration, in which case the wait is
			// skipped; otherwise await returns false after five seconds with URL still null.
			if (IdazkiOpenURIHandler.URL == null) {
				logger.trace(
						"desktop-protocol mapeo de argumentos en MAC | Se dan las condiciones de carrera, espero hasta "
								+ ESPERA_OPEN_URI_SEGUNDOS + " segundos");
				try {
					boolean recibido = latch.await(ESPERA_OPEN_URI_SEGUNDOS, TimeUnit.SECONDS);
					logger.trace(
							"desktop-protocol mapeo de argumentos en MAC | Evento recibido dentro del plazo: "
									+ recibido);
				} catch (InterruptedException e) {
					// Restores the interrupt status that await cleared; the method then goes on
					// with whatever URL holds at that point.
					Thread.currentThread().interrupt();
					logger.trace(
							"desktop-protocol mapeo de argumentos en MAC | Interrupcion esperando el evento openURI",
							e);
				}
			}

			logger.trace(
					"desktop-protocol mapeo de argumentos en MAC. IdazkiOpenURIHandler.URL: "
							+ IdazkiOpenURIHandler.URL);

			// Only the latest URI string is kept, and it becomes the single parameter that main
			// hands to DelegadoUtils for the host and transaction id.
			if (IdazkiOpenURIHandler.URL != null) {
				PARAMS = new String[] { IdazkiOpenURIHandler.URL };
			}
		}
	}

}
