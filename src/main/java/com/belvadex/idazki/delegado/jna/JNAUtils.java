/*
 * Lee, llamando directamente a las funciones C_ de cada modulo PKCS#11 a traves de JNA, los
 * certificados de todas las tarjetas presentes, sin registrar ningun proveedor SunPKCS11 ni pedir
 * el PIN (los certificados son objetos publicos). Devuelve sus nombres con el mismo formato que la
 * lista de certificados ("CN [numero de serie en hexadecimal]"). Cada modulo que esta clase
 * inicializa se finaliza al acabar, para que SunPKCS11 pueda volver a inicializarlo despues.
 */
package com.belvadex.idazki.delegado.jna;

import com.belvadex.idazki.delegado.utils.CertificateUtils;
import com.belvadex.idazki.delegado.utils.PKCS11Utils;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.NativeLongByReference;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Acceso a modulos PKCS#11 mediante JNA.
 */
public final class JNAUtils {

	private static final Logger LOGGER = LogManager.getLogger(JNAUtils.class);

	// Valores de la especificacion PKCS#11 (pkcs11t.h)
	private static final long CKR_OK = 0x00L;
	private static final long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191L;
	private static final long CKF_SERIAL_SESSION = 0x04L;
	private static final long CKA_CLASS = 0x00L;
	private static final long CKA_VALUE = 0x11L;
	private static final long CKO_CERTIFICATE = 0x01L;
	private static final byte CK_TRUE = 1;
	/** Objetos pedidos en cada llamada a C_FindObjects. */
	private static final int MAX_OBJETOS = 16;

	private JNAUtils() {
		super();
	}

	/**
	 * CK_ATTRIBUTE { CK_ATTRIBUTE_TYPE type; CK_VOID_PTR pValue; CK_ULONG ulValueLen; }. CK_ULONG
	 * es un unsigned long de C (NativeLong). En Windows las cabeceras PKCS#11 se compilan con
	 * pack(1), por lo que la estructura va sin relleno; en el resto se usa la alineacion nativa.
	 */
	public static class CK_ATTRIBUTE extends Structure {
		public NativeLong type;
		public Pointer pValue;
		public NativeLong ulValueLen;

		public CK_ATTRIBUTE() {
			super(Platform.isWindows() ? Structure.ALIGN_NONE : Structure.ALIGN_DEFAULT);
		}

		@Override
		protected List<String> getFieldOrder() {
			return List.of("type", "pValue", "ulValueLen");
		}
	}

	/**
	 * Devuelve los nombres ("CN [serie hex]") de los certificados de todas las tarjetas
	 * presentes en todos los drivers PKCS#11 configurados. Un driver que falla se registra en el
	 * log y se pasa al siguiente.
	 *
	 * @return lista de nombres, vacia si no se encuentra ninguno
	 */
	public static List<String> getSubjectsPKCS11() {
		final List<String> subjects = new ArrayList<>();
		final List<String> drivers = new PKCS11Utils().obtenerDrivers();
		LOGGER.trace("Drivers PKCS11 a consultar: " + drivers);
		for (final String driver : drivers) {
			try {
				subjects.addAll(leerCertificadosDriver(driver));
			} catch (final Exception | LinkageError e) {
				LOGGER.trace("No se han podido leer los certificados del driver " + driver, e);
			}
		}
		LOGGER.trace("Certificados encontrados en tarjeta: " + subjects);
		return subjects;
	}

	/**
	 * Inicializa el modulo, recorre los slots con tarjeta y finaliza el modulo si lo ha
	 * inicializado esta llamada. Si ya estaba inicializado (por ejemplo por un proveedor SunPKCS11
	 * activo en este proceso) no se finaliza, para no invalidar las sesiones de ese proveedor.
	 */
	private static List<String> leerCertificadosDriver(final String driver) throws PKCS11JNAException {
		LOGGER.trace("Leyendo certificados con JNA del driver " + driver);
		final NativeLibrary libreria = NativeLibrary.getInstance(driver);
		final List<String> subjects = new ArrayList<>();

		final long rvInit = llamar(libreria, "C_Initialize", (Pointer) null);
		if (rvInit != CKR_OK && rvInit != CKR_CRYPTOKI_ALREADY_INITIALIZED) {
			throw new PKCS11JNAException("C_Initialize", rvInit);
		}
		try {
			for (final NativeLong slot : obtenerSlots(libreria)) {
				try {
					subjects.addAll(leerCertificadosSlot(libreria, slot));
				} catch (final PKCS11JNAException | CertificateException e) {
					LOGGER.trace("Error leyendo el slot " + slot + " del driver " + driver, e);
				}
			}
		} finally {
			if (rvInit == CKR_OK) {
				final long rvFin = llamar(libreria, "C_Finalize", (Pointer) null);
				LOGGER.trace("C_Finalize " + driver + ": 0x" + Long.toHexString(rvFin));
			}
		}
		return subjects;
	}

	/**
	 * C_GetSlotList(CK_TRUE, ...) en dos pasos: primero el numero de slots con tarjeta y despues
	 * sus identificadores.
	 */
	private static List<NativeLong> obtenerSlots(final NativeLibrary libreria) throws PKCS11JNAException {
		final NativeLongByReference numero = new NativeLongByReference(new NativeLong(0));
		comprobar("C_GetSlotList", llamar(libreria, "C_GetSlotList", CK_TRUE, null, numero));
		final List<NativeLong> slots = new ArrayList<>();
		final int total = numero.getValue().intValue();
		if (total == 0) {
			return slots;
		}
		final Memory lista = new Memory((long) total * NativeLong.SIZE);
		comprobar("C_GetSlotList", llamar(libreria, "C_GetSlotList", CK_TRUE, lista, numero));
		for (int i = 0; i < numero.getValue().intValue(); i++) {
			slots.add(lista.getNativeLong((long) i * NativeLong.SIZE));
		}
		LOGGER.trace("Slots con tarjeta: " + slots);
		return slots;
	}

	/**
	 * Abre una sesion de solo lectura en el slot, busca los objetos de clase CKO_CERTIFICATE y
	 * convierte el CKA_VALUE de cada uno en su nombre visual.
	 */
	private static List<String> leerCertificadosSlot(final NativeLibrary libreria, final NativeLong slot)
			throws PKCS11JNAException, CertificateException {
		final List<String> subjects = new ArrayList<>();
		final NativeLongByReference sesionRef = new NativeLongByReference();
		comprobar("C_OpenSession", llamar(libreria, "C_OpenSession", slot, new NativeLong(CKF_SERIAL_SESSION),
				null, null, sesionRef));
		final NativeLong sesion = sesionRef.getValue();
		try {
			final List<NativeLong> objetos = buscarCertificados(libreria, sesion);
			final CertificateFactory factoria = CertificateFactory.getInstance("X.509");
			for (final NativeLong objeto : objetos) {
				final byte[] der = leerValor(libreria, sesion, objeto);
				final X509Certificate x509 = (X509Certificate) factoria
						.generateCertificate(new ByteArrayInputStream(der));
				final String nombre = CertificateUtils.getNombreVisual(x509);
				LOGGER.trace("Certificado en slot " + slot + ": " + nombre);
				subjects.add(nombre);
			}
		} finally {
			llamar(libreria, "C_CloseSession", sesion);
		}
		return subjects;
	}

	/**
	 * C_FindObjectsInit con la plantilla CKA_CLASS = CKO_CERTIFICATE, C_FindObjects hasta que no
	 * devuelve mas objetos y C_FindObjectsFinal.
	 */
	private static List<NativeLong> buscarCertificados(final NativeLibrary libreria, final NativeLong sesion)
			throws PKCS11JNAException {
		final Memory clase = new Memory(NativeLong.SIZE);
		clase.setNativeLong(0, new NativeLong(CKO_CERTIFICATE));
		final CK_ATTRIBUTE plantilla = new CK_ATTRIBUTE();
		plantilla.type = new NativeLong(CKA_CLASS);
		plantilla.pValue = clase;
		plantilla.ulValueLen = new NativeLong(NativeLong.SIZE);

		comprobar("C_FindObjectsInit", llamar(libreria, "C_FindObjectsInit", sesion, plantilla, new NativeLong(1)));
		final List<NativeLong> objetos = new ArrayList<>();
		try {
			final Memory bloque = new Memory((long) MAX_OBJETOS * NativeLong.SIZE);
			final NativeLongByReference encontrados = new NativeLongByReference();
			while (true) {
				comprobar("C_FindObjects", llamar(libreria, "C_FindObjects", sesion, bloque,
						new NativeLong(MAX_OBJETOS), encontrados));
				final int n = encontrados.getValue().intValue();
				if (n == 0) {
					break;
				}
				for (int i = 0; i < n; i++) {
					objetos.add(bloque.getNativeLong((long) i * NativeLong.SIZE));
				}
			}
		} finally {
			llamar(libreria, "C_FindObjectsFinal", sesion);
		}
		LOGGER.trace("Objetos certificado encontrados: " + objetos.size());
		return objetos;
	}

	/**
	 * C_GetAttributeValue(CKA_VALUE) en dos llamadas: la primera, con pValue nulo, devuelve el
	 * tamano; la segunda copia el valor en un bloque de ese tamano.
	 */
	private static byte[] leerValor(final NativeLibrary libreria, final NativeLong sesion, final NativeLong objeto)
			throws PKCS11JNAException {
		final CK_ATTRIBUTE atributo = new CK_ATTRIBUTE();
		atributo.type = new NativeLong(CKA_VALUE);
		atributo.pValue = null;
		atributo.ulValueLen = new NativeLong(0);
		comprobar("C_GetAttributeValue", llamar(libreria, "C_GetAttributeValue", sesion, objeto, atributo,
				new NativeLong(1)));

		final int longitud = atributo.ulValueLen.intValue();
		if (longitud <= 0) {
			throw new PKCS11JNAException("C_GetAttributeValue (longitud " + longitud + ")", 0L);
		}
		final Memory valor = new Memory(longitud);
		atributo.pValue = valor;
		comprobar("C_GetAttributeValue", llamar(libreria, "C_GetAttributeValue", sesion, objeto, atributo,
				new NativeLong(1)));
		return valor.getByteArray(0, atributo.ulValueLen.intValue());
	}

	/**
	 * Llama a la funcion C_ indicada y devuelve su CK_RV. Las estructuras que se pasan se escriben
	 * antes de la llamada y se leen despues automaticamente.
	 */
	private static long llamar(final NativeLibrary libreria, final String funcion, final Object... argumentos) {
		final Function f = libreria.getFunction(funcion);
		final NativeLong rv = (NativeLong) f.invoke(NativeLong.class, argumentos);
		return rv.longValue();
	}

	private static void comprobar(final String funcion, final long rv) throws PKCS11JNAException {
		if (rv != CKR_OK) {
			throw new PKCS11JNAException(funcion, rv);
		}
	}

	/**
	 * Error devuelto por una funcion PKCS#11 (CK_RV distinto de CKR_OK).
	 */
	private static class PKCS11JNAException extends Exception {
		private static final long serialVersionUID = 1L;

		PKCS11JNAException(final String funcion, final long rv) {
			super(funcion + " ha devuelto 0x" + Long.toHexString(rv));
		}
	}
}
