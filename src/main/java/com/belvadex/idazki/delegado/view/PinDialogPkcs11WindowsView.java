/*
 * The PIN dialog of the Windows token route. It behaves as PinDialogView but its prompt names the
 * certificate the user has already chosen.
 */
package com.belvadex.idazki.delegado.view;

import com.belvadex.idazki.delegado.IdazkiDelegadoData;
import com.belvadex.idazki.delegado.model.Certificado;
import com.belvadex.idazki.delegado.utils.MessagesUtils;

import java.text.MessageFormat;

public class PinDialogPkcs11WindowsView extends PinDialogView {

    @Override
    protected String getTextoPeticion() {
        Certificado certificado = IdazkiDelegadoData.getInstance().getCertificado();
        String nombre = certificado != null ? certificado.getNombreVisual() : "";
        return MessageFormat.format(MessagesUtils.getInstance().getString("pinDialogPkcs11WindowsView.label"), nombre);
    }

}
