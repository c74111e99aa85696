/*
 * Builds a combined certificate store from one of several sources and picks the certificates in it
 * that may be used for signing. The use* methods fill m_keyStore: MSCAPI, PKCS12 and the PKCS#11
 * provider replace it; the Llavero and CTK variants add to it; Mozilla replaces it. After one of
 * them has run, the filter methods walk its aliases, drop duplicate subject/serial pairs and apply
 * usage, validity, issuer, subject, policy and thumbprint rules, wrapping the survivors as
 * CertKey. The constructor loads the bundled CA list into m_trustedCerts, and
 * getCertificationChain walks that list to build a path. m_pin, certExpired and
 * cnAndSerialNumberSeleccionado are shared state that these steps set and later readers consume.
 */
package com.belvadex.core.lib.crypto;

import com.belvadex.core.gui.SelectCertificateDialog;
import com.belvadex.core.lib.Parameter;
import com.belvadex.core.lib.Tracer;
import com.belvadex.core.lib.crypto.ctk.CTKProvider;
import com.belvadex.core.lib.crypto.firefox.IdazkiKeyStore;
import com.belvadex.core.lib.crypto.firefox.keystoremanager.KeyStoreFactory;
import com.belvadex.core.lib.i18n;
import com.belvadex.core.lib.i18nE;
import com.belvadex.core.lib.utils.DesktopProperties;
import com.belvadex.core.lib.utils.ExceptionUtil;
import com.belvadex.core.lib.utils.Filesystem;
import com.belvadex.core.lib.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sun.security.pkcs11.wrapper.PKCS11;

/**
 * Implementación del Keystore. Esta implementación permite definir certificados
 * cifrados desde otros KeyStore o definir un certificado PKCS12.
 *
 */
public class CertKeyStore {

	/**
	 * Markers used to reject a certificate: an issuer DN containing APPLE, a subject DN containing
	 * AUTHN (both matched case-insensitively), or a getCertificatePolicyOIDs(true) value exactly
	 * equal to CERT_POLICY_DNI_AUTHN.
	 */
	private static final String APPLE = "Apple";
	private static final String AUTHN = "(AUTENTICACION)";
	private static final String CERT_POLICY_DNI_AUTHN = "2.16.724.1.2.2.2.4";

	/**
	 * Almacén de claves en uso.
	 */
	IdazkiKeyStore m_keyStore;

	/**
	 * Listado de certificados de CAs para probar confianza de la ruta de
	 * certificación.
	 */
	ArrayList<X509Certificate> m_trustedCerts;

	/**
	 * PIN para acceder a las claves privadas. Es NULL cuando se usan
	 * keystores cargados por el sistema (por ejemplo MSCAPI).
	 */
	String m_pin;

    /* CN y número de serie del certificado seleccionado */
    String cnAndSerialNumberSeleccionado = null;
    
    /**
     * Listado de los alias PKCS11
     */
    List<String> m_listaAliasPkcs11 = null;

    /**
     * Used to notify that the user tried to use an expired certificate from a PKCS11 keystore
     */
    boolean certExpired = false;
    
    
    /**
     * @return the certExpired
     */
    public boolean isCertExpired() {
        // Only filterCertificates sets this to true, and nothing in this class sets it back to
        // false except the setter. Reset it before a new filtering pass if a stale true would
        // matter.
        return this.certExpired;
    }

    /**
     * @param certExpired the certExpired to set
     */
    public void setCertExpired(boolean certExpired) {
        this.certExpired = certExpired;
    }

	/**
	 * Holds text of the form "CN [serial]". useKeyStorePKCS11 writes it only on Windows with
	 * showCNPinDialog on; otherwise it keeps whatever the setter stored, initially null.
	 */
	public String getCnAndSerialNumberSeleccionado() {
		return cnAndSerialNumberSeleccionado;
	}

	public void setCnAndSerialNumberSeleccionado(
			String cnAndSerialNumberSeleccionado) {
		this.cnAndSerialNumberSeleccionado = cnAndSerialNumberSeleccionado;
	}

	/**
	 * @return the m_listaAliasPkcs11
	 */
	public List<String> getM_listaAliasPkcs11() {
		return m_listaAliasPkcs11;
	}

	/**
	 * @param m_listaAliasPkcs11 the m_listaAliasPkcs11 to set
	 */
	public void setM_listaAliasPkcs11(List<String> m_listaAliasPkcs11) {
		this.m_listaAliasPkcs11 = m_listaAliasPkcs11;
	}

	/**
	 * Añadir un keystore al almacen.
	 * 
	 * @param ks
	 *            - Keystore
	 * @param keyPin
	 *            - Clave de acceso
	 */
	public void useKeyStore(KeyStore ks, String keyPin) {
		// Replaces any store loaded before, so earlier sources are dropped. keyPin becomes the PIN
		// that getPin hands out.
		m_keyStore = new IdazkiKeyStore();
		m_keyStore.addKeyStores(ks);
		m_pin = keyPin;
	}

	/**
	 * Cargar el keystore de MSCAPI.
	 * 
	 * @throws Exception
	 */
	public void useKeyStoreMSCAPI() throws Exception {
		// Loading with null stream and null password opens the current Windows user's personal
		// store; no PIN is needed here.
		KeyStore mscapiKeyStore = KeyStore.getInstance("Windows-MY");
		mscapiKeyStore.load(null, null);
		m_keyStore = new IdazkiKeyStore();
		m_keyStore.addKeyStores(mscapiKeyStore);

		// incluir también el keystore de mozilla si está habilitado
		final boolean enableMozillaKeystore = DesktopProperties.getPropertyBoolean(DesktopProperties.Keys.enableMozillaKeyStore.name());
		// The Mozilla store joins the same IdazkiKeyStore, so the filters see its aliases next to
		// the MSCAPI ones.
		if (enableMozillaKeystore) {
			final KeyStore mozillaKeyStore = KeyStoreFactory.getInstance().getMozillaKeyStore();
			this.m_keyStore.addKeyStores(mozillaKeyStore);
		}

		// A null PIN makes getPin return null, leaving private-key access to the system store.
		m_pin = null;
	}

	/**
	 * Cargar el keystore de Mozilla. Devuelve false si no hay keystore o no
	 * contiene ningún alias.
	 * 
	 * @throws KeyStoreException
	 **/
	public boolean useKeyStoreMozilla() throws KeyStoreException {

		// Returns false and keeps the previous m_keyStore when the factory gives no store or the
		// store has no aliases.
		final KeyStore mozillaKeyStore = KeyStoreFactory.getInstance().getMozillaKeyStore();
		if (mozillaKeyStore == null) {
			return false;
		}
		final Enumeration<String> aliases = mozillaKeyStore.aliases();
		final List<String> aliasList = Collections.<String> list(aliases);
		if (aliasList.isEmpty()) {
			return false;
		}
		// Unlike the Llavero and CTK loaders, this discards any previously loaded store instead of
		// adding to it.
		m_keyStore = new IdazkiKeyStore();
		m_keyStore.addKeyStores(mozillaKeyStore);
		m_pin = null;
		return true;
	}

	/**
	 * Cargar el keystore llavero. Devuelve false si no hay keystore o no
	 * contiene ningún alias.
	 * 
	 * @throws KeyStoreException
	 **/
	public boolean useKeyStoreLlavero() throws KeyStoreException {

		final KeyStore llaveroKeyStore = KeyStoreFactory.getInstance().getLlaveroKeyStore();
		if (llaveroKeyStore == null) {
			return false;
		}
		final Enumeration<String> aliases = llaveroKeyStore.aliases();
		final List<String> aliasList = Collections.<String> list(aliases);
		if (aliasList.isEmpty()) {
			return false;
		}
		// The store is created only if none exists, so calling this after another loader merges
		// both sources.
		if (m_keyStore == null) {
			m_keyStore = new IdazkiKeyStore();
		}
		m_keyStore.addKeyStores(llaveroKeyStore);
		m_pin = null;
		return true;
	}

	/**
	 * Cargar el provider de CTK
	 * 
	 * @throws KeyStoreException
	 **/
	public boolean useKeyStoreCTK() throws KeyStoreException {

		try {
			// The CTK provider is registered once per JVM; later calls reuse the installed
			// instance.
			if (Security.getProvider("CTK") == null) {
				Security.addProvider(new CTKProvider());
			}
			final KeyStore ctkKeyStore = KeyStore.getInstance("CTK", Security.getProvider("CTK"));
			ctkKeyStore.load(null, null);
			// An empty store yields false and leaves m_keyStore untouched, including when it is
			// still null.
			final List<String> aliasList = Collections.<String> list(ctkKeyStore.aliases());
			if (aliasList.isEmpty()) {
				return false;
			}
			if (m_keyStore == null) {
				m_keyStore = new IdazkiKeyStore();
			}
			m_keyStore.addKeyStores(ctkKeyStore);
			m_pin = null;
			return true;
		} catch (final Exception e) {
			// Every failure, including provider and load errors, reaches the caller as a
			// KeyStoreException with the cause attached.
			Tracer.trace("Error cargando CTK KeyStore: " + e.getMessage());
			throw new KeyStoreException("Error cargando CTK KeyStore", e);
		}
	}

	/**
	 * Fixes MSCAPI keystore aliases by appending the hashCode of certChain[0].
	 * The alias may be the friendlyName of the certificate, which is not a good
	 * identifier as there may be duplicates in the users store.
	 * 
	 * @param keyStore
	 */
	private static void _fixAliases(KeyStore keyStore) {
		try {
			// Reaches private fields of the JDK KeyStore and MSCAPI classes by name through
			// reflection. If any name or type differs, the exception is caught and only traced,
			// leaving aliases as they were.
			Field f = keyStore.getClass().getDeclaredField("keyStoreSpi");
			f.setAccessible(true);
			KeyStoreSpi keyStoreVeritable = (KeyStoreSpi) f.get(keyStore);

			if ("sun.security.mscapi.KeyStore$MY".equals(keyStoreVeritable.getClass().getName())) {
				f = keyStoreVeritable.getClass().getEnclosingClass().getDeclaredField("entries");
				f.setAccessible(true);
				Tracer.tracetime("_fixAliases init", "_fixAliases");
				// entries is the live internal collection, so setting a field on each entry
				// changes the alias that the keystore reports afterwards.
				Collection<Object> entries = (Collection<Object>) f.get(keyStoreVeritable);
				for (Object entry : entries) {
					try {
						// busq. certChain (X509Certificate[])
						f = entry.getClass().getDeclaredField("certChain");
						f.setAccessible(true);
						X509Certificate[] certChain = (X509Certificate[]) f.get(entry);

						// hashCode del certificado
						String sha1 = Integer.toString(certChain[0].hashCode());

						// alias
						f = entry.getClass().getDeclaredField("alias");
						f.setAccessible(true);
						String alias = (String) f.get(entry);

						// Example: alias "My cert" with hashCode 12345 becomes "My cert - 12345".
						// An alias that is exactly "12345" is left alone.
						if (!alias.equals(sha1)) {
							// sobreescribir alias
							f.set(entry, alias.concat(" - ").concat(sha1));
						}
					} catch (Exception e) {
						// A failure on one entry only skips that entry; the loop goes on with the
						// rest.
						Tracer.tracetime("_fixAliases end", "_fixAliases");
					}
				}
				Tracer.tracetime("_fixAliases end", "_fixAliases");
			}
		} catch (Exception ex) {
			Tracer.tracetime("_fixAliases end", "_fixAliases");
		}
	}

	/**
	 * Generar el almacén de certificados a partir de un PKCS12.
	 * 
	 * @throws Exception
	 */
	public void useKeyStorePKCS12(byte[] p12, String pin) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// pin must be non-null. A wrong PIN or corrupt bytes make load throw before m_keyStore is
		// replaced.
		keyStore.load(new ByteArrayInputStream(p12) , pin.toCharArray());
		m_keyStore = new IdazkiKeyStore();
		m_keyStore.addKeyStores(keyStore);
		m_pin = pin;
	}

	/**
	 * Verifica que la librería PKCS#11 seleccionada está activa. Crea un
	 * fichero temporal de configuración, arranca el proveedor con él y prueba
	 * a obtener un keystore PKCS11. Si el controlador informa de algún slot, se
	 * añade el primero a la configuración.
	 * 
	 * @param library
	 *            Librería PKCS11
	 * @return Configuración PKCS11 usada, o NULL si ha fallado
	 */
	public String isKeyStorePKCS11Available(String library) throws Exception {
		try {
			// Example: library L whose first slot with a token is 3 gives "name =
			// SmartCard\nlibrary = L\nslot=3". With no slot found, the slot line is left out.
			String config = "name = SmartCard" + '\n' + "library = " + library;

			// Trying to get slot
			long slotIndex = getPKCS11Slot(library);
			if (slotIndex != -1) {
				config = config + '\n' + "slot=" + slotIndex;
			}
			Tracer.trace("Using p11 config: {" + config + "}");
			// Provider.configure takes a file name, so the text is written to a temporary file
			// that is removed when the JVM exits.
			Path tmpFile = Files.createTempFile("pkcs11-", ".cfg");
			Files.write(tmpFile, config.getBytes());

			// Borramos el fichero al terminar el programa
			tmpFile.toFile().deleteOnExit();

			Provider p = Security.getProvider("SunPKCS11");
			// configure returns a new configured provider instance; the global SunPKCS11 entry
			// itself is not changed.
			p = p.configure(tmpFile.toString());

			Security.addProvider(p);

			// The probe only asks for a keystore object and does no login. Any exception on the
			// way, such as a library that fails to load, makes the method return null instead of
			// throwing.
			KeyStore.getInstance("PKCS11", p);
			Security.removeProvider(p.getName());
			return config;
		} catch (Exception e) {
			Tracer.trace("isKeyStorePKCS11Available (" + library + ") failed "
					+ e.getMessage());
			return null;
		}
	}

	/**
	 * Generar el almacen de certificados partiendo del proveedor JCE SunPKCS11.
	 * 
	 * @throws Exception
	 *             - si hay error en el acceso
	 */
	public void useKeyStorePKCS11(String config, List<String> aliasCertificados) throws Exception {
		
		// Stays empty unless the Windows dialog path below picks a certificate; the
		// PasswordCallbackHandler receives whichever value results.
		String cnAndSerialNumberSeleccionado = "";
		boolean mostrarVentanaPersonalizadaPin = DesktopProperties.getPropertyBooleanDefaultFalse(DesktopProperties.Keys.showCNPinDialog.name());
		if (Utils.isWindowsOS() && mostrarVentanaPersonalizadaPin) {
			// Relies on m_keyStore already being loaded, because filterCertificatesPkcs11 reads
			// its aliases before the PKCS#11 store is opened below.
			List<CertKey> certs = filterCertificatesPkcs11(Parameter.getValue("dlgcertsel-certfilter"), true, true, aliasCertificados);
			
			// With exactly one candidate, its label is used directly and no dialog appears; with
			// zero or several, the user must choose.
			if (Parameter.isOn("dlgcertsel-selectfirst") && certs.size() == 1)
			{
					cnAndSerialNumberSeleccionado = certs.get(0).getSubjectCN() + " [" + certs.get(0).getSerialNumber()+"]";
				
			}else if (certs.size() == 1) 
			{
				cnAndSerialNumberSeleccionado = certs.get(0).getSubjectCN() + " [" + certs.get(0).getSerialNumber()+"]";
			} else
			{
				// The chosen certificate's CN and serial form the label the PIN prompt will show.
				SelectCertificateDialog dlg = new SelectCertificateDialog(i18n.get("GUI_SELECTSIGNINGCERTIFICATE").translate(),certs);
				CertKey ck = dlg.selectSigningCertificate();
				cnAndSerialNumberSeleccionado = ck.getSubjectCN() + " [" + ck.getSerialNumber()+"]";
			}

			this.cnAndSerialNumberSeleccionado = cnAndSerialNumberSeleccionado;
		}

		Tracer.trace("useKeyStorePKCS11: " + config);

		// Same file mechanism as isKeyStorePKCS11Available; config is expected to be the text that
		// method returned.
		Path tmpFile = Files.createTempFile("pkcs11-use-", ".cfg");
		Files.write(tmpFile, config.getBytes());

		// Borramos el fichero al terminar el programa
		tmpFile.toFile().deleteOnExit();

		Provider pkcs11Provider = Security.getProvider("SunPKCS11");
		pkcs11Provider = pkcs11Provider.configure(tmpFile.toString());

		// Drops any provider registered under that name before installing the configured one.
		Security.removeProvider("SunPKCS11-Darwin");

		for (Provider prov : Security.getProviders()) {
			Tracer.trace("Provider: " + prov.getName() + " - " + prov.getInfo());
		}

		// si el proveedor ha sido previamente configurado, eliminarlo
		if (Security.getProvider(pkcs11Provider.getName()) != null) {
			// Re-adding a provider whose name is already installed would be ignored, so the old
			// instance is removed first to make the new configuration take effect.
			Security.removeProvider(pkcs11Provider.getName());
		}

		Security.addProvider(pkcs11Provider);

		// With CallbackHandlerProtection the PIN is requested through this handler when the token
		// login happens, not passed in up front.
		PasswordCallbackHandler callback = new PasswordCallbackHandler(cnAndSerialNumberSeleccionado);
		KeyStore.CallbackHandlerProtection callbackHandlerProtection = new KeyStore.CallbackHandlerProtection(callback);

		KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11", pkcs11Provider,
				callbackHandlerProtection);
		try {

			// This call performs the login, so PIN errors and user cancellation surface here as
			// KeyStoreException.
			KeyStore keyStore = builder.getKeyStore();

			// m_pin is not touched on this path and keeps its previous value.
			m_keyStore = new IdazkiKeyStore();
			m_keyStore.addKeyStores(keyStore);

			Tracer.trace("keystore pkcs11 cargado correctamente");

		} catch (KeyStoreException ke) {
			// Se elimina el proveedor y se traducen los errores de PIN
			Security.removeProvider(pkcs11Provider.getName());
			// PIN errors are recognised by the PKCS#11 return code text in the root cause's
			// toString. Each known case unregisters the provider and becomes a translated i18nE;
			// any other KeyStoreException is rethrown unchanged.
			final Throwable rootCause = ExceptionUtil.getRootCause(ke);
			if (rootCause.toString().contains("CKR_PIN_INCORRECT")) {
				Tracer.trace("PIN incorrecto");
				// The cached property file is deleted for wrong and locked PINs, but not when the
				// user cancels.
				Utils.deleteCachePropertyFile();
				throw new i18nE(i18n.get("ERR_INCORRECTPPASSWORD"));

			}
			if (rootCause.toString().contains("CKR_PIN_LOCKED")) {
				Tracer.trace("tarjeta bloqueada");
				Utils.deleteCachePropertyFile();
				throw new i18nE(i18n.get("ERR_PIN_LOCKED"));

			}
			if (rootCause instanceof PasswordCallbackCanceledException){
				Tracer.trace("PIN dialogo cancelado");
				throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
			}
			
			Tracer.trace("error al cargar el keystore pkcs11", ke);
			throw ke;

		} catch (RuntimeException re) {
			Tracer.trace("error al cargar el keystore pkcs11", re);
			throw re;

		}

	}

    /**
     * @param pkcs11Library
     * @return primer slot con token presente, o -1 si no hay ninguno
     */
    private long getPKCS11Slot(String pkcs11Library) throws Exception {

	try {
	    Tracer.trace("Trying to retrieve slot for lib " + pkcs11Library);

	    // Passing true to C_GetSlotList asks only for slots with a token present. Any failure,
	    // including a library that cannot be loaded, is traced and turned into -1.
	    final long[] slotIDs = PKCS11.getInstance(pkcs11Library, "C_GetFunctionList", null, false).C_GetSlotList(true);

	    if (slotIDs != null) {
		Tracer.trace("Found " + slotIDs.length + " slots");
		for (final long s : slotIDs) {
		    Tracer.trace("Found slotindex " + s);
		}

		// Example: slots {2, 5} give 2; an empty array gives -1.
		if (slotIDs.length < 1) {
		    return -1;
		} else {
		    return slotIDs[0];
		}
	    }
	    Tracer.trace("NULL SLOTIDs response");
	    return -1;

	} catch (Exception e) {
	    Tracer.trace("Error al acceder al certificado: " + e.getMessage());
	    return -1;
	}
    }

	/**
	 * Obtener la lista de certificados que han superado un conjunto de
	 * filtros. Aquellos certificados que no cumplan alguna condicion será
	 * descartado.
	 * 
	 * @param filter
	 *            Si es distinto de NULL no añadirá aquellos certificados que no
	 *            contengan una de las políticas de certificado especificadas en
	 *            este filtro. ej.
	 *            "policy=2.16.724.1.2.2.2.3,1.3.6.1.4.1.10015.1.2;sha1thumb=a3cfda0dee3c509d7fb05bb8a167b5af903ec2f3,0f5d151d1addfdb712bfb4cf99f11f6ba3e8d31a"
	 * @return Listado de certificados que han superado todos los filtros.
	 * @throws Exception
	 */
	public List<CertKey> filterCertificates(String filter, boolean onlyForSigning, boolean comesFromTrustedCA) throws Exception {
		// Needs m_keyStore loaded by one of the use* methods first. Duplicates are removed before
		// any rule runs, then each remaining alias is checked on its own.
		String primaryKey = null;
		List<CertKey> ret = new ArrayList<>();
		List<String> aliases = new ArrayList<>();
		List<String> duplicatedAliases = new ArrayList<>();
		List<String> primaryKeys = new ArrayList<>();

		// obtener alias de los certs de usuario (dnie, ca os...)
		Enumeration<String> aliasEnum = m_keyStore.aliases();

		while (aliasEnum.hasMoreElements()) {
			String alias = aliasEnum.nextElement();
			// Entries without a private key, such as CA certificates, are skipped because they
			// cannot sign.
			if (!m_keyStore.isKeyEntry(alias)) {
				Tracer.trace("Discarded CA certificate (is not keyEntry): "
						+ alias);
			} else {
				if (m_keyStore.getCertificate(alias) != null) {
					// Certificates are keyed as subject DN + "|" + serial. Example: two aliases
					// whose certificate gives "CN=X|123" keep the first one seen; the second only
					// appears in the duplicate trace.
					primaryKey = m_keyStore.getCertificate(alias)
							.getSubjectDN().getName()
							+ "|"
							+ m_keyStore.getCertificate(alias)
									.getSerialNumber();
					if (primaryKeys.contains(primaryKey)) {
						duplicatedAliases.add(alias);
					} else {
						if (!primaryKeys.contains(primaryKey)) {
							aliases.add(alias);
							primaryKeys.add(primaryKey);
						}
					}
				}
			}
		}

		// Duplicates are reported in the trace only; they never reach the result.
		if (!duplicatedAliases.isEmpty()) {
			// compose a duplicated aliases message
			StringBuilder builder = new StringBuilder();
			for (String dupAlias : duplicatedAliases) {
				if (builder.length() > 0) {
					builder.append(",");
				}
				builder.append("'").append(dupAlias).append("'");
			}
			Tracer.trace("Found duplicated aliases in KeyStore: ["
					+ builder.toString() + "]");
		}

		// Any exception while checking one alias is caught at the bottom of this loop, so that
		// certificate is skipped and the others are still processed.
		for (String alias : aliases) {
			try {
				
				boolean addCertificate = true;

				CertKey ck = new CertKey(m_keyStore.getCertificate(alias),
						alias, this);
				String certificateDescription = ck.describe(false, false);

				// When signing is not required, key usage and validity dates are not checked at
				// all.
				if (onlyForSigning) {
					if (ck.cert.getKeyUsage() == null) {
						Tracer.trace("Discarding certificate "
								+ certificateDescription
								+ ": does not have keyUsage");
						continue;
					}

					// sin digitalSignature (0) ni nonRepudiation (1) se descarta
					if (ck.cert.getKeyUsage() != null
							&& ((ck.cert.getKeyUsage()[1] == false) && (ck.cert
									.getKeyUsage()[0] == false))) {
						Tracer.trace("Discarding certificate "
								+ certificateDescription
								+ ": keyUsage witout [ds,nr]");
						continue;
					}

					try {
						// Validity is checked against the current system time.
						ck.cert.checkValidity(Calendar.getInstance().getTime());
					} catch (CertificateExpiredException e) {
						Tracer.trace("Certificado caducado: ", e);
						Tracer.trace("Discarding certificate "
								+ certificateDescription + ": outdated ");

                        // The flag is raised only when the expired certificate's own keystore
                        // reports type PKCS11, so callers can tell an expired card certificate
                        // from other skipped ones.
                        if (m_keyStore.getKeyStore(alias) != null)
                        {
                            if ("PKCS11".equals(m_keyStore.getKeyStore(alias).getType()))
                            {
                                // This is a PKCS11 keystore
                                this.certExpired = true;
                            }
                        } 

						continue;
					} catch (CertificateNotYetValidException e) {
						Tracer.trace("Certficado no activado: ", e);
						Tracer.trace("Discarding certificate "
								+ certificateDescription + ": not yet valid ");
						continue;
					}
				}

				// Descartar el certificado de autenticación del DNIe
				if (CERT_POLICY_DNI_AUTHN.equals(ck
						.getCertificatePolicyOIDs(true))) {
					Tracer.trace("Discarding certificate: policy OID not valid");
					continue;
				}

				// These issuer, subject and policy exclusions apply whether or not onlyForSigning
				// is set.
				String rootCertificate = ck.cert.getIssuerDN().getName();

				if (StringUtils.containsIgnoreCase(rootCertificate, APPLE)) {
					Tracer.trace("Discarding certificate: Apple certificate not valid");
					continue;
				}

				String subjectCertificate = ck.cert.getSubjectDN().getName();

				if (StringUtils.containsIgnoreCase(subjectCertificate, AUTHN)) {
					Tracer.trace("Discarding certificate: authentication purpose only certificate");
					continue;
				}

				// The filter is a list of key=value items separated by ";". Each value is a
				// comma-separated list; a certificate must match at least one value of every
				// policy and sha1thumb item. Keys other than those two pass the syntax check and
				// are then ignored.
				if (filter != null && filter.length() > 0) {
					Tracer.trace("Applying filter '" + filter + "'");

					for (String filterPatternElement : filter.split(";")) {
						// Examples: "=ab" fails the indexOf check, "a=" is shorter than 3, and
						// "ab=" passes both but has an empty value, which the next check rejects.
						if (filterPatternElement.indexOf("=") < 1
								|| filterPatternElement.length() < 3) {
							// This throw happens inside the per-alias try, so it is caught and
							// traced below. A malformed filter therefore skips every certificate
							// instead of reaching the caller.
							throw new Exception(
									"Invalid certificate filter pattern ["
											+ filterPatternElement + "]");
						}
						String[] filterParts = filterPatternElement.split("=",
								2);
						if (filterParts[1].length() == 0) {
							throw new Exception(
									"Invalid certificate filter pattern ["
											+ filterPatternElement + "]");
						}

						// The value from getCertificatePolicyOIDs(true) must equal one listed OID
						// exactly; there is no prefix or case-insensitive matching.
						if ("policy".equals(filterParts[0])) {
							boolean policyFound = false;
							for (String policy : filterParts[1].split(",")) {
								if (ck.getCertificatePolicyOIDs(true).equals(
										policy)) {
									policyFound = true;
									break;
								}
							}
							if (!policyFound) {
								Tracer.trace("Discarding certificate "
										+ certificateDescription
										+ ": cannot matches filter "
										+ filterPatternElement);
								addCertificate = false;
								break;
							}
						} else if ("sha1thumb".equals(filterParts[0])) {
							// Thumbprints are compared as exact strings, so their case and format
							// must match what getSHA1Thumbnail returns.
							boolean thumbFound = false;
							for (String thumb : filterParts[1].split(",")) {
								if (ck.getSHA1Thumbnail().equals(thumb)) {
									thumbFound = true;
									break;
								}
							}
							if (!thumbFound) {
								Tracer.trace("Discarding certificate "
										+ certificateDescription
										+ ": cannot matches filter "
										+ filterPatternElement);
								addCertificate = false;
								break;
							}
						}
					}
				}

				// The first failing filter item sets addCertificate to false and stops the item
				// loop, so later items are not evaluated.
				if (addCertificate) {
					// Extra check for keychain entries on MacOS - verify if private key access is possible
					try {
						// For KeychainStore entries, a private key is fetched with no password. If
						// it comes back null or throws, the entry is skipped so that certificates
						// whose key cannot be used are not offered.
						KeyStore underlyingKs = m_keyStore.getKeyStore(alias);
						if (underlyingKs != null && "KeychainStore".equals(underlyingKs.getType())) {
							// Try to get the private key without password
							Key testKey = underlyingKs.getKey(alias, null);
							if (testKey == null) {
								Tracer.trace(
										"Discarding certificate " + certificateDescription +
										": private key not accessible in KeychainStore");
								continue;
							}
						}
					} catch (Exception keyEx) {
						Tracer.trace(
								"Discarding certificate " + certificateDescription +
								": error accessing private key: " + keyEx.getMessage());
						continue;
					}
					ret.add(ck);
					Tracer.trace("Accepting certificate "
							+ certificateDescription);
				}
			} catch (Exception e) {
				// Errors from CertKey construction or description land here too; the alias is
				// traced and left out.
				Tracer.trace("Error al procesar el Alias del certificado: ", e);
				Tracer.trace("Error processing certificate alias=" + alias);
			}
		}
		return ret;
	}

    public List<CertKey> filterCertificatesPkcs11(String filter, boolean onlyForSigning, boolean comesFromTrustedCA, 
									List<String> listaAliasesPkcs11) throws Exception {
    	// Works like filterCertificates, with differences: every alias is considered, not only key
    	// entries; only aliases present in listaAliasesPkcs11 are checked; expiry does not set
    	// certExpired; and there is no KeychainStore key check.
    	String primaryKey = null;
		List<CertKey> ret = new ArrayList<>();
		List<String> aliases = new ArrayList<>();
		List<String> duplicatedAliases = new ArrayList<>();
		List<String> primaryKeys = new ArrayList<>();

		// obtener alias de los certs de usuario (dnie, ca os...)
		Enumeration<String> aliasEnum = m_keyStore.aliases();

		while (aliasEnum.hasMoreElements()) {
			String alias = aliasEnum.nextElement();
			
			// Same subject DN + "|" + serial key as filterCertificates, so the first alias for a
			// certificate wins. Entries without a certificate are skipped, as there.
			if (m_keyStore.getCertificate(alias) == null) continue;
			primaryKey = m_keyStore.getCertificate(alias)
			        .getSubjectDN().getName()
			        + "|"
			        + m_keyStore.getCertificate(alias)
			                .getSerialNumber();
			if (primaryKeys.contains(primaryKey)) {
			    duplicatedAliases.add(alias);
			} else {
			    if (!primaryKeys.contains(primaryKey)) {
			        aliases.add(alias);
			        primaryKeys.add(primaryKey);
			    }
			}
		}

		if (!duplicatedAliases.isEmpty()) {
			// compose a duplicated aliases message
			StringBuilder builder = new StringBuilder();
			for (String dupAlias : duplicatedAliases) {
				if (builder.length() > 0) {
					builder.append(",");
				}
				builder.append("'").append(dupAlias).append("'");
			}
			Tracer.trace("Found duplicated aliases in KeyStore: ["
					+ builder.toString() + "]");
		}

		boolean aliasesIguales = false;

		for (String alias : aliases) {
			aliasesIguales = false;
			// The whole list is scanned even after a match; aliasesIguales only records whether
			// any entry matched.
			for (int i = 0; i < listaAliasesPkcs11.size(); i++) {
					 
					// Each list entry is turned into bytes with the platform charset and read back
					// as UTF-8 before being compared with the alias. On a UTF-8 platform this is a
					// plain string comparison.
					if (alias.equals(new String(listaAliasesPkcs11.get(i).getBytes(),"UTF-8"))){
						aliasesIguales = true;
					}
				}
			// Aliases not in listaAliasesPkcs11 are dropped without a trace message.
			if (aliasesIguales){
			
			try {
				
				boolean addCertificate = true;

				CertKey ck = new CertKey(m_keyStore.getCertificate(alias),
						alias, this);
				String certificateDescription = ck.describe(false, false);

				if (onlyForSigning) {
					if (ck.cert.getKeyUsage() == null) {
						Tracer.trace("Discarding certificate "
								+ certificateDescription
								+ ": does not have keyUsage");
						continue;
					}

					// sin digitalSignature (0) ni nonRepudiation (1) se descarta
					if (ck.cert.getKeyUsage() != null
							&& ((ck.cert.getKeyUsage()[1] == false) && (ck.cert
									.getKeyUsage()[0] == false))) {
						Tracer.trace("Discarding certificate "
								+ certificateDescription
								+ ": keyUsage witout [ds,nr]");
						continue;
					}

					try {
						ck.cert.checkValidity(Calendar.getInstance().getTime());
					} catch (CertificateExpiredException e) {
						Tracer.trace("Certificado caducado: ", e);
						Tracer.trace("Discarding certificate "
								+ certificateDescription + ": outdated ");
						continue;
					} catch (CertificateNotYetValidException e) {
						Tracer.trace("Certficado no activado: ", e);
						Tracer.trace("Discarding certificate "
								+ certificateDescription + ": not yet valid ");
						continue;
					}
				}

				// Descartar el certificado de autenticación del DNIe
				if (CERT_POLICY_DNI_AUTHN.equals(ck
						.getCertificatePolicyOIDs(true))) {
					Tracer.trace("Discarding certificate: policy OID not valid");
					continue;
				}

				String rootCertificate = ck.cert.getIssuerDN().getName();

				if (StringUtils.containsIgnoreCase(rootCertificate, APPLE)) {
					Tracer.trace("Discarding certificate: Apple certificate not valid");
					continue;
				}

				String subjectCertificate = ck.cert.getSubjectDN().getName();

				if (StringUtils.containsIgnoreCase(subjectCertificate, AUTHN)) {
					Tracer.trace("Discarding certificate: authentication purpose only certificate");
					continue;
				}

				if (filter != null && filter.length() > 0) {
					Tracer.trace("Applying filter '" + filter + "'");

					for (String filterPatternElement : filter.split(";")) {
						if (filterPatternElement.indexOf("=") < 1
								|| filterPatternElement.length() < 3) {
							throw new Exception(
									"Invalid certificate filter pattern ["
											+ filterPatternElement + "]");
						}
						String[] filterParts = filterPatternElement.split("=",
								2);
						if (filterParts[1].length() == 0) {
							throw new Exception(
									"Invalid certificate filter pattern ["
											+ filterPatternElement + "]");
						}

						if ("policy".equals(filterParts[0])) {
							boolean policyFound = false;
							for (String policy : filterParts[1].split(",")) {
								if (ck.getCertificatePolicyOIDs(true).equals(
										policy)) {
									policyFound = true;
									break;
								}
							}
							if (!policyFound) {
								Tracer.trace("Discarding certificate "
										+ certificateDescription
										+ ": cannot matches filter "
										+ filterPatternElement);
								addCertificate = false;
								break;
							}
						} else if ("sha1thumb".equals(filterParts[0])) {
							boolean thumbFound = false;
							for (String thumb : filterParts[1].split(",")) {
								if (ck.getSHA1Thumbnail().equals(thumb)) {
									thumbFound = true;
									break;
								}
							}
							if (!thumbFound) {
								Tracer.trace("Discarding certificate "
										+ certificateDescription
										+ ": cannot matches filter "
										+ filterPatternElement);
								addCertificate = false;
								break;
							}
						}
					}
				}

				if (addCertificate) {
					ret.add(ck);
					Tracer.trace("Accepting certificate "
							+ certificateDescription);
				}
			} catch (Exception e) {
				Tracer.trace("Error al procesar el Alias del certificado: ", e);
				Tracer.trace("Error processing certificate alias=" + alias);
			
			}
			aliasesIguales = false;
			}
		}
		return ret;
	}

    /**
	 * Devuelve el objeto CertKey cuyo "CN [número de serie]" coincide con el
	 * indicado.
	 *
	 * @param filter
	 * @param cnAndSerialNumberSeleccionado
	 * @param onlyForSigning
	 * @return
	 * @throws Exception
	 */
	public CertKey getCertificateFromCnAndSerialNumber(String filter,String cnAndSerialNumberSeleccionado,boolean onlyForSigning) throws Exception {
		
		// Looks for an alias whose "CN [serial]" text equals the argument, the same format
		// useKeyStorePKCS11 builds, then runs the usual checks against that certificate.
		CertKey ck=null;
		
		try
		{
			// obtener alias de los certs de usuario (dnie, ca os...)
			Enumeration<String> aliasEnum = m_keyStore.aliases();

			while (aliasEnum.hasMoreElements()) {
				String alias = aliasEnum.nextElement();
					// Entries without a certificate are skipped; ck is cleared after each alias that
					// does not match, so it stays null when nothing matches.
					if (m_keyStore.getCertificate(alias) == null) continue;
					ck = new CertKey(m_keyStore.getCertificate(alias), alias, this);
					
					if (cnAndSerialNumberSeleccionado.equals(ck.getSubjectCN()+" ["+ck.getSerialNumber()+"]"))
							break;
					ck = null;
			}

			// ck is null when no certificate in the store matches.
			if(null==ck)
			{
				Tracer.trace("Error processing certificate alias=" + cnAndSerialNumberSeleccionado);
				return ck;
			}
			
			String certificateDescription = ck.describe(false, false);

			// In this method the signing checks only write to the trace; they do not change what
			// is returned.
			if (onlyForSigning) {
				if (ck.cert.getKeyUsage() == null) {
					Tracer.trace("Discarding certificate "
							+ certificateDescription
							+ ": does not have keyUsage");
				}

				// sin digitalSignature (0) ni nonRepudiation (1) se descarta
				if (ck.cert.getKeyUsage() != null
						&& ((ck.cert.getKeyUsage()[1] == false) && (ck.cert
								.getKeyUsage()[0] == false))) {
					Tracer.trace("Discarding certificate "
							+ certificateDescription
							+ ": keyUsage witout [ds,nr]");
				}

				try {
					ck.cert.checkValidity(Calendar.getInstance().getTime());
				} catch (CertificateExpiredException e) {
					Tracer.trace("Certificado caducado: ", e);
					Tracer.trace("Discarding certificate "
							+ certificateDescription + ": outdated ");
				} catch (CertificateNotYetValidException e) {
					Tracer.trace("Certficado no activado: ", e);
					Tracer.trace("Discarding certificate "
							+ certificateDescription + ": not yet valid ");
				}
			}

			// Descartar el certificado de autenticación del DNIe
			if (CERT_POLICY_DNI_AUTHN.equals(ck
					.getCertificatePolicyOIDs(true))) {
				// These exceptions are caught by the outer catch, which traces them and drops ck.
				throw new Exception("Discarding certificate: policy OID not valid");
			}

			String rootCertificate = ck.cert.getIssuerDN().getName();

			if (StringUtils.containsIgnoreCase(rootCertificate, APPLE)) {
				throw new Exception("Discarding certificate: Apple certificate not valid");
			}

			String subjectCertificate = ck.cert.getSubjectDN().getName();

			if (StringUtils.containsIgnoreCase(subjectCertificate, AUTHN)) {
				throw new Exception("Discarding certificate: authentication purpose only certificate");
			}

			if (filter != null && filter.length() > 0) {
				Tracer.trace("Applying filter '" + filter + "'");

				for (String filterPatternElement : filter.split(";")) {
					if (filterPatternElement.indexOf("=") < 1
							|| filterPatternElement.length() < 3) {
						throw new Exception(
								"Invalid certificate filter pattern ["
										+ filterPatternElement + "]");
					}
					String[] filterParts = filterPatternElement.split("=",
							2);
					if (filterParts[1].length() == 0) {
						throw new Exception(
								"Invalid certificate filter pattern ["
										+ filterPatternElement + "]");
					}

					if ("policy".equals(filterParts[0])) {
						boolean policyFound = false;
						for (String policy : filterParts[1].split(",")) {
							if (ck.getCertificatePolicyOIDs(true).equals(
									policy)) {
								policyFound = true;
								break;
							}
						}
						if (!policyFound) {
							Tracer.trace("Discarding certificate "
									+ certificateDescription
									+ ": cannot matches filter "
									+ filterPatternElement);
							// A filter mismatch drops the certificate too.
							return null;
						}
					} else if ("sha1thumb".equals(filterParts[0])) {
						boolean thumbFound = false;
						for (String thumb : filterParts[1].split(",")) {
							if (ck.getSHA1Thumbnail().equals(thumb)) {
								thumbFound = true;
								break;
							}
						}
						if (!thumbFound) {
							Tracer.trace("Discarding certificate "
									+ certificateDescription
									+ ": cannot matches filter "
									+ filterPatternElement);
							return null;
						}
					}
				}
			}

		} catch (Exception e) {
			Tracer.trace("Error al procesar el Alias del certificado: ", e);
			Tracer.trace("Error processing certificate alias=" + cnAndSerialNumberSeleccionado);
			ck = null;
		}
		// Result is null when no certificate matches or the matched one is discarded.
		return ck;
	
	}

	/**
	 * Obtener el certificado madre del certificado dado.
	 * 
	 * @param cert
	 * @return
	 */
	public X509Certificate getParentCertificate(X509Certificate cert) {
		// Issuer and subject DN being equal marks a root. A root is returned only if an equal
		// certificate is in m_trustedCerts.
		if (cert.getIssuerDN().equals(cert.getSubjectDN())) // es un raiz
		{
			for (X509Certificate issuer : m_trustedCerts) // necesitamos
															// verificarlo
			{
				// The argument itself is returned, not the list element. getCertificationChain
				// uses that identity to detect that it has reached the root.
				if (cert.equals(issuer)) // lo tenemos, bien
					return cert;
			}
			return null; // lo he mirado en todo el keystore y no lo tengo
		} else // no es raiz, busco el certificado que verifica la firma
		{
			for (X509Certificate issuer : m_trustedCerts) // busco en todos los
															// certificados,
															// hay que
															// verificarlo
			{
				try
				{
					// The first trusted certificate whose public key verifies this certificate's
					// signature is taken as its issuer; a failed verification just moves on to the
					// next one.
					cert.verify(issuer.getPublicKey());
					return issuer; // lo tenemos, devolvemos el issuer
				} catch (Exception e)
				{
				} // firma incorrecta, sigo con el proximo
			}

			return null; // lo he mirado en todo el KS y no existe el issuer
		}
	}

	/**
	 * Obtener la ruta de certificación de un certificado. Cuando el certificado
	 * padre obtenido es el mismo que el actual, hemos llegado al certificado
	 * raiz y tenemos la ruta de certificación.
	 */
	public Certificate[] getCertificationChain(CertKey ck) throws Exception
	{
		ArrayList<Certificate> chain = new ArrayList<>();
		X509Certificate cert = ck.cert;

		while (true) {
			X509Certificate lastCert = cert;
			cert = getParentCertificate(cert);
			if (cert == null) // no se encuentra el certificado raiz
			{
				// Any link that cannot be matched to m_trustedCerts gives an empty array rather
				// than a partial chain.
				return new Certificate[0];
			}
			// Reference comparison on purpose: getParentCertificate hands back the same object
			// only for a trusted root. A leaf that is itself a trusted root therefore gives an
			// empty chain.
			if (cert == lastCert) // esto pasa cuando el ultimo es el RAIZ
			{
				return chain.toArray(new Certificate[chain.size()]);
			} else {
				chain.add(cert);
			}
		}
	}

	/**
	 * Devuelve el PIN si existe.
	 *
	 * @return Devuelve el PIN requerido para acceder a las claves privadas.
	 */
	public char[] getPin() {
		// Null after the MSCAPI, Mozilla, Llavero and CTK loaders; a fresh array copy of the
		// stored PIN otherwise.
		if (m_pin == null) {
			return null;
		}
		return m_pin.toCharArray();
	}

	/**
	 * Generar el almacén de certificados.
	 */
	public CertKeyStore() {
		// Registers BouncyCastle for the whole JVM on every construction; Security.addProvider
		// ignores a provider name that is already installed.
		Security.addProvider(new BouncyCastleProvider());
		try {
			// Assigned first inside the try, so m_trustedCerts is never null after construction,
			// even if loading fails.
			m_trustedCerts = new ArrayList<>();
			CertificateFactory f = CertificateFactory
					.getInstance("X509");
			// obtener listado de CAs ----------------------------------------
			Tracer.tracetime("CertKeyStore init", "CertKeyStore");

			Properties p = new Properties();
			// Each property value names a certificate file under /resources/ca/; the property keys
			// only drive the loop.
			try (InputStream is = Filesystem.getResource("/resources/ca.properties")) {
				p.load(is);
			}

			Enumeration<Object> keys = p.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String cap = "/resources/ca/" + p.getProperty(key);
				X509Certificate x509certificate;
				try (InputStream is = Filesystem.getResource(cap)) {
					x509certificate = (X509Certificate) f
							.generateCertificate(is);
				}
				Tracer.trace("Loaded CA certificate "
						+ x509certificate.getSubjectDN());
				m_trustedCerts.add(x509certificate);
			}
			Tracer.tracetime("CertKeyStore end", "CertKeyStore");
		} catch (Exception e) {
			// A failure stops loading at that point and keeps the CAs read so far; it is only
			// traced, never thrown.
			Tracer.trace("TrustedPath exception", e);

		}
	}

	/**
	 * Manual check that loads the Windows store and prints how many certificates pass with no
	 * filter and no signing rules.
	 */
	public static void main(String[] args) throws Exception {
		CertKeyStore cks = new CertKeyStore();

		cks.useKeyStoreMSCAPI();

		int i = cks.filterCertificates(null,false,false).size();
		System.out.println("=>>>" + i);
	}
}
