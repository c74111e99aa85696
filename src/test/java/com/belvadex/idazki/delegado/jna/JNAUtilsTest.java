/*
 * Lists through JNAUtils the two certificates of a SoftHSM token created in a temporary folder.
 * SoftHSM reads SOFTHSM2_CONF from the process environment when C_Initialize runs, so the test sets
 * it with the C library's setenv (restored afterwards), and loads a copy of libsofthsm2.so so the
 * module is not shared with any other SoftHSM user in the same JVM. The driver list comes from the
 * pkcs11.properties of a temporary user.home.
 */
package com.belvadex.idazki.delegado.jna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.belvadex.idazki.delegado.firefox.constants.OS;
import com.belvadex.idazki.delegado.firefox.util.OsUtils;
import com.sun.jna.platform.unix.LibC;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JNAUtilsTest {

	/**
	 * If this library is missing, the assumption in crearToken skips every test instead of failing
	 * them.
	 */
	private static final Path SOFTHSM = Paths.get("/usr/lib/softhsm/libsofthsm2.so");

	@TempDir
	static Path temporal;

	/**
	 * The original values are saved for restaurar. userHome stays null when the assumption skipped
	 * setup, and restaurar uses that to skip restoring.
	 */
	private static String userHome;
	private static String softhsmConf;

	@BeforeAll
	static void crearToken() throws Exception {
		assumeTrue(OsUtils.getInstance().getOS() == OS.LINUX && Files.isRegularFile(SOFTHSM)
				&& enPath("softhsm2-util") && enPath("pkcs11-tool"), "Hacen falta softhsm2 y opensc");

		Path tokens = Files.createDirectories(temporal.resolve("tokens"));
		Path conf = temporal.resolve("softhsm2.conf");
		// The configuration puts the token directory inside the temporary folder, uses the file
		// object store, and logs only errors.
		Files.writeString(conf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");
		Path modulo = Files.copy(SOFTHSM, temporal.resolve("libsofthsm2-test.so"));

		// --free places the token in the first free slot. The user PIN 1234 is the one pkcs11-tool
		// logs in with below.
		ejecutar(conf, "softhsm2-util", "--init-token", "--free", "--label", "test", "--pin", "1234", "--so-pin", "5678");
		// For each name, keytool makes a key pair in a PKCS#12 file and exports its certificate as
		// DER. pkcs11-tool then writes only that certificate, not the key, into the token under
		// the name as label.
		for (String nombre : new String[] { "Ana", "Eva" }) {
			String p12 = temporal.resolve(nombre + ".p12").toString();
			String der = temporal.resolve(nombre + ".der").toString();
			// The keytool used is the one of the JDK running the tests.
			String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
			ejecutar(conf, keytool, "-genkeypair", "-alias", nombre, "-keyalg", "RSA", "-keysize", "2048",
					"-dname", "CN=" + nombre + " Test,C=ES", "-validity", "30", "-storetype", "PKCS12",
					"-keystore", p12, "-storepass", "secret");
			ejecutar(conf, keytool, "-exportcert", "-alias", nombre, "-keystore", p12, "-storepass", "secret", "-file", der);
			ejecutar(conf, "pkcs11-tool", "--module", modulo.toString(), "--token-label", "test", "--login", "--pin",
					"1234", "--write-object", der, "--type", "cert", "--label", nombre);
		}

		Path home = temporal.resolve("home");
		Files.createDirectories(home.resolve(".idazki"));
		// The first driver entry does not exist, so JNAUtils must move past it and use the copied
		// module. ISO-8859-1 is the encoding Properties.load uses for byte streams.
		Files.writeString(home.resolve(".idazki/pkcs11.properties"), "linux=/no/existe.so," + modulo + "\n",
				StandardCharsets.ISO_8859_1);
		userHome = System.getProperty("user.home");
		// user.home is switched only after every subprocess has run, so the command-line tools
		// never see the temporary home.
		System.setProperty("user.home", home.toString());
		softhsmConf = System.getenv("SOFTHSM2_CONF");
		// The last argument, 1, overwrites any existing value. Java's System.getenv keeps its own
		// snapshot, but native code loaded later reads this change.
		LibC.INSTANCE.setenv("SOFTHSM2_CONF", conf.toString(), 1);
	}

	@AfterAll
	static void restaurar() {
		if (userHome != null) {
			System.setProperty("user.home", userHome);
			// If the variable was unset before the tests, it is unset again instead of being set
			// to a null value.
			if (softhsmConf != null) {
				LibC.INSTANCE.setenv("SOFTHSM2_CONF", softhsmConf, 1);
			} else {
				LibC.INSTANCE.unsetenv("SOFTHSM2_CONF");
			}
		}
	}

	@Test
	void listaLosCertificadosDelTokenConSuNombreVisual() throws Exception {
		List<String> subjects = JNAUtils.getSubjectsPKCS11();

		// The list is sorted because the order in which the token returns its objects is not
		// fixed. Each entry is the CN followed by the serial in hex.
		assertEquals(List.of("Ana Test [" + serie("Ana") + "]", "Eva Test [" + serie("Eva") + "]"),
				subjects.stream().sorted().toList());
	}

	private static String serie(final String nombre) throws Exception {
		try (InputStream is = new FileInputStream(temporal.resolve(nombre + ".der").toFile())) {
			BigInteger serie = ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is))
					.getSerialNumber();
			// BigInteger.toString(16) gives lowercase hex without leading zeros, matching the
			// bracketed serial in the expected names.
			return serie.toString(16);
		}
	}

	private static boolean enPath(final String programa) {
		// The helper looks for an executable file with this name in each PATH directory.
		for (String carpeta : System.getenv("PATH").split(File.pathSeparator)) {
			if (new File(carpeta, programa).canExecute()) {
				return true;
			}
		}
		return false;
	}

	private static void ejecutar(final Path conf, final String... comando) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(comando).redirectErrorStream(true);
		// Every subprocess gets SOFTHSM2_CONF in its own environment, independent of the test
		// JVM's environment.
		pb.environment().put("SOFTHSM2_CONF", conf.toString());
		Process proceso = pb.start();
		// The merged output is read fully before waitFor, so a full pipe cannot stall the child.
		// On a non-zero exit the output becomes the failure message.
		String salida = new String(proceso.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, proceso.waitFor(), String.join(" ", comando) + ": " + salida);
	}
}
