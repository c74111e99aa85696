/*
 * Shows the subject, issuer, serial number (hexadecimal) and validity period of one certificate.
 * The selection window passes the certificate after loading; the accept button closes the window.
 */
package com.belvadex.idazki.delegado.view;

import com.belvadex.idazki.delegado.model.Certificado;
import com.belvadex.idazki.delegado.utils.Constantes;
import com.belvadex.idazki.delegado.utils.MessagesUtils;
import com.belvadex.idazki.delegado.utils.StageUtils;

import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class DetalleCertificadoView {

    @FXML
    private VBox root;
    @FXML
    private Label labelNombre;
    @FXML
    private Label labelTitular;
    @FXML
    private Label labelEmisor;
    @FXML
    private Label labelNumeroSerie;
    @FXML
    private Label labelValidez;
    @FXML
    private Button botonAceptar;

    /**
     * initialize
     */
    @FXML
    void initialize() {
        botonAceptar.setOnAction((ActionEvent e) -> new StageUtils().cerrarStage(root.getScene().getWindow()));
    }

    /**
     * Fills the labels from the certificate.
     *
     * @param certificado the certificate to show
     */
    public void setCertificado(Certificado certificado) {
        X509Certificate x509 = certificado.getX509Certificate();
        SimpleDateFormat formato = new SimpleDateFormat(Constantes.FORMAT_DATE);

        labelNombre.setText(certificado.getNombreVisual());
        labelTitular.setText(x509.getSubjectX500Principal().getName(Constantes.FORMAT_CERT));
        labelEmisor.setText(x509.getIssuerX500Principal().getName(Constantes.FORMAT_CERT));
        labelNumeroSerie.setText(x509.getSerialNumber().toString(16).toUpperCase());
        labelValidez.setText(MessageFormat.format(MessagesUtils.getInstance().getString("detalleCertificadoView.validez"),
                formato.format(x509.getNotBefore()), formato.format(x509.getNotAfter())));
    }

}
