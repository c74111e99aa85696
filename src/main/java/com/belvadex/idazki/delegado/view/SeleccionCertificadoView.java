/*
 * Lets the user choose the signing certificate from CertificadoViewModel's list, with the first
 * one preselected. Accepting (or double-clicking an entry) leaves the choice in IdazkiDelegadoData
 * and closes the window; the detail button shows the selected certificate in a modal window. The
 * cancel button, Escape or closing the window report a user cancellation and end the process
 * through the cancelled window.
 */
package com.belvadex.idazki.delegado.view;

import com.belvadex.idazki.delegado.IdazkiDelegadoData;
import com.belvadex.idazki.delegado.model.Certificado;
import com.belvadex.idazki.delegado.utils.Constantes;
import com.belvadex.idazki.delegado.utils.LogUtils;
import com.belvadex.idazki.delegado.utils.MessagesUtils;
import com.belvadex.idazki.delegado.utils.StageUtils;
import com.belvadex.idazki.delegado.viewmodel.CertificadoViewModel;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FXMLLoader makes an instance of this controller for each load of its view and calls initialize
 * once the annotated controls are injected; apart from those controls the class keeps no state of
 * its own.
 */
public class SeleccionCertificadoView {

    private static final Logger LOGGER = LogManager.getLogger(SeleccionCertificadoView.class);

    @FXML
    private VBox root;
    @FXML
    private ListView<Certificado> listaCertificados;
    @FXML
    private Button botonAceptar;
    @FXML
    private Button botonCancelar;
    @FXML
    private Button botonDetalle;

    /**
     * initialize
     */
    @FXML
    void initialize() {
        // The list view gets the view model's own list, not a copy, so it shows what the loading
        // step put there and follows any later change to it.
        listaCertificados.setItems(CertificadoViewModel.getInstance().getCertificadoObservableList());
        // On an empty list selectFirst selects nothing, so the selected item stays null and the
        // two bindings below keep accept and detail disabled, leaving only cancel usable.
        listaCertificados.getSelectionModel().selectFirst();

        // Nothing to accept or show while no certificate is selected.
        botonAceptar.disableProperty().bind(listaCertificados.getSelectionModel().selectedItemProperty().isNull());
        // Both disable properties are bound, so calling setDisable on these buttons elsewhere
        // would throw; the condition has to change here instead.
        botonDetalle.disableProperty().bind(listaCertificados.getSelectionModel().selectedItemProperty().isNull());

        botonAceptar.setOnAction((ActionEvent e) -> botonAceptarClick());
        botonCancelar.setOnAction((ActionEvent e) -> botonCancelarClick());
        botonDetalle.setOnAction((ActionEvent e) -> botonDetalleClick());
        // A primary-button double-click takes the same path as the accept button; the null check
        // does the job of the disabled button, which a mouse handler on the list does not go
        // through.
        listaCertificados.setOnMouseClicked((MouseEvent e) -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2
                    && listaCertificados.getSelectionModel().getSelectedItem() != null) {
                botonAceptarClick();
            }
        });

        // Closing the window counts as cancelling.
        Platform.runLater(() -> listaCertificados.requestFocus());
        new StageUtils().cancelarAlCerrar(root);
    }

    /**
     * botonAceptarClick
     */
    private void botonAceptarClick() {
        // Never null here: the accept button is disabled without a selection and the double-click
        // handler checks for one.
        Certificado certificado = listaCertificados.getSelectionModel().getSelectedItem();
        LOGGER.trace("Certificado seleccionado: " + certificado);
        // The choice stays in the shared data for the steps after this window; the Windows token
        // PIN dialog, for one, reads it to name the certificate in its prompt.
        IdazkiDelegadoData.getInstance().setCertificado(certificado);
        // Closing through cerrarStage rather than cancelarTransaccion is what tells an accepted
        // choice apart from a cancellation.
        new StageUtils().cerrarStage(root.getScene().getWindow());
    }

    /**
     * botonCancelarClick
     */
    private void botonCancelarClick() {
        new StageUtils().cancelarTransaccion(root.getScene().getWindow());
    }

    /**
     * botonDetalleClick
     */
    private void botonDetalleClick() {
        // The detail button is disabled without a selection, so the certificate read here is not
        // null.
        Certificado certificado = listaCertificados.getSelectionModel().getSelectedItem();
        try {
            // The resource bundle is passed so that %key texts in the detail FXML resolve in the
            // current language.
            FXMLLoader loader = new FXMLLoader(SeleccionCertificadoView.class.getResource(Constantes.VIEW_DETALLE_CERTIFICADO),
                    MessagesUtils.getInstance().getResourceBundle());
            Parent detalle = loader.load();
            // getController returns the controller only after load() has run, so these two lines
            // must stay after it.
            DetalleCertificadoView detalleCertificadoView = loader.getController();
            detalleCertificadoView.setCertificado(certificado);

            Stage stage = new StageUtils().createStage();
            stage.initOwner(root.getScene().getWindow());
            // Window-modal with this window as owner blocks input to the selection window only,
            // and showAndWait returns once the detail window is closed.
            stage.initModality(Modality.WINDOW_MODAL);
            stage.setScene(new Scene(detalle));
            stage.showAndWait();
        } catch (Exception e) {
            // A failure to load or show the detail is only logged; the selection window stays open
            // and usable.
            LOGGER.error(LogUtils.printStackTrace(e));
        }
    }

}
