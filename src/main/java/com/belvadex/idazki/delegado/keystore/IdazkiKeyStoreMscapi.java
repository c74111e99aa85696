/*
 * Backs a key store with the Windows "Windows-MY" store through the SunMSCAPI provider, and signs
 * precomputed hashes by calling non-public native methods of that provider through reflection.
 * initKeyStore must run first to create the KeyStore, loadKeyStore then loads it, and signHash
 * takes a private key obtained from it. signHash reads the key's native handles and chooses one of
 * three signing paths: EC keys, RSA keys held by CNG, and RSA keys held by legacy CryptoAPI.
 */
package com.belvadex.idazki.delegado.keystore;

import com.belvadex.idazki.delegado.enumeration.DigestAlgorithm;
import com.belvadex.idazki.delegado.utils.ECUtils;
import com.belvadex.idazki.delegado.utils.LogUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Implementaci&oacute;n KeyStore: Mscapi
 *
 */
public class IdazkiKeyStoreMscapi extends IdazkiKeyStore {

	private static final Logger LOGGER = LogManager.getLogger(IdazkiKeyStoreMscapi.class);

	@Override
	void initKeyStore(final String config) throws NoSuchAlgorithmException, CertificateException, IOException,
			KeyStoreException, NoSuchProviderException {
		// A missing SunMSCAPI provider surfaces as NoSuchProviderException, which the factory
		// catches and logs.
		keyStore = KeyStore.getInstance(config, "SunMSCAPI");
	}

	/**
	 * Carga el KeyStore con la contrase&ntilde;a indicada
	 *
	 * @param password contrase&ntilde;a
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	@Override
	void loadKeyStore(final CharSequence password) throws NoSuchAlgorithmException, CertificateException, IOException {
		// The password is ignored; the Windows store is loaded with no stream and no password.
		keyStore.load(null, null);
		LOGGER.trace("Keystore MSCAPI cargado con exito...");
	}

	/**
	 * Firma el resumen HASH
	 *
	 * @param key PrivateKey
	 * @param hash Resumen HASH a firmar
	 * @param digestAlgorithm Nombre del algoritmo del resumen (SHA1, SHA256, ..)
	 * @return HASH firmado
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	@Override
	public byte[] signHash(final PrivateKey key, final byte[] hash, final String digestAlgorithm)
			throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		LOGGER.trace("signHash()");

		byte[] realSignature = null;
		try {
			// Both handles are read by calling getter methods by name, so the key must come from
			// SunMSCAPI; any other key fails here and reaches the caller as SignatureException.
			final long hCryptKey = (long) MethodUtils.invokeMethod(key, "getHCryptKey");
			final long hCryptProvider = (long) MethodUtils.invokeMethod(key, "getHCryptProvider");

			LOGGER.trace("hCryptKey: " + hCryptKey);
			LOGGER.trace("hCryptProvider: " + hCryptProvider);

			if (key.getAlgorithm().startsWith("EC")) {
				LOGGER.trace("Algoritmo de firma: EC (curva eliptica)");

				final Class<?> internalClass = Class.forName("sun.security.mscapi.CSignature");

				final Method internalSignHashMethod = internalClass.getDeclaredMethod("signCngHash", int.class,
						byte[].class, int.class, int.class, String.class, long.class, long.class);

				// EC keys go to signCngHash with flags 0, no algorithm name, the provider handle
				// and a zero key handle.
				internalSignHashMethod.setAccessible(true);

				// int flags, byte[] hash, int hashSize, int keySpec, String hashAlgorimth, long
				// hCryptProviderNS, long hCyptKeyNS
				realSignature = (byte[]) internalSignHashMethod.invoke(internalClass, 0, hash, hash.length, 0, null,
						hCryptProvider, 0L);

				// The raw native result is passed through ECUtils.encodeSignature before it is
				// returned.
				realSignature = ECUtils.encodeSignature(realSignature);

			} else {
				LOGGER.trace("Algoritmo de firma: RSA");

				final Class<?> internalClass = Class.forName("sun.security.mscapi.CSignature");

				// hCryptKey==0 indica que la clave es manejada por CNG,
				// no por CAPI legacy (CryptoAPI). Se usa signCngHash nativo.
				// hCryptKey!=0 indica clave CAPI legacy, se usa el metodo signHash.
				if (hCryptKey == 0) {
					LOGGER.trace("Usando CNG (hCryptKey=0) - signCngHash nativo");

					// signCngHash necesita el nombre del algoritmo CNG
					final String cngHashAlgorithm = mapToCngAlgorithm(digestAlgorithm);
					LOGGER.trace("CNG hash algorithm: " + cngHashAlgorithm);

					final Method signCngHashMethod = internalClass.getDeclaredMethod("signCngHash", int.class,
							byte[].class, int.class, int.class, String.class, long.class, long.class);

					signCngHashMethod.setAccessible(true);

					// Unlike the EC call, this passes flags 1 and the mapped CNG hash name; the
					// key handle argument is again 0.
					realSignature = (byte[]) signCngHashMethod.invoke(internalClass,
							1, hash, hash.length,
							0, cngHashAlgorithm, hCryptProvider, 0L);

				} else {
					LOGGER.trace("Usando CAPI legacy (hCryptKey=" + hCryptKey + ")");

					final Method internalSignHashMethod = internalClass.getDeclaredMethod("signHash", boolean.class,
							byte[].class, int.class, String.class, long.class, long.class);

					// The digest name is upper-cased and looked up in DigestAlgorithm; an unknown
					// name throws IllegalArgumentException, which is wrapped in SignatureException
					// below.
					internalSignHashMethod.setAccessible(true);

					// boolean noHashOID, byte[] hash, int hashSize, String hashAlgorithm, long
					// hCryptProv, long hCryptKey
					realSignature = (byte[]) internalSignHashMethod.invoke(internalClass, false, hash, hash.length,
							DigestAlgorithm.valueOf(digestAlgorithm.toUpperCase()).getValueCrypto(), hCryptProvider,
							hCryptKey);

					// CryptoAPI returns signatures in little-endian byte order, so the bytes are
					// reversed in place to give the big-endian form.
					ArrayUtils.reverse(realSignature);
				}
			}

		} catch (final Exception e) {
			LOGGER.trace(LogUtils.printStackTrace(e));
			// Every failure, including reflection errors, unknown digest names and a null digest
			// on the RSA paths, reaches the caller as SignatureException with the original
			// exception as cause.
			throw new SignatureException(e);
		}

		return realSignature;
	}

	/**
	 * Mapea nombres de algoritmo hash a nombres CNG (Windows Cryptography New Generation).
	 */
	private String mapToCngAlgorithm(final String digestAlgorithm) {
		// Accepts dashed and undashed names in any case; for example "sha256" gives "SHA-256". An
		// unknown name is returned exactly as given, without upper-casing, and a null name throws
		// NullPointerException.
		final String upper = digestAlgorithm.toUpperCase();
		switch (upper) {
			case "SHA256":
			case "SHA-256":
				return "SHA-256";
			case "SHA384":
			case "SHA-384":
				return "SHA-384";
			case "SHA512":
			case "SHA-512":
				return "SHA-512";
			case "SHA1":
			case "SHA-1":
				return "SHA-1";
			case "MD5":
				return "MD5";
			default:
				return digestAlgorithm;
		}
	}

}
