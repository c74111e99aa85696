/*
 * Writes diagnostic information to this class's log4j logger at trace level. It covers the library
 * version and current time, values read from the user configuration, and JVM, operating-system and
 * proxy system properties. logAll runs the three groups in a fixed order, and every line stays
 * silent unless trace logging is enabled for this logger. printStackTrace turns an exception into
 * stack-trace text and unwraps a message-less InvocationTargetException, while checkTraceCause
 * searches that text for a substring. All members are static, and the only shared state is the
 * logger.
 */
package com.belvadex.idazki.delegado.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Log utilities class.
 */
public class LogUtils {

	private static final Logger LOGGER = LogManager.getLogger(LogUtils.class);
	
	private LogUtils() {
		super();
	}
	
	/**
	 * This method will be used to log the IDAZKI library properties.
	 * @throws Exception
	 */
	public static void logIdazkiProperties() throws Exception {
		
		// new Date() is printed through Date.toString, which uses the JVM's default time zone.
		LOGGER.trace("EXAMPLECOLIB Core Version is " + Constantes.IDAZKI_VERSION);
		LOGGER.trace("TIME: " + new Date());
	}
	
	/**
	 * This method will be used to log the system properties.
	 * It will be used to get the basic operating system info, such as Java version and operating system.
	 * @throws Exception
	 */
	public static void logSystemProperties() throws Exception {
		
		// System.getProperty returns null for an unset key, and string concatenation then writes
		// the text null, so an unset proxy setting still gets its own line.
		LOGGER.trace("Leyendo propiedades del sistema...");

		LOGGER.trace("JAVA SYSTEM os.name=" + System.getProperty("os.name"));
		LOGGER.trace("JAVA SYSTEM os.arch=" + System.getProperty("os.arch"));
		LOGGER.trace("JAVA SYSTEM java.vendor=" + System.getProperty("java.vendor"));
		LOGGER.trace("JAVA SYSTEM java.version=" + System.getProperty("java.version"));
		LOGGER.trace("JAVA SYSTEM java.class.version=" + System.getProperty("java.class.version"));
		LOGGER.trace("JAVA SYSTEM file.encoding=" + System.getProperty("file.encoding"));
		LOGGER.trace("JAVA SYSTEM java.class.path=" + System.getProperty("java.class.path"));
		// Both figures are in bytes; freeMemory is only a snapshot of the current heap, not the
		// upper limit that maxMemory reports.
		LOGGER.trace("JAVA RUNTIME freeMemory=" + Runtime.getRuntime().freeMemory());
		LOGGER.trace("JAVA RUNTIME maxmem=" + Runtime.getRuntime().maxMemory());
		
		LOGGER.trace("PROXY http.useProxy="+System.getProperty("http.useProxy"));
		LOGGER.trace("PROXY http.proxyHost="+System.getProperty("http.proxyHost"));
		LOGGER.trace("PROXY http.proxyPort="+System.getProperty("http.proxyPort"));
		LOGGER.trace("PROXY https.proxyHost="+System.getProperty("https.proxyHost"));
		LOGGER.trace("PROXY https.proxyPort="+System.getProperty("https.proxyPort"));
		LOGGER.trace("SOCKS socksProxyHost="+System.getProperty("socksProxyHost"));
		LOGGER.trace("SOCKS socksProxyPort="+System.getProperty("socksProxyPort"));
		LOGGER.trace("java.net.useSystemProxies=" + System.getProperty("java.net.useSystemProxies"));
	}
	
	/**
	 * This method will be used to log all the user properties.
	 * It will be used to get all the property configurations done by the user.
	 * @throws Exception
	 */
	public static void logUserProperties() throws Exception {
		
		LOGGER.trace("Leyendo propiedades por defecto...");

		// A missing proxyAuto key is only reported as true here; this method changes no setting
		// and just logs what the configuration holds.
		String proxyAuto = ConfigurationUtils.loadProperties().getProperty("proxyAuto");
		if (proxyAuto == null) {
			LOGGER.trace("proxyAuto=true [no se ha encontrado la propiedad: se establece la configuracion del sistema]");
		} else {
			LOGGER.trace("proxyAuto=" + ConfigurationUtils.loadProperties().getProperty("proxyAuto"));
		}
		// The password line that follows tests only for null, so even an empty password is shown
		// as asterisks.
		LOGGER.trace("proxyAutoUser=" + ConfigurationUtils.loadProperties().getProperty("proxyAutoUser"));
		// the password value itself is never written to the log
		LOGGER.trace("proxyAutoPassword="
				+ (ConfigurationUtils.loadProperties().getProperty("proxyAutoPassword") != null ? "********" : null));
		LOGGER.trace("proxy=" + ConfigurationUtils.loadProperties().getProperty("proxy"));
		LOGGER.trace("connectTimeOut=" + ConfigurationUtils.loadProperties().getProperty("connectTimeOut"));
		LOGGER.trace("readTimeOut=" + ConfigurationUtils.loadProperties().getProperty("readTimeOut"));
		LOGGER.trace("enablePinCache=" + ConfigurationUtils.loadProperties().getProperty("enablePinCache"));
		LOGGER.trace("maxPinSession=" + ConfigurationUtils.loadProperties().getProperty("maxPinSession"));
		
		// The PKCS#11 switch is logged only when SystemUtils reports Windows; on other systems the
		// key is left out of the log whatever its value.
		if (SystemUtils.getInstance().isWindows()) {
			LOGGER.trace("enablePkcs11=" + ConfigurationUtils.loadProperties().getProperty("enablePkcs11"));
		}
		
		LOGGER.trace("enablePkcs12=" + ConfigurationUtils.loadProperties().getProperty("enablePkcs12"));
		
		LOGGER.trace("dlgcertsel-selectfirst=" + ConfigurationUtils.loadProperties().getProperty("dlgcertsel-selectfirst"));
		
		LOGGER.trace("enableMozillaKeyStore=" + ConfigurationUtils.loadProperties().getProperty("enableMozillaKeyStore"));
		LOGGER.trace("mozillaUserProfile=" + ConfigurationUtils.loadProperties().getProperty("mozillaUserProfile"));
		
		LOGGER.trace("showCNPinDialog=" + ConfigurationUtils.loadProperties().getProperty("showCNPinDialog"));
		LOGGER.trace("log4jAppend=" + ConfigurationUtils.loadProperties().getProperty("log4jAppend"));
	}
	
	/**
	 * This method will call all the necessary log methods to send all the configure logs.
	 * @throws Exception
	 */
	public static void logAll() throws Exception {
		// User properties come before system properties, so if loadProperties throws, the
		// exception leaves logAll and the JVM and proxy lines are never written.
		logIdazkiProperties();
		logUserProperties();
		logSystemProperties();
	}
	
	/**
	 * This method is used to print the stacktrace of a exception.
	 * @param ex
	 * @return
	 */
	public static String printStackTrace(Exception ex) {
		// A null ex makes ex.getMessage() throw a NullPointerException, which the catch below logs
		// before the fallback text is returned.
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);

			String message = ex.getMessage();
			// An exception that has a message always prints its own full trace, even when it is an
			// InvocationTargetException.
			if (message != null) {
				ex.printStackTrace(pw);
			} else if (ex instanceof InvocationTargetException) {
				Throwable targetEx = ((InvocationTargetException) ex).getTargetException();
				if (targetEx instanceof Exception) {
					targetEx.printStackTrace(pw);
				} else {
					ex.printStackTrace(pw);
				}
			} else {
				ex.printStackTrace(pw);
			}

			return sw.toString();
		} catch(Exception e) {
			LOGGER.error("No se ha podido obtener la traza", e);
		}

		// Reached only through the catch block, and it returns the same text that was logged as
		// the error message.
		return "No se ha podido obtener la traza";
	}

	/**
	 * Checks whether the stack trace contains the given cause.
	 * @param stackTrace
	 * @param cause
	 * @return
	 */
	public static boolean checkTraceCause(String stackTrace, String cause) {
		// Plain case-sensitive substring test; a null stackTrace or a null cause throws a
		// NullPointerException.
		return stackTrace.contains(cause);
	}
}
