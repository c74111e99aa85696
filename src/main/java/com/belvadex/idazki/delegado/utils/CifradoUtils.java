/*
 * Encrypts and decrypts text with a password-based key (jasypt, Constantes.ENCRYPT_ALGORITHM);
 * the PIN cache keeps the PIN this way. A wrong key or damaged text makes decrypt throw
 * EncryptionOperationNotPossibleException.
 */
package com.belvadex.idazki.delegado.utils;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

public class CifradoUtils {

	private final StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();

	public CifradoUtils(final String password) {
		encryptor.setAlgorithm(Constantes.ENCRYPT_ALGORITHM);
		encryptor.setPassword(password);
	}

	public String encrypt(final String texto) {
		return encryptor.encrypt(texto);
	}

	public String decrypt(final String textoCifrado) {
		return encryptor.decrypt(textoCifrado);
	}
}
