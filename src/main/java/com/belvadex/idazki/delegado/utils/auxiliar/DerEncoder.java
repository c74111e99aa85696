package com.belvadex.idazki.delegado.utils.auxiliar;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Objetos que se pueden codificar en DER.
 */
public interface DerEncoder {
    /**
     * Permite DER codificar el objeto descrito
     *
     * @param out       la salida en la que escribir
     * @throws IOException en caso de fallo
     */
    void derEncode(OutputStream out) throws IOException;
}
