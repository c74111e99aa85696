/*
 * Picks and initialises a key store backend on demand, and keeps every backend that initialised in
 * one shared static list. selectKeyStore sends each type to its own probar method. Each probar
 * method creates a fresh store, puts it in the static idazkiKeyStore field, tries initKeyStore,
 * records the outcome in IdazkiDelegadoData and passes the store to addKeyStore, which keeps only
 * stores with a non-null keyStore. loadKeyStore must come after selection, because it only loads
 * stores already in the list. removeKeyStoreList undoes everything in a fixed order: logout,
 * provider removal, native PKCS11 finalisation, then clearing the list.
 */
package com.belvadex.idazki.delegado.keystore;

import com.belvadex.idazki.delegado.IdazkiDelegadoData;
import com.belvadex.idazki.delegado.enumeration.KeyStoreType;
import com.belvadex.idazki.delegado.utils.Constantes;
import com.belvadex.idazki.delegado.utils.PKCS11Utils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AuthProvider;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.pkcs11.wrapper.PKCS11;

/**
 * Implementacion del patron Factory para los KeyStore
 */
public class IdazkiKeyStoreFactory {

	private static final Logger LOGGER = LogManager.getLogger(IdazkiKeyStoreFactory.class);
	private static final String CONF_WINDOWS_MY = "Windows-MY";
	private static final String CONF_PKCS12 = "PKCS12";
	// Libreria PKCS11 puente hacia el llavero de macOS
	private final String PKCS11_KEY_BRIDGE = "/usr/local/lib/keychain-pkcs11.dylib";

	private IdazkiKeyStoreFactory() {}

	private static final IdazkiKeyStoreFactory INSTANCE = new IdazkiKeyStoreFactory();
	/**
	 * Shared through the static field and overwritten by every probar method before it tries to
	 * initialise, so getKeyStore can return a store that failed to initialise.
	 */
	private static IdazkiKeyStore idazkiKeyStore = null;
	/**
	 * Grows with each successful selection and is emptied only by removeKeyStoreList; selecting
	 * the same type twice adds a second entry.
	 */
	private static List<IdazkiKeyStore> idazkiKeyStoreList = new ArrayList<>();

	/**
	 * Devuelve un generador del patr&oacute;n singleton
	 *
	 * @return generador de KeyStore
	 */
	public static IdazkiKeyStoreFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Selecciona el KeyStore a utilizar segun el tipo recibido
	 *
	 * @param idazkiKeyStoreType (MSCAPI / PKCS11 / PKCS12 / MOZILLA / LLAVERO / CTK)
	 * @throws Exception e
	 */
	public void selectKeyStore(final KeyStoreType idazkiKeyStoreType) throws Exception {
		// Each call appends to the list rather than replacing it, so selecting several types
		// accumulates stores; a null type throws NullPointerException from the switch.
		switch (idazkiKeyStoreType) {
		case MSCAPI:
			probarProviderMscapi();
			break;
		case PKCS11:
			probarProvidersPkcs11();
			break;
		case PKCS12:
			probarProvidersPkcs12();
			break;
		case MOZILLA:
			probarProviderMozilla();
			break;
		case LLAVERO:
			probarProviderLlavero();
			break;
		case CTK:
			probarProviderCTK();
			break;
		default:
			break;
		}

	}

	/**
	 * Devuelve el KeyStore a utilizar
	 *
	 * @return idazkiKeyStore
	 */
	public IdazkiKeyStore getKeyStore() {
		return idazkiKeyStore;
	}

	/**
	 * Devuelve la lista de KeyStore cargados
	 *
	 * @return idazkiKeyStoreList idazkiKeyStoreList
	 */
	public List<IdazkiKeyStore> getIdazkiKeyStoreList() {
		return idazkiKeyStoreList;
	}

	/**
	 * Carga el KeyStore con la contrase&ntilde;a indicada
	 *
	 * @param password contrase&ntilde;a
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public void loadKeyStore(final CharSequence password)
			throws NoSuchAlgorithmException, CertificateException, IOException {

		// Stores whose keyStore is null are skipped; the first loading failure propagates and
		// leaves the later stores unloaded.
		for (final IdazkiKeyStore idazkiKS : idazkiKeyStoreList) {
			if (null != idazkiKS.keyStore) {
				idazkiKS.loadKeyStore(password);
			}
		}

	}

	/**
	 * Comprueba los provider PKCS11 compatibles
	 * @throws NoSuchAlgorithmException
	 */
	private void probarProvidersPkcs11() throws NoSuchAlgorithmException {

		Boolean iniciado = false;
		final PKCS11Utils pkcs11Utils = new PKCS11Utils();
		final List<String> driversBelvadex = new ArrayList<>();
		final List<String> drivers = pkcs11Utils.obtenerDrivers();
		String pkcs11ConfigSettings = "";
		// One store object is reused for every driver attempt, and the loop below stops at the
		// first driver whose initKeyStore succeeds.
		idazkiKeyStore = new IdazkiKeyStorePkcs11();

		// Runs until the drivers are exhausted or one has initialised; with an empty driver list
		// iniciado stays false and nothing is added.
		for (final Iterator<String> iterator = drivers.iterator(); iterator.hasNext() && !iniciado;) {
			final String driver = iterator.next();
			pkcs11ConfigSettings = "name = SmartCard\nlibrary = " + driver;

			// Obtener slot ID para este driver
			long slot = this.getPKCS11Slot(driver);
			if (slot != -1L) {
				// For driver /usr/lib/x.so with first slot 2, the config becomes "name =
				// SmartCard\nlibrary = /usr/lib/x.so\nslot=2"; when no slot is found the slot line
				// is left out.
				pkcs11ConfigSettings += "\nslot=" + slot;
			}

			try {
				idazkiKeyStore.initKeyStore(pkcs11ConfigSettings);
				iniciado = true;
				LOGGER.trace("Provider utilizado: " + KeyStoreType.PKCS11);
				LOGGER.trace("Configuracion utilizada: " + pkcs11ConfigSettings);
				LOGGER.trace("Comprobando si utiliza el protocolo para PKCS11_KEY_BRIDGE...");
				if(PKCS11_KEY_BRIDGE.equals(driver)) {
					LOGGER.trace("Utilizando el protocolo: "+ PKCS11_KEY_BRIDGE);
					IdazkiDelegadoData.getInstance().setPkcs11KeychainInicializado(Boolean.TRUE);
				} else {
					LOGGER.trace("Se ignora el protocolo para PKCS11_KEY_BRIDGE...");
				}
			} catch (final Exception e) {
				LOGGER.trace("No se ha podido cargar el driver " + pkcs11ConfigSettings, e);

				// Counts failures caused by NoSuchAlgorithmException, off macOS, for drivers that
				// reported a slot. Configurations containing "bit4" are collected, and once two
				// are collected the probe throws instead of trying more drivers, which skips the
				// addKeyStore and flag updates below.
				if (e.getCause() instanceof NoSuchAlgorithmException && !SystemUtils.IS_OS_MAC && slot != -1L) {
					// driver activo y con slot encontrado, siempre y cuando no estemos en la rama de MAC
					if (pkcs11ConfigSettings.contains(Constantes.BELVADEX_MIDDLEWARE_DLL)
							&& (!driversBelvadex.contains(Constantes.BELVADEX_BIT4IPKI_DLL) || !driversBelvadex.contains(Constantes.BELVADEX_BIT4XPKI_DLL))) {
						//el error se ha capturado para alguno de los drivers Belvadex
						driversBelvadex.add(pkcs11ConfigSettings);
					}
					// si el nº de drivers con error es 2, propagamos el error
					if (driversBelvadex.size() == 2) {
						throw new NoSuchAlgorithmException(e);
					}
				}

				// Drops the provider named SunPKCS11-SmartCard (the name comes from "name =
				// SmartCard" in the config) so the next driver attempt can register under the same
				// name.
				Security.removeProvider("SunPKCS11-SmartCard");
				pkcs11ConfigSettings = "NULL";
			}
		}
		// The store is added only if some driver set its keyStore; the flag records whether any
		// driver succeeded.
		addKeyStore(idazkiKeyStore);
		IdazkiDelegadoData.getInstance().setPkcs11Inicializado(iniciado);
	}

	/**
	 * Prueba el Provider MSCAPI del sistema
	 */
	private void probarProviderMscapi() {

		Boolean iniciado = false;
		idazkiKeyStore = new IdazkiKeyStoreMscapi();

		try {
			idazkiKeyStore.initKeyStore(CONF_WINDOWS_MY);
			iniciado = true;
			LOGGER.trace("Provider utilizado: " + KeyStoreType.MSCAPI);
			LOGGER.trace("Configuracion utilizada: " + CONF_WINDOWS_MY);

		} catch (final Exception e) {
			LOGGER.trace("No se ha podido cargar el driver MSCAPI", e);
		}

		// Unlike the Mozilla, Llavero and CTK probes, this calls addKeyStore either way and relies
		// on its null check to skip a failed store.
		addKeyStore(idazkiKeyStore);
		IdazkiDelegadoData.getInstance().setMscapiInicializado(iniciado);
	}

	/**
	 * Prueba el Provider PKCS12 del proyecto
	 */
	private void probarProvidersPkcs12() {

		Boolean iniciado = false;
		LOGGER.trace("Provider utilizado: " + KeyStoreType.PKCS12);
		LOGGER.trace("Configuracion utilizada: " + CONF_PKCS12);
		idazkiKeyStore = new IdazkiKeyStorePkcs12();

		try {
			// CONF_PKCS12 is passed as the configuration string; how it is used is up to
			// IdazkiKeyStorePkcs12.
			idazkiKeyStore.initKeyStore(CONF_PKCS12);
			iniciado = true;
			LOGGER.trace("Provider utilizado: " + KeyStoreType.PKCS12);

		} catch (final Exception e) {
			LOGGER.trace("No se ha podido cargar el driver PKCS12", e);
		}

		addKeyStore(idazkiKeyStore);
		IdazkiDelegadoData.getInstance().setPkcs12Inicializado(iniciado);

	}

	/**
	 * Prueba si puede instanciar el keystore de MOZILLA
	 */
	private void probarProviderMozilla() {

		Boolean iniciado = false;
		idazkiKeyStore = new IdazkiKeyStoreMozilla();

		try {
			// This backend takes no configuration, hence null.
			idazkiKeyStore.initKeyStore(null);
			iniciado = true;
			LOGGER.trace("Provider utilizado: " + KeyStoreType.MOZILLA);

		} catch (final Exception e) {
			// The failure is logged and not rethrown, so selecting this type never throws; only
			// the flag below reports the outcome.
			LOGGER.error(e);
			LOGGER.trace("No se ha podido cargar el driver MOZILLA");
		}

		if (iniciado) {
			LOGGER.trace("Carga del keystore de MOZILLA realizada correctamente");
			addKeyStore(idazkiKeyStore);
		} else {
			LOGGER.trace("Se ignora la carga del keystore de MOZILLA");
		}

		IdazkiDelegadoData.getInstance().setMozillaInicializado(iniciado);
	}

	/**
	 * Prueba si puede instanciar el keystore de LLAVERO
	 */
	private void probarProviderLlavero() {

		Boolean iniciado = false;
		idazkiKeyStore = new IdazkiKeyStoreLlavero();

		try {
			idazkiKeyStore.initKeyStore(null);
			iniciado = true;
			LOGGER.trace("Provider utilizado: " + KeyStoreType.LLAVERO);

		} catch (final Exception e) {
			// As with Mozilla, the failure is swallowed and the store is added only on success.
			LOGGER.error(e);
			LOGGER.trace("No se ha podido cargar el driver LLAVERO");
		}
		if (iniciado) {
			LOGGER.trace("Carga del keystore de LLAVERO realizada correctamente");
			addKeyStore(idazkiKeyStore);
		} else {
			LOGGER.trace("Se ignora la carga del keystore de LLAVERO");
		}

		IdazkiDelegadoData.getInstance().setLlaveroInicializado(iniciado);
	}

	/**
	 * Prueba si puede instanciar el keystore de CTK
	 */
	private void probarProviderCTK() {

		Boolean iniciado = false;
		idazkiKeyStore = new IdazkiKeyStoreCTK();

		try {
			idazkiKeyStore.initKeyStore(null);
			iniciado = true;
			LOGGER.trace("Provider utilizado: " + KeyStoreType.CTK);

		} catch (final Exception e) {
			// As with Mozilla, the failure is swallowed and the store is added only on success.
			LOGGER.error(e);
			LOGGER.trace("No se ha podido cargar el driver CTK");
		}
		if (iniciado) {
			LOGGER.trace("Carga del keystore de CTK realizada correctamente");
			addKeyStore(idazkiKeyStore);
		} else {
			LOGGER.trace("Se ignora la carga del keystore de CTK");
		}

		IdazkiDelegadoData.getInstance().setCtkInicializado(iniciado);
	}

	/**
	 * Returns the first ID from the list of slots with a token present (C_GetSlotList(true)), or
	 * -1 when that list is null or empty or when any Throwable occurs, such as a library that
	 * cannot be loaded; callers treat -1 as leaving out the slot line.
	 */
	private long getPKCS11Slot(final String pkcs11Library) {
		try {
			LOGGER.trace("Trying to retrieve slot for lib " + pkcs11Library);
			final long[] slotIDs = PKCS11.getInstance(pkcs11Library, "C_GetFunctionList", null, false)
					.C_GetSlotList(true);
			if (slotIDs == null) {
				LOGGER.trace("NULL SLOTIDs response");
				return -1L;
			}
			LOGGER.trace("Found " + slotIDs.length + " slots");
			for (final long s : slotIDs) {
				LOGGER.trace("Found slotindex " + s);
			}
			if (slotIDs.length < 1) {
				return -1L;
			}
			return slotIDs[0];
		} catch (final Throwable t) {
			LOGGER.trace("Error finding slots " + t.toString());
		}
		return -1L;
	}

	/**
	 * Agregar KeyStore a la lista
	 *
	 * @param idazkiKeyStore idazkiKeyStore
	 */
	private void addKeyStore(final IdazkiKeyStore idazkiKeyStore) {
		// This is the only check on list membership: stores that never got a keyStore are dropped,
		// but duplicates are not checked.
		if (null != idazkiKeyStore.keyStore) {
			idazkiKeyStoreList.add(idazkiKeyStore);
		}
	}

	/**
	 * Selecciona el KeyStore PKCS11 con un driver especifico.
	 * Similar a selectKeyStore(PKCS11) pero acepta un path de driver concreto.
	 *
	 * @param driverPath Path al .so/.dll/.dylib del driver PKCS11
	 * @return true si se pudo cargar el provider con ese driver
	 */
	public boolean selectKeyStoreWithDriver(final String driverPath) {
		LOGGER.trace("selectKeyStoreWithDriver: " + driverPath);
		// Replaces the shared current store just as selectKeyStore does. The config is built as in
		// probarProvidersPkcs11, but for one given driver and without the "bit4" counting or the
		// keychain flag.
		idazkiKeyStore = new IdazkiKeyStorePkcs11();

		String pkcs11ConfigSettings = "name = SmartCard\nlibrary = " + driverPath;

		long slot = this.getPKCS11Slot(driverPath);
		LOGGER.trace("Slot encontrado para " + driverPath + ": " + slot);
		if (slot != -1L) {
			pkcs11ConfigSettings += "\nslot=" + slot;
		}

		try {
			LOGGER.trace("Inicializando keystore con config: " + pkcs11ConfigSettings);
			idazkiKeyStore.initKeyStore(pkcs11ConfigSettings);
			LOGGER.trace("Provider PKCS11 cargado con driver especifico: " + driverPath);
			addKeyStore(idazkiKeyStore);
			IdazkiDelegadoData.getInstance().setPkcs11Inicializado(true);
			return true;
		} catch (final Exception e) {
			LOGGER.trace("No se ha podido cargar el driver " + driverPath + ": " + e.getMessage());
			if (e.getCause() != null) {
				LOGGER.trace("Causa raiz: " + e.getCause().getClass().getName() + ": " + e.getCause().getMessage());
			}
			// The provider is removed so a later attempt can reuse the SmartCard name; the pkcs11
			// flag is left unchanged rather than set to false.
			Security.removeProvider("SunPKCS11-SmartCard");
			return false;
		}
	}

	/**
	 * Borra todos los KeyStore de la lista.
	 * Hace logout de los provider, los elimina y finaliza los modulos PKCS11 nativos (C_Finalize).
	 */
	public void removeKeyStoreList() {
		// Providers are logged out and removed before native finalisation, so their sessions are
		// closed before C_Finalize runs; logout failures are only logged.
		for (final IdazkiKeyStore ks : idazkiKeyStoreList) {
			if (ks.keyStore != null) {
				Provider provider = ks.keyStore.getProvider();
				if (provider != null) {
					// Logout si es AuthProvider (cierra sesion PKCS11)
					if (provider instanceof AuthProvider) {
						try {
							LOGGER.trace("Logout del provider: " + provider.getName());
							((AuthProvider) provider).logout();
						} catch (final Exception e) {
							LOGGER.trace("Logout ignorado para " + provider.getName() + ": " + e.getMessage());
						}
					}
					LOGGER.trace("Eliminando provider: " + provider.getName());
					Security.removeProvider(provider.getName());
				}
			}
		}
		// Finalises every driver PKCS11Utils reports, not only the ones behind stores in the list.
		finalizePkcs11NativeDrivers();
		// Clearing comes last; the static idazkiKeyStore field still refers to the last store
		// afterwards.
		idazkiKeyStoreList.clear();
	}

	/**
	 * Finaliza los modulos PKCS11 nativos (C_Finalize).
	 * Tambien limpia la moduleMap interna de SunPKCS11 para cada
	 * driver finalizado.
	 */
	public void finalizePkcs11NativeDrivers() {
		LOGGER.trace("Finalizando modulos PKCS11 nativos...");
		try {
			final PKCS11Utils pkcs11Utils = new PKCS11Utils();
			final List<String> drivers = pkcs11Utils.obtenerDrivers();
			for (final String driver : drivers) {
				try {
					// Each driver is finalised independently: a failure for one is logged and the
					// loop continues, and the moduleMap entry is cleared only after a successful
					// C_Finalize.
					PKCS11.getInstance(driver, "C_GetFunctionList", null, false).C_Finalize(null);
					LOGGER.trace("C_Finalize OK: " + driver);
					clearModuleMapEntry(driver);
				} catch (final Exception e) {
					LOGGER.trace("C_Finalize ignorado para " + driver + ": " + e.getMessage());
				}
			}
		} catch (final Exception e) {
			LOGGER.trace("Error obteniendo drivers para finalize: " + e.getMessage());
		}
	}

	/**
	 * Limpia la entrada de un driver de la moduleMap interna de SunPKCS11.
	 */
	@SuppressWarnings("unchecked")
	private void clearModuleMapEntry(final String driver) {
		try {
			// Reaches the private static moduleMap of PKCS11 by reflection and removes the entry
			// for this library path; any reflection failure is only logged.
			final Field moduleMapField = PKCS11.class.getDeclaredField("moduleMap");
			moduleMapField.setAccessible(true);
			final Map<String, ?> moduleMap = (Map<String, ?>) moduleMapField.get(null);
			if (moduleMap.remove(driver) != null) {
				LOGGER.trace("moduleMap limpiado para driver: " + driver);
			}
		} catch (final Exception e) {
			LOGGER.trace("No se pudo limpiar moduleMap para " + driver + ": " + e.getMessage());
		}
	}
}
