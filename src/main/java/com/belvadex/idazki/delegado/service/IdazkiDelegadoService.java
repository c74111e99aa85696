/*
 * Runs the desktop signing flow. It first checks the client version against the configured
 * versions, then picks a certificate source: a PKCS#12 file, a PKCS#11 token, or the system stores
 * (MSCAPI, Mozilla, keychain, CTK). For the chosen source it runs JavaFX starters that load
 * certificates, ask for the PIN, let the user choose a certificate and start signing. All routes
 * share state through the IdazkiDelegadoData and CertificadoViewModel singletons and the
 * IdazkiKeyStoreFactory keystore list, so each step reads flags and values left by the previous
 * one. A successful signature ends the JVM, so a later route runs only when an earlier one failed,
 * was cancelled or found nothing. When a batch is signed with a DNIe found through the system
 * store, the flow switches to PKCS#11, resets and retries over native and OpenSC drivers, and
 * falls back to MSCAPI if every retry fails.
 */
package com.belvadex.idazki.delegado.service;

import com.belvadex.idazki.delegado.IdazkiDelegadoData;
import com.belvadex.idazki.delegado.enumeration.DialogMessage;
import com.belvadex.idazki.delegado.enumeration.KeyStoreType;
import com.belvadex.idazki.delegado.exceptions.IncorrectPasswordException;
import com.belvadex.idazki.delegado.firefox.constants.OS;
import com.belvadex.idazki.delegado.firefox.util.OsUtils;
import com.belvadex.idazki.delegado.jna.JNAUtils;
import com.belvadex.idazki.delegado.keystore.IdazkiKeyStore;
import com.belvadex.idazki.delegado.keystore.IdazkiKeyStoreCTK;
import com.belvadex.idazki.delegado.keystore.IdazkiKeyStoreFactory;
import com.belvadex.idazki.delegado.keystore.IdazkiKeyStoreLlavero;
import com.belvadex.idazki.delegado.keystore.IdazkiKeyStoreMozilla;
import com.belvadex.idazki.delegado.keystore.IdazkiKeyStoreMscapi;
import com.belvadex.idazki.delegado.model.Certificado;
import com.belvadex.idazki.delegado.model.Versions;
import com.belvadex.idazki.delegado.rest.client.TransactionManager;
import com.belvadex.idazki.delegado.starters.CargaCertificadoPkcs11WindowsStarter;
import com.belvadex.idazki.delegado.starters.CargaCertificadoStarter;
import com.belvadex.idazki.delegado.starters.PinDialogPkcs11WindowsStarter;
import com.belvadex.idazki.delegado.starters.PinDialogStarter;
import com.belvadex.idazki.delegado.starters.Pkcs12FileChooserDialogStarter;
import com.belvadex.idazki.delegado.starters.ProcesoFirmaStarter;
import com.belvadex.idazki.delegado.starters.SeleccionCertificadoPkcs11WindowsStarter;
import com.belvadex.idazki.delegado.starters.SeleccionCertificadoStarter;
import com.belvadex.idazki.delegado.starters.TooNewStarter;
import com.belvadex.idazki.delegado.starters.TooOldStarter;
import com.belvadex.idazki.delegado.starters.UpdateableStarter;
import com.belvadex.idazki.delegado.utils.CertificateUtils;
import com.belvadex.idazki.delegado.utils.CifradoUtils;
import com.belvadex.idazki.delegado.utils.ConfigurationUtils;
import com.belvadex.idazki.delegado.utils.Constantes;
import com.belvadex.idazki.delegado.utils.DialogUtils;
import com.belvadex.idazki.delegado.utils.LogUtils;
import com.belvadex.idazki.delegado.utils.PKCS11Utils;
import com.belvadex.idazki.delegado.utils.StageUtils;
import com.belvadex.idazki.delegado.utils.SystemUtils;
import com.belvadex.idazki.delegado.utils.VersionUtils;
import com.belvadex.idazki.delegado.viewmodel.CertificadoViewModel;

import java.security.AuthProvider;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;

/**
 * Starters are created fresh before each use and kept in fields only as the last instance. Every
 * route builds its own Stage through stageUtils.
 */
public class IdazkiDelegadoService {

	private static final Logger LOGGER = LogManager.getLogger(IdazkiDelegadoService.class);

	/**
	 * Each route asks this for a new Stage, which its starters and error dialogs share as owner.
	 */
	private StageUtils stageUtils = new StageUtils();

	/**
	 * These fields are reassigned on every use; no route reads a starter created by another route.
	 */
	private CargaCertificadoStarter cargaCertificadoStarter;
	private SeleccionCertificadoStarter seleccionCertificadoStarter;
	private SeleccionCertificadoPkcs11WindowsStarter seleccionCertificadoPkcs11WindowsStarter;
	private CargaCertificadoPkcs11WindowsStarter cargaCertificadoPkcs11WindowsStarter;
	private ProcesoFirmaStarter procesoFirmaStarter;
	private PinDialogStarter pinDialogStarter;
	private PinDialogPkcs11WindowsStarter pinDialogPkcs11WindowsStarter;

	/**
	 * The order of routes is fixed. After the version check, PKCS#12 alone is used when it is
	 * enabled. Otherwise the system store or PKCS#11 goes first, depending on enablePkcs11, the
	 * other route follows, and PKCS#12 comes last. Each later route runs only while
	 * IdazkiDelegadoData has a null stage. For example, on Windows with PKCS#11 disabled and
	 * showCNPinDialog true, the order is selectMSCAPI, then selectPkcs11Windows, then
	 * selectPkcs12.
	 */
	public void execute() throws Exception {

		Versions versions = ConfigurationUtils.getVersions();
		// Client version compared by VersionUtils against the configured Versions to decide which
		// version dialogs to show.
		String clientCurrentVersion = Constantes.IDAZKI_VERSION;

		// Test version
		testVersion(versions, clientCurrentVersion);

		// With PKCS#12 enabled no token or system store is ever tried, even when the file route is
		// cancelled.
		if (ConfigurationUtils.enablePkcs12()) {

			this.selectPkcs12();

		} else {
			boolean esWindows = SystemUtils.getInstance().isWindows();

			// On macOS the keychain and CTK stores are selected before any other route, so
			// selectMSCAPI can see their initialisation flags and keystore types.
			if (OsUtils.getInstance().getOS() == OS.MAC) {
				LOGGER.trace("Usando LLAVERO...");
				IdazkiKeyStoreFactory.getInstance().selectKeyStore(KeyStoreType.LLAVERO);
				LOGGER.trace("Usando CTK...");
				IdazkiKeyStoreFactory.getInstance().selectKeyStore(KeyStoreType.CTK);
			}

			// PKCS11
			if (!ConfigurationUtils.enablePkcs11()) {

				// MSCAPI
				selectMSCAPI();

				// Reached only when the system-store route did not end the process, so a token is
				// tried next.
				if (IdazkiDelegadoData.getInstance().getStage() == null) {

					// On Windows with showCNPinDialog the JNA-driven token route is used instead
					// of the provider-based selectPkcs11.
					if (esWindows && ConfigurationUtils.showCNPinDialog()) {
						selectPkcs11Windows();
					} else {
						this.selectPkcs11();
					}
				}

			} else {

				if (esWindows && ConfigurationUtils.showCNPinDialog()) {
					selectPkcs11Windows();
				} else {
					this.selectPkcs11();
				}

				// The token route came first here, so the system stores are the second choice.
				if (IdazkiDelegadoData.getInstance().getStage() == null) {
					// MSCAPI
					this.selectMSCAPI();
				}
			}

			// The PKCS#12 file is the last resort for every non-PKCS#12 configuration.
			if (IdazkiDelegadoData.getInstance().getStage() == null) {
				// PKCS12
				this.selectPkcs12();
			}
		}
	}

	/**
	 * Runs three independent checks, not an if/else chain, so every condition VersionUtils reports
	 * true shows its own dialog on a fresh Stage. A starter failure is logged and shown as a
	 * generic error but is not rethrown, so execute always goes on to keystore selection.
	 */
	private void testVersion(Versions versions, String clientCurrentVersion) throws Exception {

		// Updateable
		if (VersionUtils.isClientUpdateable(versions, clientCurrentVersion)) {

			LOGGER.trace("Test version is 'Updateable'");

			Stage stage = stageUtils.createStage();

			try {
				UpdateableStarter updateableStarter = new UpdateableStarter();

				updateableStarter.start(stage);

			} catch (Exception e) {
				LOGGER.error(LogUtils.printStackTrace(e));
				DialogUtils.showCustomDialog(DialogMessage.GENERIC_ERROR, Alert.AlertType.ERROR, stage);
			}
		}

		// Too New
		if (VersionUtils.isClientTooNew(versions, clientCurrentVersion)) {

			LOGGER.trace("Test version is 'Too New'");

			Stage stage = stageUtils.createStage();

			try {
				TooNewStarter tooNewStarter = new TooNewStarter();

				tooNewStarter.start(stage);

			} catch (Exception e) {
				LOGGER.error(LogUtils.printStackTrace(e));
				DialogUtils.showCustomDialog(DialogMessage.GENERIC_ERROR, Alert.AlertType.ERROR, stage);
			}

		}

		// Too Old
		if (VersionUtils.isClientTooOld(versions, clientCurrentVersion)) {

			LOGGER.trace("Test version is 'Too Old'");

			Stage stage = stageUtils.createStage();

			try {
				TooOldStarter tooOldStarter = new TooOldStarter();

				tooOldStarter.start(stage);

			} catch (Exception e) {
				LOGGER.error(LogUtils.printStackTrace(e));
				DialogUtils.showCustomDialog(DialogMessage.GENERIC_ERROR, Alert.AlertType.ERROR, stage);
			}
		}

	}

	/**
	 * Token route for Windows that lists subjects through JNA rather than the SunPKCS11 provider.
	 * It loads the certificate list, lets the user choose, then asks for the PIN and signs. If the
	 * token reports no subjects, nothing is shown and execute falls through to the next route.
	 */
	@SuppressWarnings("PMD.ConfusingTernary")
	private void selectPkcs11Windows() throws Exception {

		LOGGER.trace("Usando PKCS11...");

		Stage stage = stageUtils.createStage();

		try {

			LOGGER.trace("Obteniendo los alias de los certificados en tarjeta...");
			// The subject list is stored in shared state so the loading and selection starters for
			// this route can read it.
			IdazkiDelegadoData.getInstance().setAliasCertificados(JNAUtils.getSubjectsPKCS11());

			// An empty list skips the whole route, and the stage left in IdazkiDelegadoData is not
			// changed here.
			if (!IdazkiDelegadoData.getInstance().getAliasCertificados().isEmpty()) {

				LOGGER.trace("Usando MSCAPI para obtener lista de certificados...");
				IdazkiKeyStoreFactory.getInstance().selectKeyStore(KeyStoreType.MSCAPI);
				// The MSCAPI store is loaded with a null password; a PIN is asked only later, for
				// the token, in initPedirPinFirmarPkcs11Windows.
				IdazkiKeyStoreFactory.getInstance().loadKeyStore(null);
				List<IdazkiKeyStore> idazkiKeyStoreList = IdazkiKeyStoreFactory.getInstance().getIdazkiKeyStoreList();
				List<Certificado> certificadoList = new ArrayList<>();
				for (IdazkiKeyStore idazkiKeyStore : idazkiKeyStoreList) {
					if (idazkiKeyStore.getKeyStore() != null) {
						certificadoList.addAll(idazkiKeyStore.getCertificateList());
					}
				}

				cargaCertificadoPkcs11WindowsStarter = new CargaCertificadoPkcs11WindowsStarter();

				cargaCertificadoPkcs11WindowsStarter.start(stage);

				seleccionarCertificadoPkcs11Windows(stage);

				pedirPinFirmarPkcs11Windows();
			}

		} catch (IncorrectPasswordException | EncryptionOperationNotPossibleException e) {

			// Both a wrong PIN and a failed decryption of the cached PIN land here, so the cache
			// file is removed and the next attempt prompts again.
			String stackTrace = LogUtils.printStackTrace(e);
			LOGGER.error(stackTrace);

			// Si peta, tenemos que eliminar el fichero de cache de password!!!
			ConfigurationUtils.deleteCachePropertyFile();

			mostrarErrorPantalla(stackTrace, stage);
		} catch (Exception e) {
			LOGGER.error(LogUtils.printStackTrace(e));
			DialogUtils.showCustomDialog(DialogMessage.GENERIC_ERROR, Alert.AlertType.ERROR, stage);
		}
	}

	/**
	 * Provider-based token route. It selects PKCS#11, gets the PIN from the cache, a dialog, or
	 * not at all for keychain tokens, loads certificates, chooses one and signs. If the token is
	 * not initialised, the method returns without showing anything.
	 */
	@SuppressWarnings("PMD.ConfusingTernary")
	private void selectPkcs11() throws Exception {

		LOGGER.trace("Usando PKCS11...");

		Stage stage = null;

		try {

			// This runs before the Stage exists, so a failure here shows the error dialog with a
			// null owner.
			IdazkiKeyStoreFactory.getInstance().selectKeyStore(KeyStoreType.PKCS11);

			stage = stageUtils.createStage();

			if (IdazkiDelegadoData.getInstance().getPkcs11Inicializado()) {

				// A keychain-backed PKCS#11 store needs no PIN, so the dialog is skipped when this
				// flag is true.
				Boolean isPkcs11Keychain = IdazkiDelegadoData.getInstance().getPkcs11KeychainInicializado();

				// With the PIN cache enabled, cargarPinCacheado decides between the cached value
				// and a dialog, even for keychain tokens.
				if (ConfigurationUtils.isPinCacheEnabled()) {
					cargarPinCacheado(stage);
				} else {
					// PKCS11+KeyChain no necesita el PIN, no hay que solicitar PIN
					if (!isPkcs11Keychain) {
						pinDialogStarter = new PinDialogStarter();

						pinDialogStarter.start(stage);
					}
				}

				// Si se ha cambiado de MSCAPI a PKCS11 porque estamos firmando
				// con eDNI, el almacen se carga directamente sin dialogo
				Boolean changeToPkcs11 = IdazkiDelegadoData.getInstance().getChangeToPkcs11();

				// BooleanUtils.isFalse is true only for Boolean.FALSE. A null flag therefore takes
				// the else branch and loads the store directly with the stored password, as a true
				// flag does.
				if (BooleanUtils.isFalse(changeToPkcs11)) {

					cargaCertificadoStarter = new CargaCertificadoStarter();

					cargaCertificadoStarter.start(stage);

				} else {

					// The password was set by the PIN dialog or by cargarPinCacheado; for a
					// keychain token without a cache it may not have been set by this method.
					CharSequence password = IdazkiDelegadoData.getInstance().getPassword();
					IdazkiKeyStoreFactory.getInstance().loadKeyStore(password);
				}

				if (!CertificadoViewModel.getInstance().getCertificadoObservableList().isEmpty()) {

					// When the flag is true or null, the certificate chosen earlier in the system
					// store is kept. The list is rebuilt from the token and the choice is rebound
					// to the matching new instance instead of asking again.
					if (!BooleanUtils.isFalse(changeToPkcs11)) {

						CertificateUtils.extraerListaCertificados(true);

						ObservableList<Certificado> observableCertificadoList = CertificadoViewModel.getInstance()
								.getCertificadoObservableList();

						Certificado certificado = IdazkiDelegadoData.getInstance().getCertificado();

						for (Certificado observableCertificado : observableCertificadoList) {
							// Matching is by display name only. If no token certificate has the
							// same name, the old object from the previous store stays selected.
							if (observableCertificado.getNombreVisual().equals(certificado.getNombreVisual())) {
								IdazkiDelegadoData.getInstance().setCertificado(observableCertificado);
								break;
							}
						}

					} else {
						seleccionarCertificado(stage);
					}

					// Signing is gated inside iniciarFirma by the null-stage check.
					iniciarFirma(stage);

				} else {

					// An empty list means loading failed or found nothing. A stored exception is
					// rethrown so the catches below handle it, and IncorrectPasswordException
					// keeps its type so the PIN cache gets deleted. Without an exception the
					// method returns silently.
					Throwable e = IdazkiDelegadoData.getInstance().getException();

					if (e != null) {
						if (e instanceof IncorrectPasswordException) {
							throw new IncorrectPasswordException(e);
						} else {
							throw new Exception(e);
						}

					}
				}
			}
		} catch (IncorrectPasswordException | EncryptionOperationNotPossibleException e) {

			// The stack trace text is passed on because mostrarErrorPantalla picks the dialog by
			// searching it for PKCS#11 error codes.
			String stackTrace = LogUtils.printStackTrace(e);
			LOGGER.error(stackTrace);

			// Si peta, tenemos que eliminar el fichero de cache de password!!!
			ConfigurationUtils.deleteCachePropertyFile();

			mostrarErrorPantalla(stackTrace, stage);
		} catch (NoSuchAlgorithmException e) {
			String message = LogUtils.printStackTrace(e);
			// Unlike the other failures, this message is also stored in shared state before the
			// generic dialog is shown.
			IdazkiDelegadoData.getInstance().setMessage(message);
			LOGGER.error(message);
			DialogUtils.showCustomDialog(DialogMessage.GENERIC_ERROR, Alert.AlertType.ERROR, stage);
		} catch (Exception e) {
			LOGGER.error(LogUtils.printStackTrace(e));
			DialogUtils.showCustomDialog(DialogMessage.GENERIC_ERROR, Alert.AlertType.ERROR, stage);
		}
	}

	/**
	 * System-store route, which also covers Mozilla, keychain and CTK stores selected earlier. It
	 * loads certificates, lets the user choose, and signs. A DNIe certificate used for a batch is
	 * moved to PKCS#11 so the PIN is not asked for every document.
	 */
	@SuppressWarnings("PMD.ConfusingTernary")
	private void selectMSCAPI() throws Exception {

		// Mozilla is selected before MSCAPI only when its store is enabled, and its flag alone is
		// enough to enter the loading branch below.
		if (ConfigurationUtils.enableMozillaKeyStore()) {
			LOGGER.trace("Usando MOZILLA...");
			IdazkiKeyStoreFactory.getInstance().selectKeyStore(KeyStoreType.MOZILLA);
		}

		LOGGER.trace("Usando MSCAPI...");
		IdazkiKeyStoreFactory.getInstance().selectKeyStore(KeyStoreType.MSCAPI);

		Stage stage = stageUtils.createStage();

		try {

			// Any one initialised store is enough. With none, the method shows nothing and execute
			// moves to the next route.
			if (IdazkiDelegadoData.getInstance().getMozillaInicializado()
					|| IdazkiDelegadoData.getInstance().getLlaveroInicializado()
					|| IdazkiDelegadoData.getInstance().getCtkInicializado()
					|| IdazkiDelegadoData.getInstance().getMscapiInicializado()) {

				cargaCertificadoStarter = new CargaCertificadoStarter();

				cargaCertificadoStarter.start(stage);

				if (!CertificadoViewModel.getInstance().getCertificadoObservableList().isEmpty()) {
					seleccionarCertificado(stage);
					
					Certificado certificado = IdazkiDelegadoData.getInstance().getCertificado();
					// DNIe detection is a case-insensitive search for "DNIE" in the issuer DN of
					// the chosen certificate.
					String issuerName = certificado.getX509Certificate().getIssuerDN().getName();
					
					if (StringUtils.containsIgnoreCase(issuerName, "DNIE")) {
						LOGGER.trace("Se ha detectado certificado eDNI para firmar");
						
						int inputCount = TransactionManager.getInstance().getInputCount();
						// Only batches switch. For example, 3 inputs with a DNIe take the PKCS#11
						// path, while 1 input signs directly through the system store at the end.
						if (inputCount > 1) {
							LOGGER.trace("Firma por lotes (" + inputCount + " docs) con DNIe - intentando PKCS11 para evitar PIN repetido...");
							
							// Detectar si se usa MSCAPI u otro KeyStore compatible con cambio a PKCS11
							boolean canChangeToPkcs11 = false;
							List<IdazkiKeyStore> idazkiKeyStoreList = IdazkiKeyStoreFactory.getInstance().getIdazkiKeyStoreList();
							for (IdazkiKeyStore idazkiKeyStore : idazkiKeyStoreList) {
								// The switch is allowed only if at least one loaded store is a
								// system-store type; otherwise the flow signs through the normal
								// path below.
								if (idazkiKeyStore instanceof IdazkiKeyStoreMscapi
										|| idazkiKeyStore instanceof IdazkiKeyStoreMozilla
										|| idazkiKeyStore instanceof IdazkiKeyStoreLlavero
										|| idazkiKeyStore instanceof IdazkiKeyStoreCTK) {
									canChangeToPkcs11 = true;
									break;
								}
							}

							if (canChangeToPkcs11) {
								// Intentar cambiar a PKCS11
								LOGGER.trace("Cambiando mecanismo de firma a PKCS11...");
								// The loaded system stores and their flags are dropped so PKCS#11
								// becomes the only store, and changeToPkcs11 records the switch in
								// shared state.
								IdazkiKeyStoreFactory.getInstance().getIdazkiKeyStoreList().clear();
								IdazkiDelegadoData.getInstance().setMscapiInicializado(false);
								IdazkiDelegadoData.getInstance().setMozillaInicializado(false);
								IdazkiDelegadoData.getInstance().setLlaveroInicializado(false);
								IdazkiDelegadoData.getInstance().setChangeToPkcs11(true);
								
								boolean pkcs11Ok = false;
								try {
									IdazkiKeyStoreFactory.getInstance().selectKeyStore(KeyStoreType.PKCS11);
									if (IdazkiDelegadoData.getInstance().getPkcs11Inicializado()) {
										Boolean isPkcs11Keychain = IdazkiDelegadoData.getInstance().getPkcs11KeychainInicializado();
										if (ConfigurationUtils.isPinCacheEnabled()) {
											cargarPinCacheado(stage);
										} else if (BooleanUtils.isFalse(isPkcs11Keychain)) {
											pinDialogStarter = new PinDialogStarter();
											pinDialogStarter.start(stage);
										}
										CharSequence password = IdazkiDelegadoData.getInstance().getPassword();
										IdazkiKeyStoreFactory.getInstance().loadKeyStore(password);
										
										// The token's certificate list replaces the system-store
										// list, and the earlier choice is rebound by display name,
										// so the user is not asked to choose again.
										CertificateUtils.extraerListaCertificados(true);
										ObservableList<Certificado> certs = CertificadoViewModel.getInstance().getCertificadoObservableList();
										for (Certificado c : certs) {
											if (c.getNombreVisual().equals(certificado.getNombreVisual())) {
												IdazkiDelegadoData.getInstance().setCertificado(c);
												break;
											}
										}
										// The flag is set before signing starts. If iniciarFirma
										// then throws, the catch sees it as true, and only the
										// retry branch assigns it again.
										pkcs11Ok = true;
										iniciarFirma(stage);
									}
								} catch (Exception pkcs11Ex) {
									String pkcs11Error = LogUtils.printStackTrace(pkcs11Ex);
									// PIN errors are detected by text in the stack trace. Retrying
									// would send the same PIN to the card again, so these errors
									// skip the reset and go straight to the fallback decision.
									if (LogUtils.checkTraceCause(pkcs11Error, Constantes.CKR_PIN_INCORRECT)
											|| LogUtils.checkTraceCause(pkcs11Error, Constantes.CKR_PIN_LOCKED)) {
										// Error de PIN real - no reintentar
										LOGGER.trace("PKCS11 ha fallado por PIN incorrecto o tarjeta bloqueada - NO se reintenta");
									} else {
										LOGGER.trace("PKCS11 ha fallado (" + pkcs11Ex.getMessage() + ") - intentando reset y reintento...");
										// The result of the native-driver and OpenSC retries
										// decides whether the MSCAPI fallback runs.
										pkcs11Ok = resetAndRetryPkcs11(stage, certificado);
									}
								}
								
								if (!pkcs11Ok) {
									// Volver a MSCAPI y continuar - el usuario pondra el PIN por cada doc
									LOGGER.trace("Iniciando fallback a MSCAPI para firma por lotes...");
									// The switch is undone and the stored exception is cleared, so
									// a failure from the token attempts does not surface later as
									// a signing error.
									IdazkiDelegadoData.getInstance().setChangeToPkcs11(false);
									IdazkiDelegadoData.getInstance().setException(null);
									
									// Limpiar PKCS11 completamente antes de reinicializar MSCAPI
									Security.removeProvider("SunPKCS11-SmartCard");
									IdazkiKeyStoreFactory.getInstance().getIdazkiKeyStoreList().clear();
									IdazkiKeyStoreFactory.getInstance().finalizePkcs11NativeDrivers();
									
									// Reinicializar MSCAPI y continuar el flujo normalmente
									IdazkiKeyStoreFactory.getInstance().selectKeyStore(KeyStoreType.MSCAPI);
									// If MSCAPI does not come back up, the error is only logged
									// and no dialog is shown.
									if (IdazkiDelegadoData.getInstance().getMscapiInicializado()) {
										IdazkiKeyStoreFactory.getInstance().loadKeyStore(null);
										
										// Restaurar el certificado seleccionado y continuar firma
										CertificateUtils.extraerListaCertificados(true);
										ObservableList<Certificado> certs = CertificadoViewModel.getInstance().getCertificadoObservableList();
										for (Certificado c : certs) {
											if (c.getNombreVisual().equals(certificado.getNombreVisual())) {
												IdazkiDelegadoData.getInstance().setCertificado(c);
												break;
											}
										}
										
										LOGGER.trace("Fallback a MSCAPI completado - el PIN se pedira por cada documento");
										iniciarFirma(stage);
									} else {
										LOGGER.error("No se pudo reinicializar MSCAPI para fallback");
									}
								}
								// The batch branch has already tried to sign (or logged its
								// failure), so returning here avoids a second iniciarFirma call
								// below.
								return;
							}
						} else {
							LOGGER.trace("Firma simple con DNIe - usando MSCAPI directamente");
						}
					}

					// Reached for non-DNIe certificates, single-document DNIe signing, or a batch
					// where no system-store type was loaded.
					iniciarFirma(stage);
				}
			}
		} catch (Exception e) {
			LOGGER.error(LogUtils.printStackTrace(e));
			DialogUtils.showCustomDialog(DialogMessage.GENERIC_ERROR, Alert.AlertType.ERROR, stage);
		}
	}

	/**
	 * File-based route. It asks whether to use a PKCS#12 file, opens a file chooser, asks for the
	 * password, loads certificates, lets the user choose and signs. The cancel flag is checked
	 * after each dialog, so cancelling at any step ends the route quietly.
	 */
	@SuppressWarnings("PMD.ConfusingTernary")
	private void selectPkcs12() throws Exception {

		LOGGER.trace("Usando PKCS12...");

		IdazkiKeyStoreFactory.getInstance().selectKeyStore(KeyStoreType.PKCS12);

		Stage stage = stageUtils.createStage();

		try {

			// The expired variant of the question is shown when the token was reported as expired.
			if (IdazkiDelegadoData.getInstance().isPkcs11Caducado()) {
				DialogUtils.showCustomDialog(DialogMessage.PKCS12_QUESTION_EXPIRED, Alert.AlertType.CONFIRMATION, stage);
			} else {
				DialogUtils.showCustomDialog(DialogMessage.PKCS12_QUESTION, Alert.AlertType.CONFIRMATION, stage);
			}

			if (!IdazkiDelegadoData.getInstance().isBotonCancelarClicked()) {
				Pkcs12FileChooserDialogStarter pkcs12FileChooserDialogStarter = new Pkcs12FileChooserDialogStarter();

				pkcs12FileChooserDialogStarter.start(stage);

				if (!IdazkiDelegadoData.getInstance().isBotonCancelarClicked()) {

					pinDialogStarter = new PinDialogStarter();

					pinDialogStarter.start(stage);

					cargaCertificadoStarter = new CargaCertificadoStarter();

					cargaCertificadoStarter.start(stage);

					if (!CertificadoViewModel.getInstance().getCertificadoObservableList().isEmpty()) {

						seleccionCertificadoStarter = new SeleccionCertificadoStarter();

						// The selection dialog is always shown here, even for a single
						// certificate, unlike seleccionarCertificado.
						seleccionCertificadoStarter.start(stage);

						// Si hay certificado seleccionado
						if (IdazkiDelegadoData.getInstance().getStage() == null) {

							initProcesoFirma(stage);
						}

					} else {

						// Same rethrow rule as the token route. With no stored exception, the user
						// is told no certificates were found.
						Throwable e = IdazkiDelegadoData.getInstance().getException();

						if (e != null) {
							if (e instanceof IncorrectPasswordException) {
								throw new IncorrectPasswordException(e);
							} else {
								throw new Exception(e);
							}
						} else {
							DialogUtils.showCustomDialog(DialogMessage.NO_CERTIFICATES, Alert.AlertType.CONFIRMATION, stage);
						}
					}
				}
			}

		} catch (IncorrectPasswordException e) {
			// A wrong file password shows its own dialog; there is no PIN cache to delete on this
			// route.
			LOGGER.error(LogUtils.printStackTrace(e));

			DialogUtils.showCustomDialog(DialogMessage.INCORRECT_PKCS12_PASSWORD, Alert.AlertType.CONFIRMATION, stage);
		} catch (Exception e) {
			LOGGER.error(LogUtils.printStackTrace(e));
			DialogUtils.showCustomDialog(DialogMessage.GENERIC_ERROR, Alert.AlertType.ERROR, stage);
		}
	}

	/**
	 * Runs the signing starter on the given stage. Success never returns: keystores are removed
	 * and the JVM exits. A failure recorded in shared state is rethrown wrapped, so callers after
	 * this call only continue through an exception.
	 */
	public void initProcesoFirma(Stage stage) throws Exception {
		procesoFirmaStarter = new ProcesoFirmaStarter();

		// Always-on-top is turned off on this stage before the signing starter uses it.
		stage.setAlwaysOnTop(false);

		procesoFirmaStarter.start(stage);

		// The signing starter reports failure through shared state, not by throwing, so the result
		// is read back here.
		Throwable e = IdazkiDelegadoData.getInstance().getException();

		if (e == null) {
			IdazkiKeyStoreFactory.getInstance().removeKeyStoreList();

			Platform.exit();
			System.exit(0);

		} else {
			throw new Exception(e);
		}

	}

	/**
	 * Sets the shared password from the PIN cache. A dialog is shown instead when the cache file
	 * is missing or the PIN session has expired.
	 */
	private void cargarPinCacheado(Stage stage) throws Exception {
		Properties properties = ConfigurationUtils.loadCachePropertyFile();

		// El fichero de properties no existe
		if (properties == null) {
			pinDialogStarter = new PinDialogStarter();

			pinDialogStarter.start(stage);
		} else {
			// Comprueba si la sesion del PIN ha caducado
			if (ConfigurationUtils.isPinSessionExpired()) {

				pinDialogStarter = new PinDialogStarter();

				pinDialogStarter.start(stage);
			} else {
				// The Base64-decoded "password" property is the key for CifradoUtils, and the
				// "pin" property is decrypted into the shared password. A decryption failure
				// propagates, so callers that catch EncryptionOperationNotPossibleException delete
				// the cache file.
				CifradoUtils cifradoUtils = new CifradoUtils(
						new String(Base64.getDecoder().decode(properties.getProperty("password"))));
				IdazkiDelegadoData.getInstance()
						.setPassword(cifradoUtils.decrypt(properties.getProperty("pin")));
			}
		}
	}

	private void seleccionarCertificado(Stage stage) throws Exception {

		// Both branches below act the same way. Exactly one certificate is always auto-selected,
		// whatever this property says. For example, 1 certificate is picked silently, while 3 open
		// the selection dialog. Callers only get here with a non-empty list.
		String selectFirstCertificate = ConfigurationUtils.loadProperties().getProperty("dlgcertsel-selectfirst");

		if ("true".equals(selectFirstCertificate)
				&& CertificadoViewModel.getInstance().getCertificadoObservableList().size() == 1) {

			Certificado certificado = CertificadoViewModel.getInstance().getCertificadoObservableList().get(0);

			IdazkiDelegadoData.getInstance().setCertificado(certificado);

		} else if (CertificadoViewModel.getInstance().getCertificadoObservableList().size() == 1) {

			Certificado certificado = CertificadoViewModel.getInstance().getCertificadoObservableList().get(0);

			IdazkiDelegadoData.getInstance().setCertificado(certificado);

		} else {

			seleccionCertificadoStarter = new SeleccionCertificadoStarter();

			seleccionCertificadoStarter.start(stage);
		}
	}

	/**
	 * Same selection rule as seleccionarCertificado, but with the Windows token selection dialog
	 * for two or more certificates.
	 */
	private void seleccionarCertificadoPkcs11Windows(Stage stage) throws Exception {

		String selectFirstCertificate = ConfigurationUtils.loadProperties().getProperty("dlgcertsel-selectfirst");

		if ("true".equals(selectFirstCertificate)
				&& CertificadoViewModel.getInstance().getCertificadoObservableList().size() == 1) {

			Certificado certificado = CertificadoViewModel.getInstance().getCertificadoObservableList().get(0);

			IdazkiDelegadoData.getInstance().setCertificado(certificado);

		} else if (CertificadoViewModel.getInstance().getCertificadoObservableList().size() == 1) {

			Certificado certificado = CertificadoViewModel.getInstance().getCertificadoObservableList().get(0);

			IdazkiDelegadoData.getInstance().setCertificado(certificado);

		} else {

			seleccionCertificadoPkcs11WindowsStarter = new SeleccionCertificadoPkcs11WindowsStarter();

			seleccionCertificadoPkcs11WindowsStarter.start(stage);
		}
	}

	/**
	 * Signs only while IdazkiDelegadoData has a null stage; otherwise it returns without doing
	 * anything.
	 */
	private void iniciarFirma(Stage stage) throws Exception {

		// Si hay certificado seleccionado
		if (IdazkiDelegadoData.getInstance().getStage() == null) {

			initProcesoFirma(stage);

			CertificadoViewModel.getInstance().getCertificadoObservableList().clear();

		}
	}

	private void mostrarErrorPantalla(String stackTrace, Stage stage) throws Exception {
		// CKR_PIN_INCORRECT is checked before CKR_PIN_LOCKED, so a trace containing both shows the
		// wrong-PIN dialog.
		if (LogUtils.checkTraceCause(stackTrace, Constantes.CKR_PIN_INCORRECT)) {

			LOGGER.trace("PIN incorrecto !!!");

			DialogUtils.showCustomDialog(DialogMessage.INCORRECT_PASSWORD, Alert.AlertType.CONFIRMATION, stage);

		} else if (LogUtils.checkTraceCause(stackTrace, Constantes.CKR_PIN_LOCKED)) {

			LOGGER.trace("Tarjeta bloqueada !!!");

			DialogUtils.showCustomDialog(DialogMessage.LOCKED_PASSWORD, Alert.AlertType.CONFIRMATION, stage);

		} else {
			DialogUtils.showCustomDialog(DialogMessage.GENERIC_ERROR, Alert.AlertType.ERROR, stage);
		}
	}

	/**
	 * Same null-stage gate as iniciarFirma, but signing goes through the Windows token PIN flow.
	 */
	private void pedirPinFirmarPkcs11Windows() throws Exception {

		// Si hay certificado seleccionado
		if (IdazkiDelegadoData.getInstance().getStage() == null) {

			// Pide PIN
			this.initPedirPinFirmarPkcs11Windows();

			// Finaliza el firmado
			CertificadoViewModel.getInstance().getCertificadoObservableList().clear();

		}

	}

	/**
	 * Gets the PIN from the cache or the Windows PIN dialog, loads the PKCS#11 store with it and
	 * signs. selectPkcs11Windows selected MSCAPI before this method selects PKCS#11, and the
	 * MSCAPI flag is cleared before loading.
	 */
	@SuppressWarnings("PMD.ConfusingTernary")
	public void initPedirPinFirmarPkcs11Windows() throws Exception {
		
		Stage stage = stageUtils.createStage();

		try{

			IdazkiKeyStoreFactory.getInstance().selectKeyStore(KeyStoreType.PKCS11);

			if (IdazkiDelegadoData.getInstance().getPkcs11Inicializado()) {

				if (ConfigurationUtils.isPinCacheEnabled()) {
					cargarPinCacheado(stage);
				} else {
					pinDialogPkcs11WindowsStarter = new PinDialogPkcs11WindowsStarter();

					pinDialogPkcs11WindowsStarter.start(stage);
				}

				IdazkiDelegadoData.getInstance().setMscapiInicializado(false);
				// Se descarta el primer almacen de la lista antes de cargar el PKCS11
				IdazkiKeyStoreFactory.getInstance().getIdazkiKeyStoreList().remove(0);
				
				CharSequence password = IdazkiDelegadoData.getInstance().getPassword();

				// The PIN is used here as the token password, so a wrong PIN surfaces as
				// IncorrectPasswordException and is caught below.
				IdazkiKeyStoreFactory.getInstance().loadKeyStore(password);

				initProcesoFirma(stage);
			}

		} catch (IncorrectPasswordException | EncryptionOperationNotPossibleException e) {
			// As in the other token routes, the cached PIN file is deleted on a wrong PIN or a
			// failed decryption.
			String stackTrace = LogUtils.printStackTrace(e);
			LOGGER.error(stackTrace);
			// Si peta, tenemos que eliminar el fichero de cache de password!!!
			ConfigurationUtils.deleteCachePropertyFile();
			mostrarErrorPantalla(stackTrace, stage);
		} catch (Exception e) {
			LOGGER.error(LogUtils.printStackTrace(e));
			DialogUtils.showCustomDialog(DialogMessage.GENERIC_ERROR, Alert.AlertType.ERROR, stage);
		}
	}

	/**
	 * Limpia el estado PKCS11 y reintenta la firma con los drivers configurados;
	 * si falla, prueba con los drivers OpenSC.
	 */
	private boolean resetAndRetryPkcs11(Stage stage, Certificado certificado) {
		// Returns true as soon as iniciarFirma returns without throwing. Any failure in the native
		// attempt is swallowed and leads to the OpenSC step.
		try {
			LOGGER.trace("=== RESET PKCS11: Paso 1 - Reintento con driver nativo ===");
			
			// 1. Cleanup completo: logout + removeProvider + finalizacion de drivers nativos
			LOGGER.trace("Limpiando estado PKCS11 (logout + removeProvider + C_Finalize)...");
			// The full cleanup also resets the PKCS#11 flag, so the check below reflects only this
			// new selection.
			cleanupPkcs11State();
			
			// 2. Esperar estabilizacion de la tarjeta
			LOGGER.trace("Esperando 1s para estabilizacion de tarjeta...");
			// A fixed pause after finalising the drivers, before the card is opened again.
			Thread.sleep(1000);
			
			// 3. Reinicializar PKCS11
			LOGGER.trace("Reinicializando PKCS11 con drivers de pkcs11.properties...");
			IdazkiKeyStoreFactory.getInstance().selectKeyStore(KeyStoreType.PKCS11);
			
			// If selection leaves the flag false, the method goes on to the OpenSC drivers without
			// trying to load.
			if (IdazkiDelegadoData.getInstance().getPkcs11Inicializado()) {
				// The PIN collected for the first PKCS#11 attempt is reused; the user is not asked
				// again.
				CharSequence password = IdazkiDelegadoData.getInstance().getPassword();
				
				LOGGER.trace("PKCS11 reinicializado OK, cargando keystore con PIN...");
				IdazkiKeyStoreFactory.getInstance().loadKeyStore(password);
				restoreCertificado(certificado);
				
				LOGGER.trace("Reintento PKCS11 con driver nativo, iniciando firma...");
				iniciarFirma(stage);
				LOGGER.trace("=== RESET PKCS11: Firma completada con driver nativo ===");
				return true;
			}
			LOGGER.trace("PKCS11 no se pudo reinicializar (pkcs11Inicializado=false)");
		} catch (Exception e) {
			LOGGER.trace("Reintento PKCS11 con driver nativo ha fallado: " + e.getMessage());
		}
		
		// Paso 2: Reintentar con drivers OpenSC
		LOGGER.trace("=== RESET PKCS11: Paso 2 - Intentando drivers OpenSC ===");
		return retryWithOpenSCDrivers(stage, certificado);
	}

	/**
	 * Tries each configured driver whose path contains "opensc", ignoring case, in list order, and
	 * stops at the first one whose signing call returns. For example, a list of three drivers with
	 * one OpenSC path gives exactly one attempt. False means none worked and the caller falls back
	 * to MSCAPI.
	 */
	private boolean retryWithOpenSCDrivers(Stage stage, Certificado certificado) {
		PKCS11Utils pkcs11Utils = new PKCS11Utils();
		List<String> drivers = pkcs11Utils.obtenerDrivers();
		
		LOGGER.trace("Buscando drivers OpenSC en lista de " + drivers.size() + " drivers...");
		
		int openscCount = 0;
		for (String driver : drivers) {
			if (driver.toLowerCase().contains("opensc")) {
				openscCount++;
				try {
					LOGGER.trace("Intentando driver OpenSC [" + openscCount + "]: " + driver);
					
					LOGGER.trace("Limpiando estado PKCS11 previo...");
					// Each attempt starts from a clean state, since the previous driver may have
					// left a provider, session or stored exception behind.
					cleanupPkcs11State();
					IdazkiDelegadoData.getInstance().setException(null);
					
					LOGGER.trace("Esperando 500ms para estabilizacion...");
					Thread.sleep(500);

					LOGGER.trace("Inicializando keystore con driver: " + driver);
					// A driver that cannot initialise is skipped without counting as an error;
					// openscCount already includes it.
					boolean success = IdazkiKeyStoreFactory.getInstance().selectKeyStoreWithDriver(driver);
					if (!success) {
						LOGGER.trace("OpenSC no pudo inicializar keystore con: " + driver);
						continue;
					}
					
					CharSequence password = IdazkiDelegadoData.getInstance().getPassword();
					LOGGER.trace("OpenSC inicializado OK, cargando keystore con PIN...");
					// The stored PIN is reused for every driver.
					IdazkiKeyStoreFactory.getInstance().loadKeyStore(password);
					restoreCertificado(certificado);
					
					LOGGER.trace("OpenSC cargado con " + driver + ", iniciando firma...");
					iniciarFirma(stage);
					LOGGER.trace("=== RESET PKCS11: Firma completada con OpenSC (" + driver + ") ===");
					return true;
				} catch (Exception e) {
					LOGGER.trace("Driver OpenSC " + driver + " ha fallado: " + e.getMessage());
				}
			}
		}
		
		// The log tells apart the case where no OpenSC driver is configured from the case where
		// every configured one failed.
		if (openscCount == 0) {
			LOGGER.trace("No se encontraron drivers OpenSC en pkcs11.properties");
		} else {
			LOGGER.trace("Ninguno de los " + openscCount + " drivers OpenSC funciono");
		}
		
		LOGGER.trace("=== RESET PKCS11: Todos los reintentos fallidos, se usara fallback MSCAPI ===");
		return false;
	}

	/**
	 * Limpia todo el estado PKCS11:
	 * 1. logout en todos los keystores activos
	 * 2. removeProvider del proveedor SmartCard
	 * 3. Lista de keystores + finalizePkcs11NativeDrivers
	 * 4. Reset de flags
	 */
	private void cleanupPkcs11State() {
		// Logs out through each store's provider while it still exists, so the logout must come
		// before the provider is removed. Logout failures are ignored so the cleanup always
		// finishes.
		for (IdazkiKeyStore ks : IdazkiKeyStoreFactory.getInstance().getIdazkiKeyStoreList()) {
			if (ks.keyStore != null) {
				Provider provider = ks.keyStore.getProvider();
				if (provider instanceof AuthProvider) {
					try {
						((AuthProvider) provider).logout();
					} catch (Exception e) {
						LOGGER.trace("Logout ignorado: " + e.getMessage());
					}
				}
			}
		}
		// Removing the provider, clearing the list and finalising native drivers lets a later
		// selectKeyStore start a fresh token session.
		Security.removeProvider("SunPKCS11-SmartCard");
		IdazkiKeyStoreFactory.getInstance().getIdazkiKeyStoreList().clear();
		// Limpiar driver nativo
		IdazkiKeyStoreFactory.getInstance().finalizePkcs11NativeDrivers();
		// Resetting the flag and the stored exception keeps the next attempt from reading results
		// left by the previous one.
		IdazkiDelegadoData.getInstance().resetPkcs11Inicializado();
		IdazkiDelegadoData.getInstance().setException(null);
	}

	/**
	 * Rebuilds the certificate list from the current store and rebinds the shared selection to the
	 * entry with the same display name. If none matches, the previous selection stays in place.
	 */
	private void restoreCertificado(Certificado certificado) throws Exception {
		CertificateUtils.extraerListaCertificados(true);
		ObservableList<Certificado> certs = CertificadoViewModel.getInstance().getCertificadoObservableList();
		for (Certificado c : certs) {
			if (c.getNombreVisual().equals(certificado.getNombreVisual())) {
				IdazkiDelegadoData.getInstance().setCertificado(c);
				break;
			}
		}
	}

}
