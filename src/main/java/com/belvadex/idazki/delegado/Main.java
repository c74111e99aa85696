/*
 * Desktop entry point that picks a Log4j configuration and registers cleanup of the key store list
 * at shutdown. It then reads the first argument to choose between a plain run and a transaction
 * run, and shows the JavaFX splash screen unless the argument marks an idle run.
 */
package com.belvadex.idazki.delegado;

import com.belvadex.idazki.delegado.keystore.IdazkiKeyStoreFactory;
import com.belvadex.idazki.delegado.rest.client.TransactionManager;
import com.belvadex.idazki.delegado.starters.SplashScreenStarter;
import com.belvadex.idazki.delegado.utils.ConfigurationUtils;
import com.belvadex.idazki.delegado.utils.DelegadoUtils;
import com.belvadex.idazki.delegado.utils.LogUtils;

import javafx.application.Application;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class Main {

	

	private static final Logger LOGGER;

	
	static {
		// Runs before the logger field is assigned, because the configuration must be in place
		// before LogManager hands out a logger; only a non-blank value that parses to true selects
		// the appending file configuration.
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
			
		}catch (Exception e) {
			e.printStackTrace();
			// Any failure while reading the properties or configuring logging ends the process
			// before main runs.
			System.exit(0);
		}
		
		// Ya se ha cargado la configuracion de log
		LOGGER = LogManager.getLogger(Main.class);
	}
	
	public static void main(String[] args) throws Exception {

		LogUtils.logAll();
		
		// Removes the key stores on every JVM exit, including the System.exit calls below;
		// failures are ignored because the process is ending anyway.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				IdazkiKeyStoreFactory.getInstance().removeKeyStoreList();
			} catch (Exception e) {
				//nothing to do
			}
		}, "pkcs11-cleanup-hook"));

		
		boolean isIdazkiIdle = false;
		if (args.length !=0)
			isIdazkiIdle = DelegadoUtils.isIdazkiIdle(args[0]);

		if ( args.length ==0 || DelegadoUtils.isIdazkiDelegadoAbout(args[0]) || isIdazkiIdle ) {
			IdazkiDelegadoData.getInstance().setHasArgs(false);
			LOGGER.trace("Ejecucion sin argumentos...");
		} else {
			// Only this branch parses the first argument, extracting the service host and
			// transaction id that TransactionManager will use.
			IdazkiDelegadoData.getInstance().setHasArgs(true);

			//Logica del host
			String hostPluginGiltza = DelegadoUtils.getServiceURL(args[0]);
			LOGGER.info("URL Host: " + hostPluginGiltza);
			
			//Logica del tranId
			String transactionId = DelegadoUtils.getTransactionId(args[0]);			
			LOGGER.info("Transaction Id: " + transactionId);

			TransactionManager.getInstance().setHost(hostPluginGiltza);
			TransactionManager.getInstance().setTransactionId(transactionId);
			
		}

		if (!isIdazkiIdle) {
			// Application.launch blocks until the JavaFX application exits, so the exit below runs
			// only after the UI has closed.
			Application.launch(SplashScreenStarter.class, new String[0]);
		}

		LOGGER.trace("Saliendo...");
		System.exit(0);

	}
	
	private Main() {
		throw new IllegalAccessError("Main class");
	}
}
