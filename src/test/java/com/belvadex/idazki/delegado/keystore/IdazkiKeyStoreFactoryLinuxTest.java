/*
 * On Linux the Windows store (MSCAPI) and the macOS keychain (LLAVERO) do not exist: selecting them
 * must fail cleanly, leaving the flag false and the store list as it was.
 */
package com.belvadex.idazki.delegado.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.belvadex.idazki.delegado.IdazkiDelegadoData;
import com.belvadex.idazki.delegado.enumeration.KeyStoreType;
import com.belvadex.idazki.delegado.firefox.constants.OS;
import com.belvadex.idazki.delegado.firefox.util.OsUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IdazkiKeyStoreFactoryLinuxTest {

	@BeforeEach
	void soloLinux() {
		assumeTrue(OsUtils.getInstance().getOS() == OS.LINUX);
	}

	@Test
	void mscapiNoSeCargaEnLinux() throws Exception {
		int almacenes = IdazkiKeyStoreFactory.getInstance().getIdazkiKeyStoreList().size();

		IdazkiKeyStoreFactory.getInstance().selectKeyStore(KeyStoreType.MSCAPI);

		assertEquals(Boolean.FALSE, IdazkiDelegadoData.getInstance().getMscapiInicializado());
		assertEquals(almacenes, IdazkiKeyStoreFactory.getInstance().getIdazkiKeyStoreList().size());
	}

	@Test
	void llaveroNoSeCargaEnLinux() throws Exception {
		int almacenes = IdazkiKeyStoreFactory.getInstance().getIdazkiKeyStoreList().size();

		IdazkiKeyStoreFactory.getInstance().selectKeyStore(KeyStoreType.LLAVERO);

		assertEquals(Boolean.FALSE, IdazkiDelegadoData.getInstance().getLlaveroInicializado());
		assertEquals(almacenes, IdazkiKeyStoreFactory.getInstance().getIdazkiKeyStoreList().size());
	}
}
