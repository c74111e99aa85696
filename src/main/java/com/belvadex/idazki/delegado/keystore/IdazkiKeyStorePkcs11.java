/*
 * Sets up a SunPKCS11 provider from configuration text and signs precomputed hashes by calling the
 * token's native PKCS#11 functions through reflection, without going through a Signature object.
 * initKeyStore must run before loadKeyStore, and both before signHash, because all three share the
 * inherited keyStore field. signHash wraps the hash in a DER DigestInfo for an RSA key (an EC key
 * signs the bare hash with CKM_ECDSA) and borrows an operation session from the key's token. It
 * then runs C_SignInit and C_Sign, retrying both once after C_Login when the token reports the user
 * is not logged in, and releases the session and key handle in finally.
 */
package com.belvadex.idazki.delegado.keystore;

import com.belvadex.idazki.delegado.IdazkiDelegadoData;
import com.belvadex.idazki.delegado.enumeration.DigestAlgorithm;
import com.belvadex.idazki.delegado.utils.DelegadoUtils;
import com.belvadex.idazki.delegado.utils.ECUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class IdazkiKeyStorePkcs11 extends IdazkiKeyStore {

	private static final Logger LOGGER = LogManager.getLogger(IdazkiKeyStorePkcs11.class);


	@Override
	void initKeyStore(String config) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, NoSuchProviderException {
		// The configuration text goes to a temp file because configure receives a path;
		// deleteOnExit removes the file only when the JVM exits, so every call leaves one file
		// until then.
		Path configPath = Files.createTempFile("pkcs11-", ".cfg");
		Files.write(configPath, config.getBytes());
		configPath.toFile().deleteOnExit();
		// If the runtime has no SunPKCS11 provider, getProvider returns null and configure throws
		// NullPointerException.
		Provider prototype = Security.getProvider("SunPKCS11");
		Provider provider = prototype.configure(configPath.toString());
		Security.addProvider(provider);
		// Binding the keystore to this configured provider instance is what lets signHash reach it
		// again through keyStore.getProvider().
		keyStore = KeyStore.getInstance("PKCS11", provider);
	}

	@Override
	void loadKeyStore(CharSequence password) throws NoSuchAlgorithmException, CertificateException, IOException {
		char[] pin = DelegadoUtils.getNotNullPassword(password);
		LOGGER.trace("Cargando keystore PKCS11 con login...");
		// A PKCS#11 keystore reads from the token, not a stream, so the stream is null and the PIN
		// performs the token login.
		keyStore.load(null, pin);
		LOGGER.trace("Keystore PKCS11 cargado con login OK");
	}

	@Override
	public byte[] signHash(PrivateKey key, byte[] hash, String digestAlgorithm) throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		LOGGER.trace("signHash() con SunPKCS11 interno");
		LOGGER.trace("Algoritmo de firma: " + digestAlgorithm);

		// Si la clave es null, la sesión PKCS11 se cerró (probablemente entre firmas batch)
		if (key == null) {
			throw new InvalidKeyException(
					"La clave privada es null. Posible causa: la sesion PKCS11 se cerro entre firmas batch.");
		}

		Provider prov = keyStore.getProvider();
		LOGGER.trace("PrivateKey class: " + key.getClass().getName());
		LOGGER.trace("PrivateKey algorithm: " + key.getAlgorithm());
		LOGGER.trace("Provider: " + prov.getName() + " (" + prov.getInfo() + ")");
		LOGGER.trace("Hash size: " + hash.length + " bytes");

		// Construir DigestInfo (prefijo DER según estándar PKCS#1 v1.5)
		// SunPKCS11 espera este formato cuando usa CKM_RSA_PKCS; CKM_ECDSA firma el hash tal cual
		boolean esEC = key.getAlgorithm().startsWith("EC");
		DigestAlgorithm digest = DigestAlgorithm.valueOf(digestAlgorithm.toUpperCase());
		// The valueOf call above throws IllegalArgumentException for a name with no matching
		// constant; it sits outside the try, so it reaches the caller unwrapped instead of as
		// SignatureException. The hash length is not checked against the algorithm.
		DigestInfo digestInfo = new DigestInfo(new AlgorithmIdentifier(digest.getValueOId()), hash);
		byte[] digestedHash = esEC ? hash : digestInfo.getEncoded("DER");
		LOGGER.trace("DigestInfo size: " + digestedHash.length + " bytes");

		// Declared outside the try so that finally can return the session to the token even when a
		// later step throws.
		Object session = null;
		Object token = null;
		try {
			// Obtener keyID mediante reflection
			Method getKeyIDMethod = findMethod(key.getClass(), "getKeyID");
			getKeyIDMethod.setAccessible(true);
			// This native key handle is given back by releaseKeyID in finally, which is attempted
			// even if this lookup failed.
			long keyID = (long) getKeyIDMethod.invoke(key);
			LOGGER.trace("KeyID: " + keyID);

			// Obtener token para acceder al PKCS11 wrapper y la sesión
			Field tokenField = findField(key.getClass(), "token");
			tokenField.setAccessible(true);
			token = tokenField.get(key);
			LOGGER.trace("Token: " + token.getClass().getName());

			// Obtener wrapper PKCS11 (campo p11 del token)
			Field p11Field = token.getClass().getDeclaredField("p11");
			p11Field.setAccessible(true);
			Object p11 = p11Field.get(token);
			LOGGER.trace("PKCS11 wrapper: " + p11.getClass().getName());

			// Obtener sesión de operación del token
			Method getOpSessionMethod = token.getClass().getDeclaredMethod("getOpSession");
			getOpSessionMethod.setAccessible(true);
			// The borrowed session must go back through releaseSession, which finally does
			// whenever both session and token were obtained.
			session = getOpSessionMethod.invoke(token);

			// Obtener el identificador nativo de la sesión
			Method idMethod = session.getClass().getDeclaredMethod("id");
			idMethod.setAccessible(true);
			long sessionId = (long) idMethod.invoke(session);
			LOGGER.trace("Session ID: " + sessionId);

			// Crear mecanismo CKM_RSA_PKCS o CKM_ECDSA mediante Class.forName
			Class<?> ckMechanismClass = Class.forName("sun.security.pkcs11.wrapper.CK_MECHANISM");
			// The same mechanism object is reused for the retry after re-login.
			Object mechanism = ckMechanismClass.getConstructor(long.class)
					.newInstance(esEC ? PKCS11Constants.CKM_ECDSA : PKCS11Constants.CKM_RSA_PKCS);

			// Llamar PKCS11.C_SignInit(hSession, mechanism, hKey) directamente
			Class<?> pkcs11BaseClass = Class.forName("sun.security.pkcs11.wrapper.PKCS11");
			// getMethod only finds public methods; setAccessible is still needed because these
			// classes belong to an internal JDK package, which must be opened to this code or the
			// call throws.
			Method signInitMethod = pkcs11BaseClass.getMethod("C_SignInit",
					long.class, ckMechanismClass, long.class);
			signInitMethod.setAccessible(true);

			// Llamar PKCS11.C_Sign(hSession, digestedHash) directamente
			Method signMethod = pkcs11BaseClass.getMethod("C_Sign", long.class, byte[].class);
			signMethod.setAccessible(true);

			byte[] result;
			try {
				signInitMethod.invoke(p11, sessionId, mechanism, keyID);
				LOGGER.trace("C_SignInit OK");
				result = (byte[]) signMethod.invoke(p11, sessionId, digestedHash);
			} catch (InvocationTargetException signEx) {
				// Si el token indica que el usuario no está logueado, re-login antes de reintentar C_SignInit
				if (signEx.getCause() != null
						&& signEx.getCause().toString().contains("CKR_USER_NOT_LOGGED_IN")) {
					LOGGER.trace("CKR_USER_NOT_LOGGED_IN detectado, re-autenticando sesion...");
					// The PIN is read again from the shared IdazkiDelegadoData, not kept from
					// loadKeyStore.
					CharSequence password = IdazkiDelegadoData.getInstance().getPassword();
					char[] pin = DelegadoUtils.getNotNullPassword(password);

					// Re-login directo usando PKCS11.C_Login (tipo de usuario CKU_USER)
					Method loginMethod = pkcs11BaseClass.getMethod("C_Login",
							long.class, long.class, char[].class);
					loginMethod.setAccessible(true);
					loginMethod.invoke(p11, sessionId, PKCS11Constants.CKU_USER, pin);
					LOGGER.trace("C_Login OK, reintentando C_SignInit + C_Sign...");

					// Reintentar SignInit + Sign con la misma sesión
					signInitMethod.invoke(p11, sessionId, mechanism, keyID);
					LOGGER.trace("C_SignInit OK (retry)");
					result = (byte[]) signMethod.invoke(p11, sessionId, digestedHash);
				} else {
					throw signEx;
				}
			}

			LOGGER.trace("Firma completada: " + result.length + " bytes");
			// CKM_ECDSA devuelve r||s en bruto; los verificadores esperan la firma en DER
			return esEC ? ECUtils.encodeSignature(result) : result;
		} catch (Exception e) {
			LOGGER.error("Error en firma PKCS11 nativa: " + e.getMessage(), e);
			Throwable cause = e;
			// Only one level of InvocationTargetException is unwrapped, so the SignatureException
			// carries the token's own error as its cause.
			if (e instanceof InvocationTargetException && e.getCause() != null) {
				cause = e.getCause();
				LOGGER.error("Causa raiz: " + cause.getClass().getName() + ": " + cause.getMessage());
			}
			throw new SignatureException("Error en firma PKCS11 nativa: " + cause.getMessage(), cause);
		} finally {
			// Liberar sesión de vuelta al token
			if (session != null && token != null) {
				try {
					Method releaseSessionMethod = token.getClass().getDeclaredMethod(
							"releaseSession", session.getClass());
					releaseSessionMethod.setAccessible(true);
					releaseSessionMethod.invoke(token, session);
					LOGGER.trace("Sesión liberada correctamente");
				} catch (Exception releaseEx) {
					LOGGER.warn("No se pudo liberar la sesión: " + releaseEx.getMessage());
				}
			}
			// Liberar keyID de la clave
			try {
				Method releaseKeyIDMethod = findMethod(key.getClass(), "releaseKeyID");
				releaseKeyIDMethod.setAccessible(true);
				releaseKeyIDMethod.invoke(key);
				LOGGER.trace("KeyID liberado correctamente");
			} catch (Exception releaseEx) {
				LOGGER.warn("No se pudo liberar el keyID: " + releaseEx.getMessage());
			}
		}
	}

	/**
	 * getDeclaredField sees private fields but only on the class itself, so the search climbs
	 * superclasses until one declares the name or the hierarchy ends.
	 */
	private Field findField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
		Class<?> original = clazz;
		while (clazz != null) {
			try {
				return clazz.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				clazz = clazz.getSuperclass();
			}
		}
		throw new NoSuchFieldException(fieldName + " not found in " + original.getName() + " hierarchy");
	}

	/**
	 * Parameter types must match exactly; with none given, only no-argument methods such as
	 * getKeyID and releaseKeyID are found.
	 */
	private Method findMethod(Class<?> clazz, String methodName, Class<?>... paramTypes) throws NoSuchMethodException {
		Class<?> original = clazz;
		while (clazz != null) {
			try {
				return clazz.getDeclaredMethod(methodName, paramTypes);
			} catch (NoSuchMethodException e) {
				clazz = clazz.getSuperclass();
			}
		}
		throw new NoSuchMethodException(methodName + " not found in " + original.getName() + " hierarchy");
	}

}
