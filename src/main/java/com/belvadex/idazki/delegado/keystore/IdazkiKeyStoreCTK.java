/*
 * Reads signing identities from the macOS keychain through JNA calls into CoreFoundation and
 * Security.framework, and signs digests with them. initKeyStore must run first: it fills
 * identityMap with retained native identity references and mirrors each certificate into an
 * in-memory KeyStore under the same alias. getCertificateList filters those certificates into
 * Certificado objects. getPrivateKey only stores the chosen alias in currentSigningAlias and
 * returns a placeholder key. signHash then resolves that alias, copies the native private key and
 * asks Security.framework for a PKCS#1 v1.5 signature, so getPrivateKey and signHash must be
 * called in that order on the same instance.
 */
package com.belvadex.idazki.delegado.keystore;

import com.belvadex.idazki.delegado.model.Certificado;
import com.belvadex.idazki.delegado.utils.CertificateUtils;
import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

/**
 * Implementacion para tarjetas inteligentes a traves de CryptoTokenKit (CTK) de macOS,
 * que expone los certificados como identidades en el almacen de claves de macOS.
 *
 * La clave privada nunca sale del token: la firma se delega a Security.framework via JNA.
 *
 * Flujo:
 *   initKeyStore  -> SecItemCopyMatching (kSecClassIdentity) -> identidades con clave privada
 *   getPrivateKey -> guarda el alias seleccionado y devuelve una PrivateKey opaca
 *   signHash      -> SecKeyCreateSignature con kSecKeyAlgorithmRSASignatureDigestPKCS1v15*
 */
public class IdazkiKeyStoreCTK extends IdazkiKeyStore {

    private static final Logger LOGGER = LogManager.getLogger(IdazkiKeyStoreCTK.class);

    /**
     * Exclusion markers used by getCertificateList: a certificate is dropped if its issuer
     * contains APPLE, if its subject contains AUTHN, or if its policy string equals
     * CERT_POLICY_DNI_AUTHN.
     */
    private static final String APPLE = "Apple";
    private static final String AUTHN = "(AUTENTICACION)";
    private static final String CERT_POLICY_DNI_AUTHN = "2.16.724.1.2.2.2.4";

    // -------------------------------------------------------------------------
    // Interfaces JNA: CoreFoundation
    // -------------------------------------------------------------------------

    interface CF extends Library {
        /**
         * Loaded once, when the interface is first used; every CoreFoundation call in the class
         * goes through this shared proxy, with CFIndex values mapped to long.
         */
        CF I = Native.loadLibrary("CoreFoundation", CF.class);

        Pointer CFStringCreateWithCString(Pointer alloc, String cStr, int encoding);
        Pointer CFDictionaryCreate(Pointer alloc, Pointer[] keys, Pointer[] vals,
                                   long size, Pointer keyCallBacks, Pointer valueCallBacks);
        long    CFArrayGetCount(Pointer array);
        Pointer CFArrayGetValueAtIndex(Pointer array, long idx);
        Pointer CFDataCreate(Pointer alloc, byte[] bytes, long length);
        long    CFDataGetLength(Pointer data);
        Pointer CFDataGetBytePtr(Pointer data);
        void    CFRelease(Pointer obj);
        long    CFGetTypeID(Pointer obj);
        long    CFArrayGetTypeID();
    }

    // -------------------------------------------------------------------------
    // Interfaces JNA: Security.framework
    // -------------------------------------------------------------------------

    interface Sec extends Library {
        /**
         * Functions here whose names contain Copy or Create return references the caller owns, so
         * the class calls CFRelease on each one after reading it.
         */
        Sec I = Native.loadLibrary("Security", Sec.class);

        int SecItemCopyMatching(Pointer query, PointerByReference result);
        int SecIdentityCopyCertificate(Pointer identity, PointerByReference cert);
        Pointer SecCertificateCopyData(Pointer cert);
        int SecIdentityCopyPrivateKey(Pointer identity, PointerByReference key);
        Pointer SecCertificateCopySubjectSummary(Pointer cert);
        Pointer SecKeyCreateSignature(Pointer key, Pointer algorithm,
                                      Pointer dataToSign, PointerByReference error);
    }

    // -------------------------------------------------------------------------
    // Helpers JNA
    // -------------------------------------------------------------------------

    private static Pointer getSecConst(String name) {
        // Security.framework exports its constants as global variables holding a CFStringRef, so
        // the variable's address is read once more to get the CFString itself; an unknown name
        // makes JNA throw.
        return NativeLibrary.getInstance("Security").getGlobalVariableAddress(name).getPointer(0);
    }

    private static Pointer getCFConst(String name) {
        // Same lookup as getSecConst, used here for kCFBooleanTrue.
        return NativeLibrary.getInstance("CoreFoundation").getGlobalVariableAddress(name).getPointer(0);
    }

    /**
     * A null reference yields "(null)", so callers always get a non-null alias. The direct pointer
     * from CFStringGetCStringPtr may be null, in which case the string is copied into a buffer of
     * len*4+1 bytes (up to four bytes per UTF-16 unit plus the terminator; 10 units give 41
     * bytes).
     */
    private static String readCFString(Pointer cfString) {
        if (cfString == null) return "(null)";
        NativeLibrary cfLib = NativeLibrary.getInstance("CoreFoundation");
        Function getCStr = cfLib.getFunction("CFStringGetCStringPtr");
        Pointer cstr = getCStr.invokePointer(new Object[]{cfString, 0x08000100 /*kCFStringEncodingUTF8*/});
        if (cstr != null) return cstr.getString(0);

        Function getLen = cfLib.getFunction("CFStringGetLength");
        long len = getLen.invokeLong(new Object[]{cfString});
        byte[] buf = new byte[(int)(len * 4 + 1)];
        Function copyCStr = cfLib.getFunction("CFStringGetCString");
        copyCStr.invokeInt(new Object[]{cfString, buf, buf.length, 0x08000100});
        // The buffer is usually oversized, so only the bytes before the first zero are decoded.
        return new String(buf, 0, strlen(buf));
    }

    /**
     * Returns the index of the first zero byte, or the whole length if there is none; {65,66,0,0}
     * gives 2.
     */
    private static int strlen(byte[] buf) {
        for (int i = 0; i < buf.length; i++) {
            if (buf[i] == 0) return i;
        }
        return buf.length;
    }

    /**
     * Copies the bytes into a Java array so the caller can release the CFData straight afterwards;
     * the length is cast to int.
     */
    private static byte[] readCFData(Pointer cfData) {
        long len = CF.I.CFDataGetLength(cfData);
        Pointer ptr = CF.I.CFDataGetBytePtr(cfData);
        return ptr.getByteArray(0, (int) len);
    }

    // -------------------------------------------------------------------------
    // Estado
    // -------------------------------------------------------------------------

    /** alias -> SecIdentityRef (Pointer al identity) */
    private final Map<String, Pointer> identityMap = new LinkedHashMap<>();
    /**
     * Set by getPrivateKey and read by signHash; it stays null until getPrivateKey is called, and
     * signHash rejects a null or unknown alias.
     */
    private String currentSigningAlias;

    // -------------------------------------------------------------------------
    // IdazkiKeyStore overrides
    // -------------------------------------------------------------------------

    @Override
    void initKeyStore(String config) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, NoSuchProviderException {
        LOGGER.trace("CTK initKeyStore: iniciando...");
        // Empty PKCS12 store that receives certificate entries only, never keys; it serves as the
        // alias-to-X509 lookup for getCertificateList.
        keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);

        // Construir query para identidades
        Pointer kSecClass = getSecConst("kSecClass");
        Pointer kSecClassIdentity = getSecConst("kSecClassIdentity");
        Pointer kSecReturnRef = getSecConst("kSecReturnRef");
        Pointer kSecMatchLimit = getSecConst("kSecMatchLimit");
        Pointer kSecMatchLimitAll = getSecConst("kSecMatchLimitAll");
        Pointer kCFBooleanTrue = getCFConst("kCFBooleanTrue");

        // The callback struct addresses are passed as they are, not dereferenced, because
        // CFDictionaryCreate expects pointers to the structs; they make the dictionary retain its
        // keys and values.
        Pointer kCFTypeDictKeyCallBacks = NativeLibrary.getInstance("CoreFoundation")
                .getGlobalVariableAddress("kCFTypeDictionaryKeyCallBacks");
        Pointer kCFTypeDictValCallBacks = NativeLibrary.getInstance("CoreFoundation")
                .getGlobalVariableAddress("kCFTypeDictionaryValueCallBacks");

        // Parallel arrays: match identities, return references and return every match. The count
        // of 3 passed below must equal their length.
        Pointer[] keys = {kSecClass, kSecReturnRef, kSecMatchLimit};
        Pointer[] vals = {kSecClassIdentity, kCFBooleanTrue, kSecMatchLimitAll};

        Pointer query = CF.I.CFDictionaryCreate(null, keys, vals, 3,
                kCFTypeDictKeyCallBacks, kCFTypeDictValCallBacks);

        PointerByReference resultRef = new PointerByReference();
        int status = Sec.I.SecItemCopyMatching(query, resultRef);
        LOGGER.trace("CTK SecItemCopyMatching status: " + status);

        // Any nonzero status, including no matching items, leaves identityMap and keyStore empty
        // without an error, so getCertificateList returns an empty list. No result was produced,
        // so only the query is released.
        if (status != 0) {
            CF.I.CFRelease(query);
            LOGGER.trace("CTK: no se encontraron identidades (status=" + status + ")");
            return;
        }

        Pointer result = resultRef.getValue();
        // kSecMatchLimitAll makes the result a CFArray even when only one identity matches.
        long count = CF.I.CFArrayGetCount(result);
        LOGGER.trace("CTK: encontradas " + count + " identidades");

        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

        for (long i = 0; i < count; i++) {
            Pointer identity = CF.I.CFArrayGetValueAtIndex(result, i);

            // Obtener certificado de la identidad
            PointerByReference certRef = new PointerByReference();
            // On failure nothing was copied, so the identity is skipped with nothing to release.
            int certStatus = Sec.I.SecIdentityCopyCertificate(identity, certRef);
            if (certStatus != 0) {
                LOGGER.trace("CTK [" + i + "] error obteniendo certificado: " + certStatus);
                continue;
            }
            Pointer certPtr = certRef.getValue();

            // Verificar acceso a clave privada
            PointerByReference keyRef = new PointerByReference();
            // The private key is copied here only to test access and is released at once; signHash
            // copies it again when signing. Identities without a usable key never enter
            // identityMap.
            int keyStatus = Sec.I.SecIdentityCopyPrivateKey(identity, keyRef);
            boolean hasKey = (keyStatus == 0 && keyRef.getValue() != null);
            if (!hasKey) {
                LOGGER.trace("CTK [" + i + "] sin clave privada accesible (status=" + keyStatus + ")");
                CF.I.CFRelease(certPtr);
                continue;
            }
            CF.I.CFRelease(keyRef.getValue());

            // Alias = subject summary del certificado
            Pointer summary = Sec.I.SecCertificateCopySubjectSummary(certPtr);
            // The subject summary becomes the alias shown to callers; a missing summary gives
            // "(null)".
            String alias = readCFString(summary);
            if (summary != null) CF.I.CFRelease(summary);

            // Obtener DER del certificado para parsearlo con X.509
            Pointer certData = Sec.I.SecCertificateCopyData(certPtr);
            byte[] derBytes = readCFData(certData);
            CF.I.CFRelease(certData);
            // Both native references are released here because the DER bytes already hold
            // everything needed to build the X509Certificate.
            CF.I.CFRelease(certPtr);

            X509Certificate x509 = (X509Certificate) certFactory.generateCertificate(
                    new ByteArrayInputStream(derBytes));

            LOGGER.trace("CTK [" + i + "] alias=" + alias
                    + " issuer=" + x509.getIssuerDN().getName()
                    + " hasKey=" + hasKey);

            // Manejar duplicados de alias
            String uniqueAlias = alias;
            int suffix = 2;
            // Adds a numeric suffix until the alias is free: three identities summarised as "Ana"
            // become "Ana", "Ana (2)" and "Ana (3)".
            while (identityMap.containsKey(uniqueAlias)) {
                uniqueAlias = alias + " (" + suffix++ + ")";
            }

            // CFRetain el identity para que persista fuera del CFArray
            NativeLibrary.getInstance("CoreFoundation")
                    .getFunction("CFRetain").invokePointer(new Object[]{identity});
            // The map and the keystore use the same unique alias, so getCertificateList and
            // signHash resolve to the same identity; the map keeps these references for the
            // object's lifetime.
            identityMap.put(uniqueAlias, identity);
            keyStore.setCertificateEntry(uniqueAlias, x509);
        }

        // Releasing the array drops only the array's own hold; identities retained in the loop
        // stay valid.
        CF.I.CFRelease(result);
        CF.I.CFRelease(query);
        LOGGER.trace("CTK initKeyStore completado: " + identityMap.size() + " identidades con clave privada");
    }

    @Override
    void loadKeyStore(CharSequence password) throws NoSuchAlgorithmException, CertificateException, IOException {
        // CTK no requiere password para acceder a las identidades ya inicializadas
        LOGGER.trace("CTK loadKeyStore: no-op (sin password para CTK)");
    }

    /**
     * Iterates identityMap in insertion order (LinkedHashMap), so the list follows the order in
     * which the keychain returned the identities.
     */
    @Override
    public List<Certificado> getCertificateList() throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {
        List<Certificado> certificadoList = new ArrayList<>();

        for (String alias : identityMap.keySet()) {
            X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(alias);
            if (x509Certificate == null) continue;

            // Key usage bits 0 and 1 are digitalSignature and nonRepudiation; a certificate is
            // rejected when both are false. The null check on the first operand also guards the
            // array access, and the next test rejects a missing extension.
            if (x509Certificate.getKeyUsage() != null
                    && !x509Certificate.getKeyUsage()[0]
                    && !x509Certificate.getKeyUsage()[1]) {
                LOGGER.trace("CTK descartado (keyUsage sin [ds,nr]): " + x509Certificate.getIssuerDN().getName());
                continue;
            }
            if (x509Certificate.getKeyUsage() == null) {
                LOGGER.trace("CTK descartado (sin keyUsage): " + alias);
                continue;
            }

            try {
                // checkValidity throws for an expired or not yet valid certificate; any exception
                // in this block only skips the certificate and logs it.
                x509Certificate.checkValidity();

                String policyDnie = CertificateUtils.getCertificatePolicyOIDs(true, x509Certificate);
                String issuerDn = x509Certificate.getIssuerDN().getName();
                String subjectDn = x509Certificate.getSubjectDN().getName();

                // The certificate is listed only if none of the three exclusion conditions holds.
                if (!StringUtils.containsIgnoreCase(issuerDn, APPLE)
                        && !StringUtils.containsIgnoreCase(subjectDn, AUTHN)
                        && !CERT_POLICY_DNI_AUTHN.equals(policyDnie)) {

                    // The display name is the CN followed by the serial in hex; serial 255 shows
                    // as "[ff]".
                    Certificado certificado = new Certificado();
                    certificado.setAlias(alias);
                    certificado.setNombreVisual(CertificateUtils.getNombreVisual(x509Certificate));
                    // Base64 of the DER encoding.
                    certificado.setX509Base64(new String(Base64.encode(x509Certificate.getEncoded())));
                    certificado.setX509Certificate(x509Certificate);
                    certificadoList.add(certificado);
                    LOGGER.trace("CTK certificado cargado: " + issuerDn);
                }
            } catch (Exception e) {
                LOGGER.trace("CTK certificado descartado (expirado): " + x509Certificate.getIssuerDN().getName(), e);
            }
        }

        LOGGER.trace("CTK certificados validos: " + certificadoList.size());
        return certificadoList;
    }

    @Override
    public PrivateKey getPrivateKey(IdazkiKeyStore idazkiKeyStore, String alias,
                                    CharSequence password) throws UnrecoverableKeyException,
            KeyStoreException, NoSuchAlgorithmException {
        LOGGER.trace("CTK getPrivateKey: alias=" + alias);
        // Later calls overwrite this value, and the alias is not checked here; signHash rejects
        // aliases missing from identityMap.
        currentSigningAlias = alias;
        // Clave privada opaca: la firma real se realiza en signHash() con la identidad seleccionada
        return new PrivateKey() {
            private static final long serialVersionUID = 1L;
            // The algorithm is always reported as RSA. The format and encoding are null because no
            // key bytes exist on the Java side.
            @Override
            public String getAlgorithm() { return "RSA"; }
            @Override
            public String getFormat() { return null; }
            @Override
            public byte[] getEncoded() { return null; }
        };
    }

    /**
     * The key argument is not used; the identity comes from currentSigningAlias. hash must already
     * be the digest, since the algorithm signs it directly, and digestAlgorithm only chooses the
     * padding constant. The return value is the raw signature.
     */
    @Override
    public byte[] signHash(PrivateKey key, byte[] hash, String digestAlgorithm)
            throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        LOGGER.trace("CTK signHash: alias=" + currentSigningAlias
                + " digestAlgorithm=" + digestAlgorithm);

        if (currentSigningAlias == null || !identityMap.containsKey(currentSigningAlias)) {
            throw new SignatureException("CTK: no se encontro identidad para alias: " + currentSigningAlias);
        }

        Pointer identity = identityMap.get(currentSigningAlias);

        // Obtener SecKeyRef desde la identidad
        PointerByReference keyRef = new PointerByReference();
        // A fresh SecKeyRef is copied for each signature; the finally block releases it whether
        // signing succeeds or throws.
        int keyStatus = Sec.I.SecIdentityCopyPrivateKey(identity, keyRef);
        if (keyStatus != 0 || keyRef.getValue() == null) {
            throw new SignatureException("CTK: error obteniendo clave privada (status=" + keyStatus + ")");
        }
        Pointer secKeyRef = keyRef.getValue();

        try {
            // Mapear digest al algoritmo de SecKey correspondiente
            String secAlgorithmName = mapDigestToSecKeyAlgorithm(digestAlgorithm);
            // Resolves the constant's name to the CFString that Security.framework expects as the
            // algorithm.
            Pointer algorithm = getSecConst(secAlgorithmName);

            // Firmar
            Pointer cfData = CF.I.CFDataCreate(null, hash, hash.length);
            PointerByReference errorRef = new PointerByReference();
            Pointer signatureData = Sec.I.SecKeyCreateSignature(secKeyRef, algorithm, cfData, errorRef);

            CF.I.CFRelease(cfData);

            // A null result means signing failed and errorRef may hold a CFError. Its description
            // is added to the message if possible, and a failure while describing it is ignored so
            // the SignatureException is still thrown.
            if (signatureData == null) {
                String errorMsg = "CTK: SecKeyCreateSignature fallo";
                if (errorRef.getValue() != null) {
                    // CFCopyDescription para diagnostico
                    try {
                        NativeLibrary cfLib = NativeLibrary.getInstance("CoreFoundation");
                        Pointer desc = cfLib.getFunction("CFCopyDescription")
                                .invokePointer(new Object[]{errorRef.getValue()});
                        if (desc != null) {
                            errorMsg += ": " + readCFString(desc);
                            CF.I.CFRelease(desc);
                        }
                    } catch (Exception ignored) {}
                    // The CFError is owned by the caller and is released before the exception is
                    // thrown.
                    CF.I.CFRelease(errorRef.getValue());
                }
                throw new SignatureException(errorMsg);
            }

            // The bytes are copied out before the CFData is released.
            byte[] signatureBytes = readCFData(signatureData);
            CF.I.CFRelease(signatureData);

            LOGGER.trace("CTK signHash completado: " + signatureBytes.length + " bytes");
            return signatureBytes;

        } finally {
            CF.I.CFRelease(secKeyRef);
        }
    }

    /**
     * Mapea el nombre de digest (sin prefijo algoritmo) al nombre de la constante
     * kSecKeyAlgorithm* de Security.framework.
     */
    private String mapDigestToSecKeyAlgorithm(String digestAlgorithm) throws NoSuchAlgorithmException {
        // The name is upper-cased and its hyphens removed, so "sha-256" becomes "SHA256". Anything
        // else, such as "MD5", throws NoSuchAlgorithmException; this happens inside signHash's try
        // block, so the copied key is still released.
        switch (digestAlgorithm.toUpperCase().replace("-", "")) {
            case "SHA256": return "kSecKeyAlgorithmRSASignatureDigestPKCS1v15SHA256";
            case "SHA1":   return "kSecKeyAlgorithmRSASignatureDigestPKCS1v15SHA1";
            case "SHA384": return "kSecKeyAlgorithmRSASignatureDigestPKCS1v15SHA384";
            case "SHA512": return "kSecKeyAlgorithmRSASignatureDigestPKCS1v15SHA512";
            default:
                throw new NoSuchAlgorithmException("CTK: algoritmo de digest no soportado: " + digestAlgorithm);
        }
    }
}
