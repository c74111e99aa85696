/*
 * HASH's three forms (bytes, stream, file) give the digest of the same data.
 */
package com.belvadex.core.lib.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HASHTest {

	@Test
	void lasTresFormasDanElResumenDeLosDatos(@TempDir final Path carpeta) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		// Mas largo que el bufer de lectura (16 resumenes), para que se lea en varios trozos
		byte[] datos = new byte[1000];
		for (int i = 0; i < datos.length; i++) {
			datos[i] = (byte) i;
		}
		byte[] esperado = MessageDigest.getInstance("SHA-1").digest(datos);
		assertArrayEquals(esperado, HASH.hash(datos, HASH.SHA1));

		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		HASH.hash(new ByteArrayInputStream(datos), salida, HASH.SHA1);
		assertArrayEquals(esperado, salida.toByteArray());

		Path fichero = Files.write(carpeta.resolve("datos.bin"), datos);
		assertArrayEquals(esperado, HASH.hash(fichero.toString(), HASH.SHA1));
	}
}
