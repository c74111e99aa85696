/*
 * Key store backed by the Firefox profile's NSS database (cert9.db/key4.db), read through SunPKCS11
 * in NSS mode. initKeyStore finds the profile (the mozillaUserProfile setting, else the default
 * profile named in profiles.ini) and the folder holding the NSS libraries (the system's on Linux,
 * Firefox's own on Windows and macOS), configures the provider read-only on the profile's key
 * slot and registers it. loadKeyStore logs in with the password given (empty for profiles without
 * a primary password). Signing goes through the base class.
 */
package com.belvadex.idazki.delegado.keystore;

import com.belvadex.idazki.delegado.firefox.constants.OS;
import com.belvadex.idazki.delegado.firefox.util.OsUtils;
import com.belvadex.idazki.delegado.utils.ConfigurationUtils;
import com.belvadex.idazki.delegado.utils.Constantes;
import com.belvadex.idazki.delegado.utils.DelegadoUtils;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementaci&oacute;n KeyStore: almac&eacute;n de certificados de Mozilla Firefox (NSS)
 */
public class IdazkiKeyStoreMozilla extends IdazkiKeyStore {

	private static final Logger LOGGER = LogManager.getLogger(IdazkiKeyStoreMozilla.class);

	private static final String NOMBRE_CONFIG = "NSSCrypto-Mozilla";
	private static final String NOMBRE_PROVIDER = "SunPKCS11-" + NOMBRE_CONFIG;
	private static final String PROFILES_INI = "profiles.ini";
	private static final String FIREFOX_REGISTRO = "SOFTWARE\\Mozilla\\Mozilla Firefox";

	/**
	 * NSS is initialised once per process and its key slot accepts a single SunPKCS11 provider
	 * ("Secmod module already configured" otherwise), so the provider made by the first
	 * initKeyStore is kept and reused by later ones.
	 */
	private static Provider providerNss;

	/**
	 * Windows: DLLs of Firefox's folder loaded before the provider, each after the ones it depends
	 * on (C runtimes, mozglue, NSPR, NSS utilities, SQLite, then NSS). Recent Firefox versions fold
	 * several of them into nss3.dll, so the absent ones are skipped.
	 */
	private static final String[] DLLS_WINDOWS = { Constantes.MSVCR100_DLL, Constantes.MSVCP100_DLL,
			Constantes.MSVCR120_DLL, Constantes.MSVCP120_DLL, Constantes.MSVCR140_DLL, Constantes.MSVCP140_DLL,
			Constantes.MOZCRT19_DLL, Constantes.MOZGLUE_DLL, Constantes.NSPR4_DLL, Constantes.PLC4_DLL,
			Constantes.PLDS4_DLL, Constantes.NSSUTIL3_DLL, Constantes.MOZSQLITE3_DLL, Constantes.SQLITE3_DLL,
			Constantes.MOZUTILS_DLL, Constantes.NSS3_DLL, Constantes.NSSDBM3_DLL, Constantes.FREEBL3_DLL };

	@Override
	void initKeyStore(final String config) throws NoSuchAlgorithmException, CertificateException, IOException,
			KeyStoreException, NoSuchProviderException {
		final OS os = OsUtils.getInstance().getOS();
		final File perfil = buscarPerfil(os);
		LOGGER.trace("Perfil de Firefox: " + perfil);
		final File librerias = buscarLibreriasNss(os);
		LOGGER.trace("Librerias NSS: " + librerias);
		if (os == OS.WINDOWS) {
			cargarDllsWindows(librerias);
		}

		if (providerNss == null) {
			// The SunPKCS11 configuration parser reads backslashes inside quoted values (and the
			// inline form reads "\n") as escapes, so Windows paths are written with forward
			// slashes, which NSS also accepts.
			final String configuracion = "name = " + NOMBRE_CONFIG + "\n"
					+ "nssLibraryDirectory = \"" + rutaConfig(librerias) + "\"\n"
					+ "nssSecmodDirectory = \"sql:" + rutaConfig(perfil) + "\"\n"
					+ "nssDbMode = readOnly\n"
					+ "nssModule = keystore\n";
			LOGGER.trace("Configuracion NSS:\n" + configuracion);
			// The "--" prefix makes configure take the text itself instead of a file name.
			providerNss = Security.getProvider("SunPKCS11").configure("--" + configuracion);
		} else {
			LOGGER.trace("Se reutiliza el provider " + NOMBRE_PROVIDER + " ya configurado");
		}
		// addProvider does nothing when it is still registered; the factory removes it when it
		// empties its list, and this puts it back.
		Security.addProvider(providerNss);
		keyStore = KeyStore.getInstance("PKCS11", providerNss);
	}

	/**
	 * Carga el KeyStore con la contrase&ntilde;a indicada (la contrase&ntilde;a principal del
	 * perfil; vac&iacute;a si no tiene)
	 *
	 * @param password contrase&ntilde;a
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	@Override
	void loadKeyStore(final CharSequence password) throws NoSuchAlgorithmException, CertificateException, IOException {
		// A profile without a primary password is already logged in, so the empty password does
		// not reach the token; a protected profile rejects it with an IOException.
		keyStore.load(null, DelegadoUtils.getNotNullPassword(password));
		LOGGER.trace("Keystore MOZILLA cargado con exito...");
	}

	/**
	 * The mozillaUserProfile setting when it is not blank; else the default profile of the
	 * profiles.ini in Firefox's folder for this system.
	 */
	private File buscarPerfil(final OS os) throws IOException {
		final String configurado = StringUtils.trimToNull(
				ConfigurationUtils.loadProperties().getProperty("mozillaUserProfile"));
		if (configurado != null) {
			final File perfil = new File(configurado);
			if (!perfil.isDirectory()) {
				throw new FileNotFoundException("El perfil de Firefox configurado no existe: " + configurado);
			}
			return perfil;
		}
		for (final File carpeta : carpetasFirefox(os)) {
			final File ini = new File(carpeta, PROFILES_INI);
			if (ini.isFile()) {
				LOGGER.trace("Leyendo " + ini);
				final File perfil = perfilPorDefecto(carpeta, ini);
				if (perfil != null) {
					return perfil;
				}
			}
		}
		throw new FileNotFoundException("No se ha encontrado el perfil por defecto de Firefox");
	}

	/**
	 * Folders where Firefox keeps profiles.ini: ~/.mozilla/firefox on Linux (and its snap and
	 * flatpak copies), %APPDATA%\Mozilla\Firefox on Windows, ~/Library/Application Support/Firefox
	 * on macOS.
	 */
	private List<File> carpetasFirefox(final OS os) {
		final String home = System.getProperty("user.home");
		final List<File> carpetas = new ArrayList<>();
		switch (os) {
		case WINDOWS:
			final String appData = System.getenv("APPDATA");
			carpetas.add(new File(appData != null ? appData : home + "\\AppData\\Roaming", "Mozilla\\Firefox"));
			break;
		case MAC:
			carpetas.add(new File(home, "Library/Application Support/Firefox"));
			break;
		default:
			carpetas.add(new File(home, ".mozilla/firefox"));
			carpetas.add(new File(home, "snap/firefox/common/.mozilla/firefox"));
			carpetas.add(new File(home, ".var/app/org.mozilla.firefox/.mozilla/firefox"));
			break;
		}
		return carpetas;
	}

	/**
	 * Picks, in this order, the first existing folder among: the Default= of an [Install...]
	 * section (the profile of the installed Firefox), the [Profile...] with Default=1, and the
	 * first [Profile...]. A path is relative to the folder of profiles.ini when its profile section
	 * says IsRelative=1.
	 */
	private File perfilPorDefecto(final File carpeta, final File ini) throws IOException {
		final Map<String, Map<String, String>> secciones = leerIni(ini);
		final List<String> candidatos = new ArrayList<>();
		final Map<String, Boolean> relativos = new LinkedHashMap<>();
		String perfilDefault = null;
		String primerPerfil = null;
		for (final Map.Entry<String, Map<String, String>> seccion : secciones.entrySet()) {
			final Map<String, String> valores = seccion.getValue();
			if (seccion.getKey().startsWith("Install") && StringUtils.isNotBlank(valores.get("Default"))) {
				candidatos.add(valores.get("Default").trim());
			} else if (seccion.getKey().startsWith("Profile") && StringUtils.isNotBlank(valores.get("Path"))) {
				final String path = valores.get("Path").trim();
				relativos.put(path, !"0".equals(StringUtils.trim(valores.get("IsRelative"))));
				if (primerPerfil == null) {
					primerPerfil = path;
				}
				if ("1".equals(StringUtils.trim(valores.get("Default"))) && perfilDefault == null) {
					perfilDefault = path;
				}
			}
		}
		if (perfilDefault != null) {
			candidatos.add(perfilDefault);
		}
		if (primerPerfil != null) {
			candidatos.add(primerPerfil);
		}
		for (final String path : candidatos) {
			// An [Install...] path missing from the [Profile...] sections is taken as relative
			// unless it is absolute.
			final boolean relativo = relativos.getOrDefault(path, !new File(path).isAbsolute());
			final File perfil = relativo ? new File(carpeta, path) : new File(path);
			if (perfil.isDirectory()) {
				return perfil;
			}
			LOGGER.trace("El perfil " + perfil + " no existe");
		}
		return null;
	}

	/**
	 * Sections in file order, each with its key=value pairs; comment lines (; or #) are skipped.
	 */
	private Map<String, Map<String, String>> leerIni(final File ini) throws IOException {
		final Map<String, Map<String, String>> secciones = new LinkedHashMap<>();
		Map<String, String> actual = null;
		for (final String linea : Files.readAllLines(ini.toPath(), StandardCharsets.UTF_8)) {
			final String texto = linea.trim();
			if (texto.isEmpty() || texto.startsWith(";") || texto.startsWith("#")) {
				continue;
			}
			if (texto.startsWith("[") && texto.endsWith("]")) {
				actual = new LinkedHashMap<>();
				secciones.put(texto.substring(1, texto.length() - 1).trim(), actual);
			} else if (actual != null && texto.contains("=")) {
				actual.put(StringUtils.substringBefore(texto, "=").trim(), StringUtils.substringAfter(texto, "="));
			}
		}
		return secciones;
	}

	/**
	 * The first candidate folder holding the NSS soft token: the system library folders on Linux
	 * (the multiarch one for this architecture first), Firefox's install folder on Windows (from
	 * the registry, else the usual places), Firefox.app/Contents/MacOS on macOS.
	 */
	private File buscarLibreriasNss(final OS os) throws FileNotFoundException {
		final List<String> carpetas = new ArrayList<>();
		final String softoken;
		switch (os) {
		case WINDOWS:
			softoken = "softokn3.dll";
			carpetas.addAll(carpetasFirefoxWindows());
			break;
		case MAC:
			softoken = "libsoftokn3.dylib";
			carpetas.add("/Applications/Firefox.app/Contents/MacOS");
			carpetas.add(System.getProperty("user.home") + "/Applications/Firefox.app/Contents/MacOS");
			break;
		default:
			softoken = "libsoftokn3.so";
			final String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
			if ("aarch64".equals(arch) || "arm64".equals(arch)) {
				carpetas.add("/usr/lib/aarch64-linux-gnu");
			} else if (arch.startsWith("arm")) {
				carpetas.add("/usr/lib/arm-linux-gnueabihf");
			} else if ("x86".equals(arch) || arch.matches("i[3-6]86")) {
				carpetas.add("/usr/lib/i386-linux-gnu");
			}
			carpetas.add("/usr/lib/x86_64-linux-gnu");
			carpetas.add("/usr/lib/aarch64-linux-gnu");
			carpetas.add("/usr/lib64");
			carpetas.add("/usr/lib");
			carpetas.add("/usr/lib/x86_64-linux-gnu/nss");
			carpetas.add("/usr/lib64/nss");
			carpetas.add("/usr/lib/nss");
			carpetas.add("/usr/local/lib");
			carpetas.add("/usr/lib/firefox");
			carpetas.add("/usr/lib64/firefox");
			carpetas.add("/opt/firefox");
			break;
		}
		for (final String carpeta : carpetas) {
			if (carpeta != null && new File(carpeta, softoken).isFile()) {
				return new File(carpeta);
			}
		}
		throw new FileNotFoundException("No se han encontrado las librerias NSS (" + softoken + ") en " + carpetas);
	}

	/**
	 * Firefox's install folder as the registry records it (machine, then user), then the usual
	 * folders.
	 */
	private List<String> carpetasFirefoxWindows() {
		final List<String> carpetas = new ArrayList<>();
		for (final WinReg.HKEY raiz : new WinReg.HKEY[] { WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER }) {
			try {
				if (Advapi32Util.registryValueExists(raiz, FIREFOX_REGISTRO, "CurrentVersion")) {
					final String version = Advapi32Util.registryGetStringValue(raiz, FIREFOX_REGISTRO, "CurrentVersion");
					final String clave = FIREFOX_REGISTRO + "\\" + version + "\\Main";
					if (Advapi32Util.registryValueExists(raiz, clave, "Install Directory")) {
						carpetas.add(Advapi32Util.registryGetStringValue(raiz, clave, "Install Directory"));
					}
				}
			} catch (final RuntimeException e) {
				LOGGER.trace("No se ha podido leer la carpeta de Firefox del registro: " + e.getMessage());
			}
		}
		for (final String variable : new String[] { "ProgramFiles", "ProgramW6432", "ProgramFiles(x86)", "LOCALAPPDATA" }) {
			final String valor = System.getenv(variable);
			if (valor != null) {
				carpetas.add(valor + "\\Mozilla Firefox");
			}
		}
		LOGGER.trace("Carpetas de Firefox candidatas: " + carpetas);
		return carpetas;
	}

	/**
	 * Loads Firefox's DLLs with System.load, in dependency order, because Windows would not look
	 * for nss3.dll's dependencies in Firefox's folder. A DLL that cannot load (for instance one
	 * built for another architecture) is logged; the provider then reports the real failure.
	 */
	private void cargarDllsWindows(final File carpeta) {
		for (final String dll : DLLS_WINDOWS) {
			final File fichero = new File(carpeta, dll);
			if (fichero.isFile()) {
				try {
					System.load(fichero.getAbsolutePath());
					LOGGER.trace("Cargada " + fichero);
				} catch (final UnsatisfiedLinkError e) {
					LOGGER.trace("No se ha podido cargar " + fichero + ": " + e.getMessage());
				}
			}
		}
	}

	private String rutaConfig(final File fichero) {
		return fichero.getAbsolutePath().replace('\\', '/');
	}
}
