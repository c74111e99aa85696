/*
 * Asks for the card PIN, or for the file password when the PKCS#12 route is the one in use. The
 * accept button leaves the entered text in IdazkiDelegadoData as the password, keeps it in the PIN
 * cache when the cache is enabled (never for a PKCS#12 password) and closes the window. The
 * cancel button, Escape or closing the window report a user cancellation and end the process
 * through the cancelled window.
 */
package com.belvadex.idazki.delegado.view;

import com.belvadex.idazki.delegado.IdazkiDelegadoData;
import com.belvadex.idazki.delegado.utils.ConfigurationUtils;
import com.belvadex.idazki.delegado.utils.LogUtils;
import com.belvadex.idazki.delegado.utils.MessagesUtils;
import com.belvadex.idazki.delegado.utils.StageUtils;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PinDialogView {

    private static final Logger LOGGER = LogManager.getLogger(PinDialogView.class);

    @FXML
    private VBox root;
    @FXML
    private Label labelPin;
    @FXML
    private PasswordField passwordField;
    @FXML
    private Button botonAceptar;
    @FXML
    private Button botonCancelar;

    /**
     * initialize
     */
    @FXML
    void initialize() {
        labelPin.setText(getTextoPeticion());
        botonAceptar.setOnAction((ActionEvent e) -> botonAceptarClick());
        botonCancelar.setOnAction((ActionEvent e) -> botonCancelarClick());
        // Closing the window counts as cancelling.
        Platform.runLater(() -> passwordField.requestFocus());
        new StageUtils().cancelarAlCerrar(root);
    }

    /**
     * The prompt above the field: the file password on the PKCS#12 route, the card PIN otherwise.
     */
    protected String getTextoPeticion() {
        if (IdazkiDelegadoData.getInstance().getPkcs12Inicializado()) {
            return MessagesUtils.getInstance().getString("pinDialogView.label.pkcs12");
        }
        return MessagesUtils.getInstance().getString("pinDialogView.label");
    }

    /**
     * botonAceptarClick
     */
    private void botonAceptarClick() {
        String pin = passwordField.getText();
        IdazkiDelegadoData.getInstance().setPassword(pin);

        try {
            // The cache only holds card PINs, never the password of a PKCS#12 file.
            if (ConfigurationUtils.isPinCacheEnabled() && !IdazkiDelegadoData.getInstance().getPkcs12Inicializado()) {
                LOGGER.trace("Guardando PIN en cache...");
                ConfigurationUtils.guardarPinCacheado(pin);
            }
        } catch (Exception e) {
            LOGGER.error(LogUtils.printStackTrace(e));
        }

        new StageUtils().cerrarStage(root.getScene().getWindow());
    }

    /**
     * botonCancelarClick
     */
    private void botonCancelarClick() {
        new StageUtils().cancelarTransaccion(root.getScene().getWindow());
    }

}
