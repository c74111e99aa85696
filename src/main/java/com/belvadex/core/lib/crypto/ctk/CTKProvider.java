/*
 * Presents the signing identities that the macOS Security framework reports as a read-only Java
 * KeyStore, and signs data with those identities through the JCA Signature API. The CF and Sec
 * interfaces bind CoreFoundation and Security functions by name through JNA. engineLoad queries
 * every identity, keeps a retained SecIdentityRef and a parsed X.509 certificate under the same
 * alias, and engineGetKey wraps that pointer in a CTKPrivateKey. A CTKSignatureSpi subclass
 * buffers the message until engineSign, which copies the identity's SecKeyRef and calls
 * SecKeyCreateSignature with the algorithm constant its subclass names. The KeyStore must be
 * loaded before keys exist, and signing must be initialised with one of its keys.
 */
package com.belvadex.core.lib.crypto.ctk;

import com.belvadex.core.lib.Tracer;
import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Java Security Provider para la tarjeta virtual de Belvadex en macOS.
 *
 * Utiliza las APIs Security framework (SecItem, SecKey) que delegan
 * en CryptoTokenKit para operaciones de firma RSA en la tarjeta virtual.
 *
 */
public class CTKProvider extends Provider {

    private static final long serialVersionUID = 1L;

    // =========================================================================
    // JNA: Core Foundation
    // =========================================================================
    interface CF extends Library {
        /**
         * Loaded once, when the interface is first used; each method binds to the native function
         * with the same name, so its parameter and return types must match that C prototype.
         */
        CF INSTANCE = Native.loadLibrary("CoreFoundation", CF.class);
        Pointer CFStringCreateWithCString(Pointer alloc, String str, int encoding);
        /**
         * count is the number of key/value pairs read from keys and vals; keyCB and valCB are
         * addresses of callback structures, not dereferenced values.
         */
        Pointer CFDictionaryCreate(Pointer alloc, Pointer[] keys, Pointer[] vals,
                                    long count, Pointer keyCB, Pointer valCB);
        long CFArrayGetCount(Pointer arr);
        Pointer CFArrayGetValueAtIndex(Pointer arr, long idx);
        Pointer CFDataCreate(Pointer alloc, byte[] bytes, long len);
        long CFDataGetLength(Pointer data);
        Pointer CFDataGetBytePtr(Pointer data);
        void CFRelease(Pointer ref);
        long CFGetTypeID(Pointer ref);
        long CFArrayGetTypeID();
    }

    // =========================================================================
    // JNA: Security Framework
    // =========================================================================
    interface Sec extends Library {
        Sec INSTANCE = Native.loadLibrary("Security", Sec.class);

        int SecItemCopyMatching(Pointer query, PointerByReference result);
        int SecIdentityCopyCertificate(Pointer identity, PointerByReference outCert);
        Pointer SecCertificateCopyData(Pointer cert);
        int SecIdentityCopyPrivateKey(Pointer identity, PointerByReference outKey);
        Pointer SecCertificateCopySubjectSummary(Pointer cert);
        /**
         * Returns null on failure and, when error is non-null, stores a CFErrorRef there that the
         * caller owns and must release, as engineSign does.
         */
        Pointer SecKeyCreateSignature(Pointer key, Pointer algorithm, Pointer data, PointerByReference error);
    }

    // =========================================================================
    // Constantes Security (resueltas dinámicamente vía JNA NativeLibrary)
    // =========================================================================
    static Pointer getSecConst(String symbol) {
        // Security exports its constants as global CFStringRef variables: getGlobalVariableAddress
        // gives the variable's address, and getPointer(0) reads the CFStringRef stored at it. An
        // unknown symbol makes JNA throw instead of returning null.
        return NativeLibrary.getInstance("Security").getGlobalVariableAddress(symbol).getPointer(0);
    }

    static Pointer getCFConst(String symbol) {
        // Same lookup against CoreFoundation, used here for kCFBooleanTrue.
        return NativeLibrary.getInstance("CoreFoundation").getGlobalVariableAddress(symbol).getPointer(0);
    }

    // Obtener un CFStringRef como tipo Java String
    static String readCFString(Pointer cfStr) {
        // A null reference yields the literal text "(null)" rather than an exception, so an
        // identity without a subject summary still gets an alias.
        if (cfStr == null) return "(null)";
        NativeLibrary cfLib = NativeLibrary.getInstance("CoreFoundation");
        Function getCStr = cfLib.getFunction("CFStringGetCStringPtr");
        // CFStringGetCStringPtr is only a fast path and may return null even for a valid string;
        // the copying path below handles that case.
        Pointer cstr = getCStr.invokePointer(new Object[] { cfStr, 0x08000100 }); // kCFStringEncodingUTF8
        if (cstr != null) return cstr.getString(0);
        // Fallback: CFStringGetCString
        Function getLen = cfLib.getFunction("CFStringGetLength");
        long len = getLen.invokeLong(new Object[] { cfStr });
        // Room for four bytes per UTF-16 unit plus the terminating NUL, e.g. a 10-unit string gets
        // a 41-byte buffer.
        byte[] buf = new byte[(int) (len * 4 + 1)];
        Function copyCStr = cfLib.getFunction("CFStringGetCString");
        // JNA copies the native writes back into buf after the call; the returned status is not
        // read.
        copyCStr.invokeInt(new Object[] { cfStr, buf, buf.length, 0x08000100 });
        // Only the bytes before the first NUL are decoded, and new String uses the JVM's default
        // charset here, not an explicit UTF-8.
        return new String(buf, 0, strlen(buf));
    }

    /**
     * Returns the index of the first zero byte, or the whole length if the buffer holds none.
     */
    private static int strlen(byte[] buf) {
        for (int i = 0; i < buf.length; i++) {
            if (buf[i] == 0) return i;
        }
        return buf.length;
    }

    // CFData -> byte[]
    static byte[] readCFData(Pointer cfData) {
        // cfData must not be null; the CF length is cast to int, so data over Integer.MAX_VALUE
        // bytes cannot be read.
        long len = CF.INSTANCE.CFDataGetLength(cfData);
        Pointer ptr = CF.INSTANCE.CFDataGetBytePtr(cfData);
        // The bytes are copied into a Java array, so the result stays valid after the caller
        // releases cfData.
        return ptr.getByteArray(0, (int) len);
    }

    // =========================================================================
    // CTKPrivateKey: referencia a la identidad en la tarjeta virtual
    // =========================================================================
    public static class CTKPrivateKey implements PrivateKey {
        private static final long serialVersionUID = 1L;
        /**
         * Retained by engineLoad and never released by this class; every key object returned for
         * an alias shares this one native identity.
         */
        final Pointer identityRef; // SecIdentityRef

        CTKPrivateKey(Pointer identityRef) {
            this.identityRef = identityRef;
        }

        /**
         * The algorithm is reported as RSA without inspecting the key; format and encoding are
         * null because only the native reference is held, and that reference is usable only by
         * CTKSignatureSpi.
         */
        @Override public String getAlgorithm() { return "RSA"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    // =========================================================================
    // CTKKeyStoreSpi: KeyStore que descubre identidades de la tarjeta
    // =========================================================================
    public static class CTKKeyStoreSpi extends KeyStoreSpi {

        // alias -> SecIdentityRef
        private final Map<String, Pointer> identityMap = new LinkedHashMap<String, Pointer>();
        // alias -> X509Certificate
        private final Map<String, X509Certificate> certMap = new LinkedHashMap<String, X509Certificate>();

        /**
         * Stream and password are ignored. The maps are not cleared first, so a second load
         * appends entries, and aliases that collide with earlier ones get numeric suffixes.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password)
                throws IOException, NoSuchAlgorithmException, CertificateException {

            Tracer.trace("CTK KeyStoreSpi engineLoad: iniciando...");

            // Constantes Security resueltas en tiempo de ejecución
            Pointer kSecClass       = getSecConst("kSecClass");
            Pointer kSecClassIdentity = getSecConst("kSecClassIdentity");
            Pointer kSecReturnRef   = getSecConst("kSecReturnRef");
            Pointer kSecMatchLimit  = getSecConst("kSecMatchLimit");
            Pointer kSecMatchAll    = getSecConst("kSecMatchLimitAll");
            Pointer kCFTrue         = getCFConst("kCFBooleanTrue");
            // These callback structures are passed by address, not read through like the string
            // constants, because CFDictionaryCreate takes pointers to them; with them the
            // dictionary retains its keys and values.
            Pointer kCFTypeDictKeyCB = NativeLibrary.getInstance("CoreFoundation")
                    .getGlobalVariableAddress("kCFTypeDictionaryKeyCallBacks");
            Pointer kCFTypeDictValCB = NativeLibrary.getInstance("CoreFoundation")
                    .getGlobalVariableAddress("kCFTypeDictionaryValueCallBacks");

            // Query: buscar todas las identidades en la tarjeta virtual
            Pointer[] queryKeys = { kSecClass, kSecReturnRef, kSecMatchLimit };
            // Paired with queryKeys by index: class is identity, return references, and match
            // every item instead of only the first.
            Pointer[] queryVals = { kSecClassIdentity, kCFTrue, kSecMatchAll };

            Pointer query = CF.INSTANCE.CFDictionaryCreate(null,
                    queryKeys, queryVals, queryKeys.length, kCFTypeDictKeyCB, kCFTypeDictValCB);

            PointerByReference resultRef = new PointerByReference();
            // On success resultRef holds an array that this method owns. Any nonzero status,
            // including when nothing matches, leaves the KeyStore empty instead of throwing.
            int status = Sec.INSTANCE.SecItemCopyMatching(query, resultRef);
            Tracer.trace("CTK SecItemCopyMatching status: " + status);

            if (status != 0) {
                CF.INSTANCE.CFRelease(query);
                Tracer.trace("CTK: no se encontraron identidades (status=" + status + ")");
                return;
            }

            Pointer results = resultRef.getValue();
            long count = CF.INSTANCE.CFArrayGetCount(results);
            Tracer.trace("CTK: encontradas " + count + " identidades");

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for (long i = 0; i < count; i++) {
                // Obtained under the Get rule, so the array still owns this identity; it is
                // retained further down only if it is kept.
                Pointer identity = CF.INSTANCE.CFArrayGetValueAtIndex(results, i);

                // Obtener el certificado de la identidad
                PointerByReference certRef = new PointerByReference();
                // Copy functions hand back owned references: the certificate is released on both
                // the skip path and the success path below.
                int certStatus = Sec.INSTANCE.SecIdentityCopyCertificate(identity, certRef);
                if (certStatus != 0) {
                    Tracer.trace("CTK [" + i + "] error obteniendo certificado: " + certStatus);
                    continue;
                }

                Pointer certRefPtr = certRef.getValue();

                // Verificar que la identidad tiene clave privada accesible
                PointerByReference keyRef = new PointerByReference();
                int keyStatus = Sec.INSTANCE.SecIdentityCopyPrivateKey(identity, keyRef);
                // The key copy only probes whether a private key is reachable; it is released
                // right away, and engineSign copies it again for each signature.
                boolean hasKey = (keyStatus == 0 && keyRef.getValue() != null);

                if (!hasKey) {
                    Tracer.trace("CTK [" + i + "] sin clave privada accesible (status=" + keyStatus + ")");
                    CF.INSTANCE.CFRelease(certRefPtr);
                    continue;
                }
                CF.INSTANCE.CFRelease(keyRef.getValue());

                // Obtener el subject summary como alias
                Pointer summary = Sec.INSTANCE.SecCertificateCopySubjectSummary(certRefPtr);
                // The alias is the certificate's subject summary, or "(null)" when there is none.
                String alias = readCFString(summary);
                if (summary != null) CF.INSTANCE.CFRelease(summary);

                // Convertir a X509Certificate via DER
                Pointer certData = Sec.INSTANCE.SecCertificateCopyData(certRefPtr);
                byte[] certBytes = readCFData(certData);
                CF.INSTANCE.CFRelease(certData);
                CF.INSTANCE.CFRelease(certRefPtr);

                // A parse failure throws CertificateException out of engineLoad, and entries
                // already added stay in the maps.
                X509Certificate x509 = (X509Certificate) cf.generateCertificate(
                        new ByteArrayInputStream(certBytes));

                Tracer.trace("CTK [" + i + "] alias=" + alias
                        + " issuer=" + x509.getIssuerDN().getName()
                        + " hasKey=" + hasKey);

                // Evitar colisión de alias
                String uniqueAlias = alias;
                // Suffixes start at 2: three identities whose summary is "X" become "X", "X (2)"
                // and "X (3)".
                int suffix = 2;
                while (identityMap.containsKey(uniqueAlias)) {
                    uniqueAlias = alias + " (" + suffix++ + ")";
                }

                // Retener la identidad (para que no se libere)
                NativeLibrary.getInstance("CoreFoundation")
                        .getFunction("CFRetain").invokePointer(
                                new Object[]{ identity });

                // Both maps are written only here and always with the same alias, so they share
                // the same key set.
                identityMap.put(uniqueAlias, identity);
                certMap.put(uniqueAlias, x509);
            }

            // Releasing the array drops its references to the identities; the ones kept survive
            // because of the CFRetain above.
            CF.INSTANCE.CFRelease(results);
            CF.INSTANCE.CFRelease(query);

            Tracer.trace("CTK engineLoad completado: " + identityMap.size() + " identidades con clave privada");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored; each call builds a new CTKPrivateKey around the same
            // retained pointer.
            Pointer identity = identityMap.get(alias);
            if (identity == null) return null;
            return new CTKPrivateKey(identity);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            X509Certificate cert = certMap.get(alias);
            if (cert == null) return null;
            // The chain holds only the identity's own certificate; issuer certificates are not
            // looked up.
            return new Certificate[]{ cert };
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return certMap.get(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return identityMap.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // Every entry has a private key, so no alias is ever a certificate-only entry.
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, X509Certificate> e : certMap.entrySet()) {
                // Linear scan using the certificate's equals; when the same certificate appears
                // under several aliases, the first in insertion order wins.
                if (e.getValue().equals(cert)) return e.getKey();
            }
            return null;
        }

        @Override
        public Enumeration<String> engineAliases() {
            // LinkedHashMap keeps insertion order, which is the order SecItemCopyMatching returned
            // minus the skipped identities.
            return Collections.enumeration(identityMap.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return identityMap.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return identityMap.size();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // No creation time is known for token identities, so null is returned for every alias.
            return null; // no disponible
        }

        // Operaciones de escritura no soportadas (keystore de tarjeta es read-only para Java)
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) {
            // All write operations throw because entries come only from the system query in
            // engineLoad.
            throw new UnsupportedOperationException("CTK KeyStore es read-only");
        }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) {
            throw new UnsupportedOperationException("CTK KeyStore es read-only");
        }
        @Override public void engineSetCertificateEntry(String a, Certificate c) {
            throw new UnsupportedOperationException("CTK KeyStore es read-only");
        }
        @Override public void engineDeleteEntry(String a) {
            throw new UnsupportedOperationException("CTK KeyStore es read-only");
        }
        @Override public void engineStore(OutputStream s, char[] p) {
            throw new UnsupportedOperationException("CTK KeyStore es read-only");
        }
    }

    // =========================================================================
    // CTKSignatureSpi: Firma RSA delegando en la tarjeta virtual
    // =========================================================================
    public static abstract class CTKSignatureSpi extends SignatureSpi {

        /**
         * Name of the Security global constant for the algorithm, resolved again on every
         * engineSign.
         */
        private final String secKeyAlgorithmName;
        private CTKPrivateKey ctkKey;
        /**
         * The whole message is held in memory because the message algorithms passed to
         * SecKeyCreateSignature take the full data and hash it natively.
         */
        private final ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();

        protected CTKSignatureSpi(String secKeyAlgorithmName) {
            this.secKeyAlgorithmName = secKeyAlgorithmName;
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof CTKPrivateKey)) {
                // Keys from other providers are rejected because signing needs the native identity
                // pointer that only CTKPrivateKey carries.
                throw new InvalidKeyException("CTKSignatureSpi requiere una CTKPrivateKey, recibido: "
                        + (privateKey == null ? "null" : privateKey.getClass().getName()));
            }
            this.ctkKey = (CTKPrivateKey) privateKey;
            // Clearing here discards any data left over from an earlier init.
            dataBuffer.reset();
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            dataBuffer.write(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            dataBuffer.write(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            // ctkKey is null only if engineInitSign never succeeded on this instance.
            if (ctkKey == null) {
                throw new SignatureException("CTK: no se ha inicializado la clave privada");
            }

            Pointer identity = ctkKey.identityRef;

            // Obtener la SecKeyRef desde la identidad
            PointerByReference keyRef = new PointerByReference();
            // A fresh SecKeyRef is copied for every signature and released in the finally block,
            // so no key reference outlives one call.
            int status = Sec.INSTANCE.SecIdentityCopyPrivateKey(identity, keyRef);
            if (status != 0 || keyRef.getValue() == null) {
                throw new SignatureException("CTK: error obteniendo clave privada (status=" + status + ")");
            }
            Pointer secKey = keyRef.getValue();

            try {
                // Obtener la constante del algoritmo
                Pointer algorithm = getSecConst(secKeyAlgorithmName);

                // Crear CFData con los bytes a firmar
                byte[] dataBytes = dataBuffer.toByteArray();
                // Tras firmar, el objeto queda listo para un nuevo mensaje
                dataBuffer.reset();
                // The CFData holds its own copy of the bytes and is released right after signing;
                // an empty message gives a zero-length CFData.
                Pointer cfData = CF.INSTANCE.CFDataCreate(null, dataBytes, dataBytes.length);

                // Firmar
                PointerByReference errorRef = new PointerByReference();
                Pointer signatureRef = Sec.INSTANCE.SecKeyCreateSignature(secKey, algorithm, cfData, errorRef);
                CF.INSTANCE.CFRelease(cfData);

                if (signatureRef == null) {
                    String errorDesc = "CTK: SecKeyCreateSignature fallo";
                    // When an error object is present, its description is appended to the
                    // exception message so the native reason is visible to the caller.
                    if (errorRef.getValue() != null) {
                        try {
                            NativeLibrary cfLib = NativeLibrary.getInstance("CoreFoundation");
                            // CFCopyDescription returns an owned string, released after it is
                            // read; any failure while building the text is swallowed so the
                            // original error still surfaces.
                            Pointer descRef = cfLib.getFunction("CFCopyDescription")
                                    .invokePointer(new Object[]{ errorRef.getValue() });
                            if (descRef != null) {
                                errorDesc += ": " + readCFString(descRef);
                                CF.INSTANCE.CFRelease(descRef);
                            }
                        } catch (Exception ignored) {}
                        // The CFError is released whether or not its description could be read.
                        CF.INSTANCE.CFRelease(errorRef.getValue());
                    }
                    throw new SignatureException(errorDesc);
                }

                // The signature bytes are copied out before the CFData holding them is released.
                byte[] signature = readCFData(signatureRef);
                CF.INSTANCE.CFRelease(signatureRef);
                Tracer.trace("CTK Signature completada: " + signature.length + " bytes, algoritmo=" + secKeyAlgorithmName);
                return signature;

            } finally {
                // Runs on every path after the key copy succeeded, including the
                // SignatureException thrown above.
                CF.INSTANCE.CFRelease(secKey);
            }
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            // Only signing is implemented, so verification is refused already at init.
            throw new InvalidKeyException("CTK Signature no soporta verificacion");
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            // Unreachable through the JCA because engineInitVerify always throws, but it also
            // throws here for direct subclass use.
            throw new SignatureException("CTK Signature no soporta verificacion");
        }

        @Deprecated
        @Override
        protected void engineSetParameter(String param, Object value) { /* deprecated */ }

        @Deprecated
        @Override
        protected Object engineGetParameter(String param) { return null; /* deprecated */ }
    }

    // Subclases concretas para cada algoritmo (deben tener constructor sin-arg para JCA)
    public static final class CTKSignatureSHA1withRSA extends CTKSignatureSpi {
        /**
         * A public no-argument constructor is required because the Provider instantiates these
         * classes reflectively by name; the string selects PKCS#1 v1.5 signing with SHA-1 hashing
         * of the message.
         */
        public CTKSignatureSHA1withRSA() {
            super("kSecKeyAlgorithmRSASignatureMessagePKCS1v15SHA1");
        }
    }

    public static final class CTKSignatureSHA256withRSA extends CTKSignatureSpi {
        public CTKSignatureSHA256withRSA() {
            // Same scheme with SHA-256.
            super("kSecKeyAlgorithmRSASignatureMessagePKCS1v15SHA256");
        }
    }

    public static final class CTKSignatureSHA384withRSA extends CTKSignatureSpi {
        public CTKSignatureSHA384withRSA() {
            // Same scheme with SHA-384.
            super("kSecKeyAlgorithmRSASignatureMessagePKCS1v15SHA384");
        }
    }

    public static final class CTKSignatureSHA512withRSA extends CTKSignatureSpi {
        public CTKSignatureSHA512withRSA() {
            // Same scheme with SHA-512.
            super("kSecKeyAlgorithmRSASignatureMessagePKCS1v15SHA512");
        }
    }

    // =========================================================================
    // Registro del Provider
    // =========================================================================
    public CTKProvider() {
        // Registered under the provider name "CTK"; the KeyStore type "CTK" and the four signature
        // names map to the nested classes by their binary names.
        super("CTK", "1.0", "CryptoTokenKit Provider para macOS (Tarjeta Virtual Belvadex)");
        put("KeyStore.CTK", CTKKeyStoreSpi.class.getName());
        put("Signature.SHA1withRSA",   CTKSignatureSHA1withRSA.class.getName());
        put("Signature.SHA256withRSA", CTKSignatureSHA256withRSA.class.getName());
        put("Signature.SHA384withRSA", CTKSignatureSHA384withRSA.class.getName());
        put("Signature.SHA512withRSA", CTKSignatureSHA512withRSA.class.getName());
    }
}
