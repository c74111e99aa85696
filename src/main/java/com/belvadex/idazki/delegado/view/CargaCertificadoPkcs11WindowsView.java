/*
 * The loading window of the Windows token route. The service has already loaded the MSCAPI store,
 * so this only builds the certificate list and keeps the certificates whose display name is among
 * the token's subjects in IdazkiDelegadoData.getAliasCertificados().
 */
package com.belvadex.idazki.delegado.view;

import com.belvadex.idazki.delegado.IdazkiDelegadoData;
import com.belvadex.idazki.delegado.utils.CertificateUtils;
import com.belvadex.idazki.delegado.viewmodel.CertificadoViewModel;

import java.util.List;

public class CargaCertificadoPkcs11WindowsView extends CargaCertificadoView {

    @Override
    protected void cargarCertificados() throws Exception {
        CertificateUtils.extraerListaCertificados(true);
        List<String> aliasCertificados = IdazkiDelegadoData.getInstance().getAliasCertificados();
        CertificadoViewModel.getInstance().getCertificadoObservableList()
                .removeIf(certificado -> aliasCertificados == null || !aliasCertificados.contains(certificado.getNombreVisual()));
    }

}
