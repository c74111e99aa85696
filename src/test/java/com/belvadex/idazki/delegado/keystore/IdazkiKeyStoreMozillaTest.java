/*
 * Reads a Firefox profile made with certutil/pk12util (empty primary password) in a temporary
 * user.home, found through ~/.mozilla/firefox/profiles.ini as Firefox leaves it: the store lists
 * the profile's signing certificate and signs a hash with its key through the base class. NSS is
 * initialised once per JVM, so both tests use the same profile.
 */
package com.belvadex.idazki.delegado.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.belvadex.idazki.delegado.firefox.constants.OS;
import com.belvadex.idazki.delegado.firefox.util.OsUtils;
import com.belvadex.idazki.delegado.model.Certificado;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both tests share one store opened in setup, because NSS is initialised only once per JVM.
 */
class IdazkiKeyStoreMozillaTest {

	@TempDir
	static Path temporal;

	private static String userHome;
	private static IdazkiKeyStoreMozilla almacen;

	@BeforeAll
	static void crearPerfil() throws Exception {
		// Without Linux and the NSS tools the assumption aborts setup, and both tests are reported
		// as skipped.
		assumeTrue(OsUtils.getInstance().getOS() == OS.LINUX && enPath("certutil") && enPath("pk12util"),
				"Hace falta libnss3-tools");
		Path home = temporal.resolve("home");
		Path firefox = Files.createDirectories(home.resolve(".mozilla/firefox"));
		Path perfil = Files.createDirectories(firefox.resolve("x1y2z3.default-release"));
		// The second profile folder stays empty; it only gives profiles.ini a competing Default=1
		// entry.
		Files.createDirectories(firefox.resolve("otro.default"));
		// El [Install...] manda sobre el Default=1 del otro perfil
		Files.writeString(firefox.resolve("profiles.ini"), "[Profile1]\nName=default\nIsRelative=1\nPath=otro.default\nDefault=1\n\n"
				+ "[Profile0]\nName=default-release\nIsRelative=1\nPath=x1y2z3.default-release\n\n"
				+ "[Install4F96D1932A9F858E]\nDefault=x1y2z3.default-release\nLocked=1\n");

		// The certificate gets digitalSignature and nonRepudiation key usage. IdazkiKeyStoreTest
		// shows that certificates without signing usages are left out of the list.
		String p12 = temporal.resolve("ana.p12").toString();
		ejecutar(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "ana",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Ana Mozilla,O=Demo,C=ES", "-ext",
				"KeyUsage=digitalSignature,nonRepudiation", "-validity", "30", "-storetype", "PKCS12", "-keystore", p12,
				"-storepass", "secret");
		// certutil -N creates a new database in the profile with an empty password.
		ejecutar("certutil", "-N", "-d", "sql:" + perfil, "--empty-password");
		// pk12util imports the key and certificate, opening the PKCS#12 file with its password.
		// The tests later expect them under the alias "ana".
		ejecutar("pk12util", "-i", p12, "-d", "sql:" + perfil, "-W", "secret");

		userHome = System.getProperty("user.home");
		// The temporary home is set before the store is created, so the store looks for
		// profiles.ini under it.
		System.setProperty("user.home", home.toString());
		almacen = new IdazkiKeyStoreMozilla();
		// Both calls take null, since the profile has no password to supply.
		almacen.initKeyStore(null);
		almacen.loadKeyStore(null);
	}

	@AfterAll
	static void restaurar() {
		if (userHome != null) {
			System.setProperty("user.home", userHome);
			// The provider is removed only when setup got far enough to save userHome, that is,
			// when a store was created.
			Security.removeProvider("SunPKCS11-NSSCrypto-Mozilla");
		}
	}

	@Test
	void listaElCertificadoDeFirmaDelPerfil() throws Exception {
		List<Certificado> certificados = almacen.getCertificateList();

		// Exactly one certificate is expected: the profile holds only the imported identity.
		assertEquals(1, certificados.size());
		Certificado certificado = certificados.get(0);
		assertEquals("ana", certificado.getAlias());
		assertEquals("Ana Mozilla [" + certificado.getX509Certificate().getSerialNumber().toString(16) + "]",
				certificado.getNombreVisual());
	}

	@Test
	void firmaConLaClaveDelPerfilSinContrasena() throws Exception {
		byte[] documento = "documento".getBytes(StandardCharsets.UTF_8);
		// A null password is enough, because the NSS database was created with an empty one.
		PrivateKey clave = almacen.getPrivateKey(almacen, "ana", null);

		// signHash receives only the SHA-256 digest. The signature is then checked with
		// SHA256withRSA over the plain document, so it must match an ordinary signature of the
		// whole document.
		byte[] firma = almacen.signHash(clave, MessageDigest.getInstance("SHA-256").digest(documento), "SHA256");

		Signature verificacion = Signature.getInstance("SHA256withRSA");
		verificacion.initVerify(almacen.getKeyStore().getCertificate("ana").getPublicKey());
		verificacion.update(documento);
		assertTrue(verificacion.verify(firma));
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

	private static void ejecutar(final String... comando) throws Exception {
		Process proceso = new ProcessBuilder(comando).redirectErrorStream(true).start();
		// The merged output is read before waitFor. It becomes the failure message if the command
		// exits with a non-zero code.
		String salida = new String(proceso.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, proceso.waitFor(), String.join(" ", comando) + ": " + salida);
	}
}
