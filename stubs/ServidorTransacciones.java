/*
 * Servidor de transacciones de sustitución: a stand-in for the REST transaction server, for trying
 * and testing the client (TransactionManager) on this machine. It was written from the client's
 * calls, not from the real server. One transaction, documents from a
 * folder, certificates trusted against a small TSL, signatures checked and recorded in files.
 *
 * Run (JDK 17, source-launch mode, no dependencies):
 *   java stubs/ServidorTransacciones.java --id=T --documentos=DIR --tsl=DIR|FILE[,FILE...] --registros=DIR
 *        [--puerto=0] [--base=/idazki] [--idioma=es|eu|null] [--versiones=MIN,ULTIMA,MAX]
 *        [--algoritmo=SHA1|SHA256|SHA384|SHA512] [--almacen=KEYSTORE.p12 --clave=PASSWORD]
 *   --puerto     port on 127.0.0.1 (0 = any free port; default 0)
 *   --base       base path (default /idazki)
 *   --id         transaction id
 *   --documentos folder; each regular file is one document, sorted by name
 *   --idioma     language announced by configuration/get (default es; null: no configuration)
 *   --versiones  minimum, latest and maximum version (default 4.0.0,4.0.9,4.9.9)
 *   --algoritmo  digest algorithm as DigestAlgorithm names it (default SHA256)
 *   --tsl        trusted issuer certificates: a folder, or a comma-separated list of files (PEM or DER)
 *   --registros  folder for firmas.txt (one "<document> VALIDA|NO_VALIDA" line per document) and
 *                errores.txt (one line per error/add)
 *   --almacen, --clave  PKCS#12 key store and its password: serve HTTPS instead of HTTP
 * When ready it prints one line "LISTO <base URL>"; then one line per request.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorTransacciones {

	private static final PrintStream SALIDA = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

	private static final String JSON = "application/json; charset=UTF-8";

	private final Map<String, String> opciones;
	private final String base;
	private final String id;
	private final List<Path> documentos;
	private final String algoritmo;
	private final List<X509Certificate> tsl;
	private final Path registros;
	private X509Certificate certificado;

	public static void main(String[] args) throws Exception {
		Map<String, String> opciones = new HashMap<>(Map.of("puerto", "0", "base", "/idazki", "idioma", "es",
				"versiones", "4.0.0,4.0.9,4.9.9", "algoritmo", "SHA256"));
		for (String arg : args) {
			int igual = arg.indexOf('=');
			if (!arg.startsWith("--") || igual < 0) {
				uso("argumento no válido: " + arg);
			}
			opciones.put(arg.substring(2, igual), arg.substring(igual + 1));
		}
		for (String obligatoria : List.of("id", "documentos", "tsl", "registros")) {
			if (!opciones.containsKey(obligatoria)) {
				uso("falta --" + obligatoria);
			}
		}
		if (!List.of("es", "eu", "null").contains(opciones.get("idioma"))) {
			uso("--idioma debe ser es, eu o null");
		}
		if (!List.of("SHA1", "SHA256", "SHA384", "SHA512").contains(opciones.get("algoritmo"))) {
			uso("--algoritmo debe ser SHA1, SHA256, SHA384 o SHA512");
		}
		if (opciones.get("versiones").split(",", -1).length != 3) {
			uso("--versiones debe ser MIN,ULTIMA,MAX");
		}
		if (opciones.containsKey("almacen") != opciones.containsKey("clave")) {
			uso("--almacen y --clave van juntos");
		}
		new ServidorTransacciones(opciones).arrancar();
	}

	private static void uso(String mensaje) {
		System.err.println(mensaje);
		System.err.println("uso: java ServidorTransacciones.java --id=T --documentos=DIR --tsl=DIR|FICHERO[,FICHERO...] --registros=DIR"
				+ " [--puerto=0] [--base=/idazki] [--idioma=es|eu|null] [--versiones=MIN,ULTIMA,MAX]"
				+ " [--algoritmo=SHA1|SHA256|SHA384|SHA512] [--almacen=ALMACEN.p12 --clave=CLAVE]");
		System.exit(2);
	}

	private ServidorTransacciones(Map<String, String> opciones) throws Exception {
		this.opciones = opciones;
		String ruta = ("/" + opciones.get("base")).replaceAll("/+", "/");
		this.base = ruta.endsWith("/") ? ruta.substring(0, ruta.length() - 1) : ruta;
		this.id = opciones.get("id");
		this.algoritmo = opciones.get("algoritmo");
		try (Stream<Path> ficheros = Files.list(Path.of(opciones.get("documentos")))) {
			this.documentos = ficheros.filter(Files::isRegularFile).sorted().toList();
		}
		this.tsl = cargarTsl(opciones.get("tsl"));
		this.registros = Files.createDirectories(Path.of(opciones.get("registros")));
	}

	private static List<X509Certificate> cargarTsl(String valor) throws Exception {
		List<Path> ficheros = new ArrayList<>();
		for (String elemento : valor.split(",")) {
			Path ruta = Path.of(elemento);
			if (Files.isDirectory(ruta)) {
				try (Stream<Path> contenido = Files.list(ruta)) {
					contenido.filter(Files::isRegularFile).sorted().forEach(ficheros::add);
				}
			} else {
				ficheros.add(ruta);
			}
		}
		CertificateFactory fabrica = CertificateFactory.getInstance("X.509");
		List<X509Certificate> certificados = new ArrayList<>();
		for (Path fichero : ficheros) {
			try (InputStream entrada = Files.newInputStream(fichero)) {
				for (Certificate c : fabrica.generateCertificates(entrada)) {
					certificados.add((X509Certificate) c);
				}
			} catch (Exception e) {
				System.err.println("TSL: se ignora " + fichero + ": " + e.getMessage());
			}
		}
		return certificados;
	}

	private void arrancar() throws Exception {
		InetSocketAddress direccion = new InetSocketAddress("127.0.0.1", Integer.parseInt(opciones.get("puerto")));
		HttpServer servidor;
		if (opciones.containsKey("almacen")) {
			char[] clave = opciones.get("clave").toCharArray();
			KeyStore almacen = KeyStore.getInstance("PKCS12");
			try (InputStream entrada = Files.newInputStream(Path.of(opciones.get("almacen")))) {
				almacen.load(entrada, clave);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(almacen, clave);
			SSLContext contexto = SSLContext.getInstance("TLS");
			contexto.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(direccion, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(contexto));
			servidor = https;
		} else {
			servidor = HttpServer.create(direccion, 0);
		}
		servidor.createContext("/", this::atender);
		servidor.start();
		String esquema = opciones.containsKey("almacen") ? "https" : "http";
		SALIDA.println("LISTO " + esquema + "://127.0.0.1:" + servidor.getAddress().getPort() + base);
		SALIDA.flush();
	}

	private void atender(HttpExchange peticion) throws IOException {
		int estado;
		String metodo = peticion.getRequestMethod();
		String ruta = peticion.getRequestURI().getRawPath().replaceAll("/+", "/");
		try {
			byte[] cuerpo = peticion.getRequestBody().readAllBytes();
			estado = responder(peticion, metodo, ruta, new String(cuerpo, StandardCharsets.UTF_8));
		} catch (Exception e) {
			estado = 500;
			System.err.println("Error en " + metodo + " " + ruta + ": " + e);
			if (peticion.getResponseCode() < 0) {
				peticion.sendResponseHeaders(500, -1);
			}
		} finally {
			peticion.close();
		}
		SALIDA.println(metodo + " " + ruta + " -> " + estado);
	}

	private int responder(HttpExchange peticion, String metodo, String ruta, String cuerpo) throws Exception {
		if (!ruta.startsWith(base + "/")) {
			return enviar(peticion, 404, null);
		}
		String[] partes = ruta.substring(base.length() + 1).split("/");
		for (int i = 0; i < partes.length; i++) {
			partes[i] = URLDecoder.decode(partes[i].replace("+", "%2B"), StandardCharsets.UTF_8);
		}
		String operacion;
		if (partes.length == 3 && "version".equals(partes[0])) {
			operacion = String.join("/", partes);
		} else if (partes.length >= 4 && partes.length <= 5 && "transactions".equals(partes[0]) && id.equals(partes[1])) {
			operacion = String.join("/", List.of(partes).subList(2, partes.length));
		} else {
			return enviar(peticion, 404, null);
		}
		String esperado = switch (operacion) {
			case "version/info/get", "configuration/get", "input/count/get" -> "GET";
			case "hash/get" -> "PUT";
			case "signature/patch", "error/add" -> "POST";
			default -> null;
		};
		if (esperado == null) {
			return enviar(peticion, 404, null);
		}
		if (!esperado.equals(metodo)) {
			return enviar(peticion, 405, null);
		}
		switch (operacion) {
			case "version/info/get": {
				String[] v = opciones.get("versiones").split(",", -1);
				return enviar(peticion, 200, "{\"minimumVersion\":" + texto(v[0]) + ",\"latestVersion\":" + texto(v[1])
						+ ",\"maximumVersion\":" + texto(v[2]) + "}");
			}
			case "configuration/get":
				return enviar(peticion, 200, "null".equals(opciones.get("idioma")) ? "null"
						: "{\"lang\":" + texto(opciones.get("idioma")) + "}");
			case "input/count/get":
				return enviar(peticion, 200, String.valueOf(documentos.size()));
			case "hash/get":
				return hashes(peticion, formulario(cuerpo).get("x509"));
			case "signature/patch":
				return firmas(peticion, cuerpo);
			default: {
				String mensaje = formulario(cuerpo).getOrDefault("error-message", "");
				registrar("errores.txt", List.of(mensaje.replaceAll("[\\r\\n]+", " ")));
				return enviar(peticion, 200, null);
			}
		}
	}

	private int hashes(HttpExchange peticion, String x509) throws Exception {
		X509Certificate recibido;
		try {
			recibido = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(x509)));
		} catch (Exception e) {
			System.err.println("hash/get: certificado no válido: " + e);
			return enviar(peticion, 400, null);
		}
		certificado = deConfianza(recibido) ? recibido : null;
		if (certificado == null) {
			return enviar(peticion, 200, "null");
		}
		String nombreDigest = "SHA1".equals(algoritmo) ? "SHA-1" : "SHA-" + algoritmo.substring(3);
		StringBuilder json = new StringBuilder("[");
		for (Path documento : documentos) {
			byte[] digest = MessageDigest.getInstance(nombreDigest).digest(Files.readAllBytes(documento));
			String nombre = documento.getFileName().toString();
			int punto = nombre.lastIndexOf('.');
			String tipo = punto > 0 && punto < nombre.length() - 1 ? nombre.substring(punto + 1).toLowerCase() : "bin";
			json.append(json.length() > 1 ? "," : "").append("{\"digestValue\":").append(texto(Base64.getEncoder().encodeToString(digest)))
					.append(",\"digestAlgorithm\":").append(texto(algoritmo)).append(",\"type\":").append(texto(tipo)).append("}");
		}
		return enviar(peticion, 200, json.append("]").toString());
	}

	private boolean deConfianza(X509Certificate recibido) {
		for (X509Certificate emisor : tsl) {
			if (emisor.getSubjectX500Principal().equals(recibido.getIssuerX500Principal())) {
				try {
					recibido.verify(emisor.getPublicKey());
					return true;
				} catch (Exception e) {
					// otro certificado de la TSL con el mismo nombre puede verificarla
				}
			}
		}
		return false;
	}

	private int firmas(HttpExchange peticion, String cuerpo) throws Exception {
		String contenido = cuerpo.strip();
		if (!contenido.startsWith("[") || !contenido.endsWith("]")) {
			return enviar(peticion, 400, null);
		}
		contenido = contenido.substring(1, contenido.length() - 1).strip();
		List<String> recibidas = new ArrayList<>();
		if (!contenido.isEmpty()) {
			for (String elemento : contenido.split(",", -1)) {
				String valor = elemento.strip();
				recibidas.add(valor.length() >= 2 && valor.startsWith("\"") && valor.endsWith("\"")
						? valor.substring(1, valor.length() - 1).replace("\\/", "/") : null);
			}
		}
		List<String> lineas = new ArrayList<>();
		for (int i = 0; i < documentos.size(); i++) {
			boolean valida = i < recibidas.size() && recibidas.get(i) != null && verificar(documentos.get(i), recibidas.get(i));
			lineas.add(documentos.get(i).getFileName() + (valida ? " VALIDA" : " NO_VALIDA"));
		}
		registrar("firmas.txt", lineas);
		return enviar(peticion, 200, null);
	}

	private boolean verificar(Path documento, String firmaBase64) {
		if (certificado == null) {
			return false;
		}
		String clave = certificado.getPublicKey().getAlgorithm();
		String sufijo = "RSA".equals(clave) ? "withRSA" : "EC".equals(clave) ? "withECDSA" : null;
		if (sufijo == null) {
			return false;
		}
		try {
			Signature firma = Signature.getInstance(algoritmo + sufijo);
			firma.initVerify(certificado.getPublicKey());
			firma.update(Files.readAllBytes(documento));
			return firma.verify(Base64.getDecoder().decode(firmaBase64));
		} catch (Exception e) {
			return false;
		}
	}

	private static Map<String, String> formulario(String cuerpo) {
		Map<String, String> campos = new HashMap<>();
		for (String par : cuerpo.split("&")) {
			int igual = par.indexOf('=');
			if (igual > 0) {
				campos.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
						URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
			}
		}
		return campos;
	}

	private void registrar(String fichero, List<String> lineas) throws IOException {
		Files.write(registros.resolve(fichero), lineas, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static String texto(String valor) {
		StringBuilder json = new StringBuilder("\"");
		for (char c : valor.toCharArray()) {
			if (c == '"' || c == '\\') {
				json.append('\\').append(c);
			} else if (c < 0x20) {
				json.append(String.format("\\u%04x", (int) c));
			} else {
				json.append(c);
			}
		}
		return json.append('"').toString();
	}

	private static int enviar(HttpExchange peticion, int estado, String json) throws IOException {
		if (json == null) {
			peticion.sendResponseHeaders(estado, -1);
			return estado;
		}
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		peticion.getResponseHeaders().set("Content-Type", JSON);
		peticion.sendResponseHeaders(estado, bytes.length);
		peticion.getResponseBody().write(bytes);
		return estado;
	}
}
