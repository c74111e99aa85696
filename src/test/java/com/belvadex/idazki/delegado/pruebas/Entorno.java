/*
 * Test helper: one run of the program as its users start it (./idazki-delegado.sh <URI>) in a
 * settings folder of its own (user.home points at a temporary folder), with the stand-in server of
 * stubs/, a SoftHSM2 token standing for the smart card, certificates made for the test, and
 * ConductorVentanas playing the user.
 */
package com.belvadex.idazki.delegado.pruebas;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class Entorno implements AutoCloseable {

	public static final Path PROYECTO = Paths.get("").toAbsolutePath();
	public static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";
	public static final String PIN = "1234";
	private static final long DIA = 24L * 3600 * 1000;
	private static Path agente;

	public final Path carpeta;
	public final Path home;
	public final Path registros;
	private final List<Process> procesos = new ArrayList<>();
	private Path softhsmConf;
	private int serie = 1;

	/** Lo que la ejecucion escribio y como termino. */
	public static class Resultado {
		public final int codigo;
		public final String salida;

		Resultado(final int codigo, final String salida) {
			this.codigo = codigo;
			this.salida = salida;
		}

		@Override
		public String toString() {
			return "codigo " + codigo + "\n" + salida;
		}
	}

	public Entorno() throws Exception {
		carpeta = Files.createTempDirectory("idazki-prueba");
		home = Files.createDirectories(carpeta.resolve("home"));
		registros = Files.createDirectories(carpeta.resolve("registros"));
		Files.createDirectories(home.resolve(".idazki"));
		// Sin drivers salvo que la prueba los de: la tarjeta no se prueba por defecto
		drivers();
	}

	/** Escribe el fichero de ajustes del usuario: pares clave, valor. */
	public Entorno ajustes(final String... claveValor) throws Exception {
		StringBuilder texto = new StringBuilder();
		for (int i = 0; i < claveValor.length; i += 2) {
			texto.append(claveValor[i]).append('=').append(claveValor[i + 1]).append('\n');
		}
		Files.writeString(home.resolve(".idazki/idazkiDelegado.properties"), texto);
		return this;
	}

	/** Escribe el pkcs11.properties del usuario con estos drivers para linux. */
	public Entorno drivers(final String... drivers) throws Exception {
		Files.writeString(home.resolve(".idazki/pkcs11.properties"), "linux=" + String.join(",", drivers) + "\n");
		return this;
	}

	/** Crea documentos de prueba (doc1.txt...) para el servidor. */
	public Path documentos(final int numero) throws Exception {
		Path documentos = Files.createDirectories(carpeta.resolve("documentos"));
		for (int i = 1; i <= numero; i++) {
			Files.writeString(documentos.resolve("doc" + i + ".txt"), "Documento de prueba " + i);
		}
		return documentos;
	}

	/**
	 * Arranca el servidor de stubs/ con estos argumentos ademas de los de siempre y devuelve la URI
	 * de la transaccion T1.
	 */
	public String servidor(final Path tsl, final int documentos, final String... argumentos) throws Exception {
		List<String> orden = new ArrayList<>(Arrays.asList("java", "stubs/ServidorTransacciones.java", "--id=T1",
				"--documentos=" + documentos(documentos), "--tsl=" + tsl, "--registros=" + registros));
		orden.addAll(Arrays.asList(argumentos));
		Process servidor = new ProcessBuilder(orden).directory(PROYECTO.toFile()).redirectErrorStream(true).start();
		procesos.add(servidor);
		BufferedReader lector = new BufferedReader(new InputStreamReader(servidor.getInputStream(), StandardCharsets.UTF_8));
		String linea;
		while ((linea = lector.readLine()) != null && !linea.startsWith("LISTO ")) {
			System.out.println("servidor: " + linea);
		}
		if (linea == null) {
			throw new IllegalStateException("El servidor no ha arrancado");
		}
		String url = linea.substring("LISTO ".length());
		Thread hilo = new Thread(() -> lector.lines().forEach(l -> System.out.println("servidor: " + l)));
		hilo.setDaemon(true);
		hilo.start();
		return "idazki://transaction?url=" + url + "&id=T1";
	}

	/** Las lineas de firmas.txt o errores.txt del servidor. */
	public List<String> registro(final String fichero) throws Exception {
		Path ruta = registros.resolve(fichero);
		return Files.exists(ruta) ? Files.readAllLines(ruta) : new ArrayList<>();
	}

	/**
	 * Ejecuta ./idazki-delegado.sh con esta URI (o sin ella si es null) y el guion de
	 * ConductorVentanas, y espera a que termine.
	 */
	public Resultado ejecutar(final String uri, final String... pasos) throws Exception {
		return ejecutarConPrincipal(null, uri, pasos);
	}

	public Resultado ejecutarConPrincipal(final String principal, final String uri, final String... pasos) throws Exception {
		Path guion = Files.createTempFile(carpeta, "guion", ".txt");
		Files.write(guion, Arrays.asList(pasos));
		List<String> orden = new ArrayList<>(Arrays.asList("./idazki-delegado.sh"));
		if (uri != null) {
			orden.add(uri);
		}
		ProcessBuilder constructor = new ProcessBuilder(orden).directory(PROYECTO.toFile()).redirectErrorStream(true);
		constructor.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + home + " -Didazki.guion=" + guion
				+ " -javaagent:" + agente());
		if (principal != null) {
			constructor.environment().put("IDAZKI_MAIN", principal);
		}
		if (softhsmConf != null) {
			constructor.environment().put("SOFTHSM2_CONF", softhsmConf.toString());
		}
		Path salida = carpeta.resolve("salida.txt");
		constructor.redirectOutput(salida.toFile());
		Process proceso = constructor.start();
		boolean terminado = proceso.waitFor(90, TimeUnit.SECONDS);
		if (!terminado) {
			proceso.descendants().forEach(ProcessHandle::destroyForcibly);
			proceso.destroyForcibly().waitFor();
		}
		Resultado resultado = new Resultado(terminado ? proceso.exitValue() : -1, Files.readString(salida));
		System.out.println(resultado);
		return resultado;
	}

	/** El jar del agente, hecho una vez con las clases de ConductorVentanas. */
	private static synchronized Path agente() throws Exception {
		if (agente == null) {
			agente = Files.createTempFile("conductor", ".jar");
			Manifest manifiesto = new Manifest();
			manifiesto.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			manifiesto.getMainAttributes().putValue("Premain-Class", ConductorVentanas.class.getName());
			Path clases = Paths.get(ConductorVentanas.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			String paquete = ConductorVentanas.class.getPackageName().replace('.', '/');
			try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(agente.toFile()), manifiesto)) {
				for (File clase : clases.resolve(paquete).toFile().listFiles()) {
					if (clase.getName().startsWith("ConductorVentanas")) {
						jar.putNextEntry(new JarEntry(paquete + "/" + clase.getName()));
						jar.write(Files.readAllBytes(clase.toPath()));
						jar.closeEntry();
					}
				}
			}
		}
		return agente;
	}

	/** Una identidad hecha para la prueba: la clave y la cadena (el certificado primero). */
	public static class Identidad {
		public final PrivateKey clave;
		public final X509Certificate[] cadena;

		public Identidad(final PrivateKey clave, final X509Certificate... cadena) {
			this.clave = clave;
			this.cadena = cadena;
		}

		public X509Certificate certificado() {
			return cadena[0];
		}
	}

	/** Una autoridad (autofirmada) con este nombre. */
	public Identidad autoridad(final String dn) throws Exception {
		KeyPair par = pares("RSA");
		return new Identidad(par.getPrivate(), emitir(dn, par, new X500Name(dn), par.getPrivate(), -1, 3650, true));
	}

	/**
	 * Un certificado de usuario emitido por la autoridad; usos: los bits de KeyUsage (-1 sin la
	 * extension); dias: validez desde hoy (negativos: caducado).
	 */
	public Identidad usuario(final Identidad autoridad, final String dn, final String algoritmo, final int usos, final int dias) throws Exception {
		KeyPair par = pares(algoritmo);
		X509Certificate certificado = emitir(dn, par, X500Name.getInstance(autoridad.certificado().getSubjectX500Principal().getEncoded()),
				autoridad.clave, usos, dias, false);
		return new Identidad(par.getPrivate(), certificado, autoridad.certificado());
	}

	public Identidad usuario(final Identidad autoridad, final String dn) throws Exception {
		return usuario(autoridad, dn, "RSA", KeyUsage.digitalSignature | KeyUsage.nonRepudiation, 365);
	}

	private static KeyPair pares(final String algoritmo) throws Exception {
		KeyPairGenerator generador = KeyPairGenerator.getInstance(algoritmo);
		generador.initialize("EC".equals(algoritmo) ? 256 : 2048);
		return generador.generateKeyPair();
	}

	private X509Certificate emitir(final String dn, final KeyPair par, final X500Name emisor, final PrivateKey claveEmisor,
			final int usos, final int dias, final boolean autoridad) throws Exception {
		long ahora = System.currentTimeMillis();
		Date desde = new Date(dias < 0 ? ahora + (dias - 30) * DIA : ahora - DIA);
		Date hasta = new Date(ahora + dias * DIA);
		JcaX509v3CertificateBuilder constructor = new JcaX509v3CertificateBuilder(emisor,
				BigInteger.valueOf(System.nanoTime() % 100000 * 100 + serie++), desde, hasta, new X500Name(dn), par.getPublic());
		if (autoridad) {
			constructor.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			constructor.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.digitalSignature));
		} else if (usos >= 0) {
			constructor.addExtension(Extension.keyUsage, true, new KeyUsage(usos));
		}
		constructor.addExtension(Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
		return new JcaX509CertificateConverter().getCertificate(
				constructor.build(new JcaContentSignerBuilder("SHA256withRSA").build(claveEmisor)));
	}

	/** Guarda el certificado en PEM (para la TSL del servidor o un truststore). */
	public Path pem(final X509Certificate certificado, final String nombre) throws Exception {
		Path ruta = Files.createDirectories(carpeta.resolve("certificados")).resolve(nombre + ".pem");
		Files.writeString(ruta, "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificado.getEncoded())
				+ "\n-----END CERTIFICATE-----\n");
		return ruta;
	}

	/** Guarda las identidades en un PKCS#12, cada una con su alias. */
	public Path p12(final String nombre, final String clave, final String[] alias, final Identidad... identidades) throws Exception {
		KeyStore almacen = KeyStore.getInstance("PKCS12");
		almacen.load(null, null);
		for (int i = 0; i < identidades.length; i++) {
			almacen.setKeyEntry(alias[i], identidades[i].clave, clave.toCharArray(), identidades[i].cadena);
		}
		Path ruta = carpeta.resolve(nombre + ".p12");
		try (OutputStream os = Files.newOutputStream(ruta)) {
			almacen.store(os, clave.toCharArray());
		}
		return ruta;
	}

	/**
	 * Prepara una tarjeta SoftHSM2 (su propia carpeta de tokens) con estas identidades, alias
	 * id1, id2... y el PIN 1234.
	 */
	public Entorno tarjeta(final Identidad... identidades) throws Exception {
		Path tokens = Files.createDirectories(carpeta.resolve("tokens"));
		softhsmConf = carpeta.resolve("softhsm2.conf");
		Files.writeString(softhsmConf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");
		orden("softhsm2-util", "--init-token", "--free", "--label", "prueba", "--pin", PIN, "--so-pin", "5678");
		Path configuracion = carpeta.resolve("p11.cfg");
		Files.writeString(configuracion, "name = Prueba\nlibrary = " + SOFTHSM + "\n");
		String[] alias = new String[identidades.length];
		for (int i = 0; i < identidades.length; i++) {
			alias[i] = "id" + (i + 1);
		}
		if (identidades.length > 0) {
			Path p12 = p12("tarjeta", "secreto", alias, identidades);
			orden("keytool", "-importkeystore", "-srckeystore", p12.toString(), "-srcstoretype", "PKCS12", "-srcstorepass", "secreto",
					"-destkeystore", "NONE", "-deststoretype", "PKCS11", "-providername", "SunPKCS11-Prueba", "-addprovider", "SunPKCS11",
					"-providerarg", configuracion.toString(), "-deststorepass", PIN, "-noprompt");
		}
		return drivers(SOFTHSM);
	}

	/** La configuracion de SoftHSM2 de la tarjeta, o null si no la hay. */
	public Path getSofthsmConf() {
		return softhsmConf;
	}

	/** Ejecuta una orden del sistema (con SOFTHSM2_CONF) y falla si no termina bien. */
	public String orden(final String... orden) throws Exception {
		ProcessBuilder constructor = new ProcessBuilder(orden).redirectErrorStream(true);
		if (softhsmConf != null) {
			constructor.environment().put("SOFTHSM2_CONF", softhsmConf.toString());
		}
		Process proceso = constructor.start();
		String salida = new String(proceso.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (proceso.waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", orden) + ":\n" + salida);
		}
		return salida;
	}

	@Override
	public void close() {
		for (Process proceso : procesos) {
			proceso.descendants().forEach(ProcessHandle::destroyForcibly);
			proceso.destroyForcibly();
		}
	}
}
