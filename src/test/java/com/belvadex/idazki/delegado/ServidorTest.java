/*
 * What the splash screen does with a transaction URI, run as users start the program against the
 * stand-in server of stubs/: the server's versions (the version notices), the transaction's
 * language, a server that is not there, HTTPS with the truststore of the settings folder, and the
 * proxy of the settings. With no token nor anything else, the routes end at the PKCS#12 question.
 */
package com.belvadex.idazki.delegado;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvadex.idazki.delegado.pruebas.Entorno;
import com.belvadex.idazki.delegado.pruebas.Entorno.Identidad;
import com.belvadex.idazki.delegado.pruebas.Entorno.Resultado;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ServidorTest {

	/**
	 * These texts are a window's title followed by the start of its body, as the PASO lines log
	 * them.
	 */
	private static final String PREGUNTA_ES = "Certificado en fichero ¿Desea firmar con un certificado guardado en un fichero";
	private static final String PREGUNTA_EU = "Fitxategiko ziurtagiria Fitxategi batean (.p12 edo .pfx) gordetako ziurtagiri";
	private static final String ACTUALIZABLE = "Hay disponible una nueva versión";
	private static final String DEMASIADO_NUEVA = "La versión instalada es posterior a la máxima";
	private static final String DEMASIADO_ANTIGUA = "La versión instalada es anterior a la mínima";
	private static final String ERROR_CONEXION = "Error de conexión No se ha podido conectar con el servicio de firma";

	@Test
	void versionVigenteSigueHastaLasRutasEnElIdiomaDelServidor() throws Exception {
		// null: el servidor no da configuracion y se sigue en el idioma por defecto
		for (Map.Entry<String, String> idioma : Map.of("es", PREGUNTA_ES, "eu", PREGUNTA_EU, "null", PREGUNTA_ES).entrySet()) {
			try (Entorno entorno = new Entorno()) {
				// The server is started with the language for the transaction, and the question
				// that ends the routes is cancelled.
				Resultado resultado = entorno.ejecutar(servidor(entorno, "--idioma=" + idioma.getKey()), "dialogo | cancelar");
				assertEquals(0, resultado.codigo, resultado.salida);
				// The question must come in the language the server gave: Basque for eu, Spanish
				// for es and also when no setting comes back.
				assertTrue(resultado.salida.contains("PASO dialogo | cancelar | " + idioma.getValue()), resultado.salida);
				// The -1 limit keeps trailing empty pieces, so an occurrence at the very end still
				// counts; exactly one VENTANA otra, the splash, means no notice window was shown.
				assertEquals(1, resultado.salida.split("VENTANA otra", -1).length - 1, "solo la pantalla de inicio: " + resultado.salida);
			}
		}
	}

	@Test
	void versionesFueraDeRangoMuestranSuAvisoYSigue() throws Exception {
		// Each key gives the server's three versions, read against the installed 4.0.9 the
		// start-up test expects: 4.0.10 above it in the middle slot gives the update notice, 4.1.0
		// above it in the first slot the too-old one, and 4.0.8 below it in the last slot the
		// too-new one.
		Map<String, String> casos = Map.of("4.0.0,4.0.10,4.9.9", ACTUALIZABLE, "4.1.0,4.0.9,4.9.9", DEMASIADO_ANTIGUA,
				"4.0.0,4.0.9,4.0.8", DEMASIADO_NUEVA);
		for (Map.Entry<String, String> caso : casos.entrySet()) {
			try (Entorno entorno = new Entorno()) {
				Resultado resultado = entorno.ejecutar(servidor(entorno, "--versiones=" + caso.getKey()),
						caso.getValue() + " | aceptar", "dialogo | cancelar");
				assertEquals(0, resultado.codigo, resultado.salida);
				assertTrue(resultado.salida.contains("PASO " + caso.getValue()), resultado.salida);
				assertTrue(resultado.salida.contains("PASO dialogo | cancelar | " + PREGUNTA_ES), resultado.salida);
				for (String aviso : List.of(ACTUALIZABLE, DEMASIADO_ANTIGUA, DEMASIADO_NUEVA)) {
					// Only the case's own notice may appear and the other two must not; the key is
					// the failure message.
					assertEquals(aviso.equals(caso.getValue()), resultado.salida.contains("VENTANA otra | " + aviso), caso.getKey());
				}
			}
		}
	}

	@Test
	void sinServidorMuestraElErrorDeConexionYTermina() throws Exception {
		try (Entorno entorno = new Entorno()) {
			int puerto;
			// Opening a server socket on port 0 takes a free port, and closing it at once leaves
			// nothing listening there, so the connection is refused.
			try (ServerSocket libre = new ServerSocket(0)) {
				puerto = libre.getLocalPort();
			}
			String uri = "idazki://transaction?url=http://127.0.0.1:" + puerto + "/idazki&id=T1";
			Resultado resultado = entorno.ejecutar(uri, "dialogo | aceptar");
			assertEquals(0, resultado.codigo, resultado.salida);
			assertTrue(resultado.salida.contains("PASO dialogo | aceptar | " + ERROR_CONEXION), resultado.salida);
			// After the connection error the run ends before the routes, so the question never
			// appears.
			assertFalse(resultado.salida.contains(PREGUNTA_ES), resultado.salida);
			// Un tiempo de espera no numerico: el cliente REST no se construye y la causa sale como error
			entorno.ajustes("connectTimeOut", "abc");
			resultado = entorno.ejecutar(uri, "dialogo | aceptar");
			// The user sees the same connection error as before; only the log tells the two causes
			// apart.
			assertTrue(resultado.salida.contains("PASO dialogo | aceptar | " + ERROR_CONEXION), resultado.salida);
			assertTrue(resultado.salida.contains("ERROR TransactionManager - Error al inicializar el cliente REST: java.lang.NumberFormatException"),
					resultado.salida);
		}
	}

	@Test
	void httpsSoloConElCertificadoEnElTruststoreDeLosAjustes() throws Exception {
		try (Entorno entorno = new Entorno()) {
			Identidad ca = entorno.autoridad("CN=AC Servidor,O=Demo,C=ES");
			Path almacen = entorno.p12("servidor", "secreto", new String[] { "servidor" }, entorno.usuario(ca, "CN=127.0.0.1"));
			String uri = entorno.servidor(entorno.pem(ca.certificado(), "ca"), 1, "--almacen=" + almacen, "--clave=secreto");
			assertTrue(uri.contains("url=https://"), uri);

			// The truststore first holds an unrelated authority, so the handshake fails and the
			// connection error window shows.
			truststore(entorno.home.resolve(".idazki/truststore.p12"), entorno.autoridad("CN=Otra AC,O=Demo,C=ES").certificado());
			Resultado sinConfianza = entorno.ejecutar(uri, "dialogo | aceptar");
			assertTrue(sinConfianza.salida.contains("PASO dialogo | aceptar | " + ERROR_CONEXION), sinConfianza.salida);

			// Writing over the same file with the server's authority lets the next run connect and
			// reach the question.
			truststore(entorno.home.resolve(".idazki/truststore.p12"), ca.certificado());
			Resultado conConfianza = entorno.ejecutar(uri, "dialogo | cancelar");
			assertEquals(0, conConfianza.codigo, conConfianza.salida);
			assertTrue(conConfianza.salida.contains("PASO dialogo | cancelar | " + PREGUNTA_ES), conConfianza.salida);
		}
	}

	@Test
	void lasLlamadasPasanPorElProxyDeLosAjustes() throws Exception {
		// The proxy socket is bound to loopback and closed with the test, which ends the accept
		// loop of the proxy thread.
		try (Entorno entorno = new Entorno(); ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			String uri = servidor(entorno);
			int puerto = Integer.parseInt(uri.replaceAll(".*127\\.0\\.0\\.1:(\\d+)/.*", "$1"));
			List<String> peticiones = proxy(proxy, puerto);
			entorno.ajustes("proxy", "127.0.0.1:" + proxy.getLocalPort());
			Resultado resultado = entorno.ejecutar(uri.replace("127.0.0.1", "idazki.prueba"), "dialogo | cancelar");
			assertEquals(0, resultado.codigo, resultado.salida);
			assertTrue(resultado.salida.contains("PASO dialogo | cancelar | " + PREGUNTA_ES), resultado.salida);
			// Through a proxy the request line carries the absolute URI with the host name, which
			// shows the call took the proxy.
			assertTrue(peticiones.contains("GET http://idazki.prueba:" + puerto + "/idazki/version/info/get HTTP/1.1"),
					peticiones.toString());
		}
	}

	/** El servidor de stubs/ con la transaccion T1 de un documento; devuelve su URI. */
	private static String servidor(final Entorno entorno, final String... argumentos) throws Exception {
		// A fresh test authority whose certificate is written as the ca file and passed to the
		// server, with one document in the transaction.
		return entorno.servidor(entorno.pem(entorno.autoridad("CN=AC Prueba,O=Demo,C=ES").certificado(), "ca"), 1, argumentos);
	}

	/** Un truststore PKCS#12 (clave changeit) con este certificado. */
	private static void truststore(final Path ruta, final X509Certificate certificado) throws Exception {
		// load(null, null) creates an empty store, which must happen before any entry is added.
		KeyStore almacen = KeyStore.getInstance("PKCS12");
		almacen.load(null, null);
		almacen.setCertificateEntry("servidor", certificado);
		try (OutputStream os = Files.newOutputStream(ruta)) {
			almacen.store(os, "changeit".toCharArray());
		}
	}

	/**
	 * Un proxy HTTP minimo: anota la primera linea de cada conexion (la peticion con la URI
	 * absoluta) y pasa los bytes en los dos sentidos al puerto del servidor en 127.0.0.1.
	 */
	private static List<String> proxy(final ServerSocket escucha, final int destino) {
		// Copy-on-write because proxy threads add to the list while the test thread reads it.
		List<String> peticiones = new CopyOnWriteArrayList<>();
		hilo(() -> {
			while (true) {
				// accept throws once the listening socket is closed; the wrapper in hilo swallows
				// it, which ends this loop.
				Socket cliente = escucha.accept();
				hilo(() -> {
					// Both sockets are closed when the server-to-client copy at the end of this
					// block returns.
					try (cliente; Socket servidor = new Socket(InetAddress.getLoopbackAddress(), destino)) {
						StringBuilder linea = new StringBuilder();
						InputStream entrada = cliente.getInputStream();
						// Reads byte by byte up to '\n'; a '\r' before it stays in linea, so trim
						// drops it for the record while linea + "\n" sends the line ending on
						// unchanged.
						for (int c = entrada.read(); c >= 0 && c != '\n'; c = entrada.read()) {
							linea.append((char) c);
						}
						peticiones.add(linea.toString().trim());
						// The request line is resent as read, absolute URI included; the rest of
						// the request follows from the client as it comes.
						servidor.getOutputStream().write((linea + "\n").getBytes());
						// Client-to-server copying runs on its own thread while this thread copies
						// the answer back, so neither direction waits for the other.
						hilo(() -> entrada.transferTo(servidor.getOutputStream()));
						servidor.getInputStream().transferTo(cliente.getOutputStream());
					}
				});
			}
		});
		return peticiones;
	}

	private interface Tarea {
		void run() throws Exception;
	}

	private static void hilo(final Tarea tarea) {
		Thread hilo = new Thread(() -> {
			try {
				tarea.run();
			} catch (Exception e) {
				// la conexion o el proxy se han cerrado
			}
		});
		// Daemon threads never keep the test JVM from exiting, even while blocked in accept or a
		// copy.
		hilo.setDaemon(true);
		hilo.start();
	}
}
