/*
 * Holds the mutable state shared by one run of the delegate in a single eagerly created instance
 * reached through getInstance. The startup code records whether arguments were given. Other
 * components store the host, token, chosen certificate, its password, the file, the alias list,
 * the JavaFX stage, a failure, a message and a cancel flag, plus one flag per key store backend
 * telling whether it has been initialised. Every member is a plain field behind a getter and
 * setter with no locking, so readers see whatever was last written. The PKCS#11 flag is the one
 * exception: once true it stays true until resetPkcs11Inicializado is called.
 */
package com.belvadex.idazki.delegado;

import com.belvadex.idazki.delegado.enumeration.DialogMessage;
import com.belvadex.idazki.delegado.model.Certificado;

import java.io.File;
import java.util.List;

import javafx.stage.Stage;

public class IdazkiDelegadoData {

	private String host;
	private String token;
	private Certificado certificado;
	/**
	 * Kept as a CharSequence rather than a String; the setter stores the caller's object as given.
	 */
	private CharSequence password;
	private File file;
	/**
	 * The backend flags start as false rather than null, so unboxing a getter's result gives false
	 * before any setter has run.
	 */
	private Boolean pkcs11Inicializado = false;
	private Boolean mscapiInicializado = false;
	private Boolean mozillaInicializado = false;
	private Boolean llaveroInicializado = false;
	private Boolean ctkInicializado = false;
	private Boolean pkcs12Inicializado = false;
	private Boolean changeToPkcs11 = false;
	/**
	 * Unlike the other flags this starts as null; both entry points set it before launching the
	 * UI, to false when there is no usable argument.
	 */
	private Boolean hasArgs;
	private Boolean pkcs11KeychainInicializado = false;
	/**
	 * Holds the last failure recorded by whichever component caught it; nothing in this class
	 * clears it.
	 */
	private Throwable exception;
	private boolean botonCancelarClicked;
	private Stage stage;
	private String processLocation;
	private List<String> aliasCertificados;
	private boolean pkcs11Caducado;
	private String message;
	private DialogMessage noTslMessage;

	/**
	 * Created when the class is initialised, so every caller shares this one object from the first
	 * getInstance call onwards.
	 */
	private static final IdazkiDelegadoData INSTANCE = new IdazkiDelegadoData();

	public static IdazkiDelegadoData getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Private so that no second holder can be created outside this class.
	 */
	private IdazkiDelegadoData() {
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @param token the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * @return the certificado
	 */
	public Certificado getCertificado() {
		return certificado;
	}

	/**
	 * @param certificado the certificado to set
	 */
	public void setCertificado(Certificado certificado) {
		this.certificado = certificado;
	}

	/**
	 * @return the password
	 */
	public CharSequence getPassword() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(CharSequence password) {
		this.password = password;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @param file the file to set
	 */
	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * @return the pkcs11Inicializado
	 */
	public Boolean getPkcs11Inicializado() {
		return pkcs11Inicializado;
	}

	/**
	 * @param pkcs11Inicializado the pkcs11Inicializado to set
	 */
	public void setPkcs11Inicializado(Boolean pkcs11Inicializado) {
		// una vez que este valor se pone a true, ya no se deberia cambiar
		this.pkcs11Inicializado = this.pkcs11Inicializado || pkcs11Inicializado;
	}

	/**
	 * Resets pkcs11Inicializado to false
	 */
	public void resetPkcs11Inicializado() {
		// This is the only way to return the PKCS#11 flag to false, because setPkcs11Inicializado
		// ORs the new value into the current one: when the flag is true, calling it with false
		// still leaves true.
		this.pkcs11Inicializado = false;
	}

	public Boolean getMscapiInicializado() {
		return mscapiInicializado;
	}

	public void setMscapiInicializado(Boolean mscapiInicializado) {
		this.mscapiInicializado = mscapiInicializado;
	}

	public Boolean getMozillaInicializado() {
		return mozillaInicializado;
	}

	public void setMozillaInicializado(Boolean mozillaInicializado) {
		this.mozillaInicializado = mozillaInicializado;
	}

	public Boolean getLlaveroInicializado() {
		return llaveroInicializado;
	}

	public void setLlaveroInicializado(Boolean llaveroInicializado) {
		this.llaveroInicializado = llaveroInicializado;
	}
	
	public Boolean getCtkInicializado() {
		return ctkInicializado;
	}

	public void setCtkInicializado(Boolean ctkInicializado) {
		this.ctkInicializado = ctkInicializado;
	}
	
	public Boolean getPkcs12Inicializado() {
		return pkcs12Inicializado;
	}

	public void setPkcs12Inicializado(Boolean pkcs12Inicializado) {
		this.pkcs12Inicializado = pkcs12Inicializado;
	}

	public Boolean getChangeToPkcs11() {
		return changeToPkcs11;
	}

	public void setChangeToPkcs11(Boolean changeToPkcs11) {
		this.changeToPkcs11 = changeToPkcs11;
	}

	public Boolean getHasArgs() {
		return hasArgs;
	}

	public void setHasArgs(Boolean hasArgs) {
		this.hasArgs = hasArgs;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public boolean isBotonCancelarClicked() {
		return botonCancelarClicked;
	}

	public void setBotonCancelarClicked(boolean botonCancelarClicked) {
		this.botonCancelarClicked = botonCancelarClicked;
	}

	public Stage getStage() {
		return stage;
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}

	public String getProcessLocation() {
		return processLocation;
	}

	public void setProcessLocation(String processLocation) {
		this.processLocation = processLocation;
	}

	public List<String> getAliasCertificados() {
		return aliasCertificados;
	}

	public void setAliasCertificados(List<String> aliasCertificados) {
		// Stores the list reference itself, so later changes made through the caller's list show
		// up here.
		this.aliasCertificados = aliasCertificados;
	}

	public boolean isPkcs11Caducado() {
		return pkcs11Caducado;
	}

	public void setPkcs11Caducado(boolean pkcs11Caducado) {
		this.pkcs11Caducado = pkcs11Caducado;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Boolean getPkcs11KeychainInicializado() {
		return pkcs11KeychainInicializado;
	}

	public void setPkcs11KeychainInicializado(Boolean pkcs11KeychainInicializado) {
		this.pkcs11KeychainInicializado = pkcs11KeychainInicializado;
	}

	public DialogMessage getNoTslMessage() {
		return noTslMessage;
	}

	public void setNoTslMessage(DialogMessage msg) {
		this.noTslMessage = msg;
	}
	
}
