/*
 * Serves the three version notices (updateable, too new, too old): each FXML carries its own
 * message, and this adds the download address for the running system. The accept button closes
 * the window and the signing flow goes on.
 */
package com.belvadex.idazki.delegado.view;

import com.belvadex.idazki.delegado.utils.Constantes;
import com.belvadex.idazki.delegado.utils.StageUtils;
import com.belvadex.idazki.delegado.utils.SystemUtils;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class AvisoVersionView {

    @FXML
    private VBox root;
    @FXML
    private TextField textoUrl;
    @FXML
    private Button botonAceptar;

    /**
     * initialize
     */
    @FXML
    void initialize() {
        if (SystemUtils.getInstance().isWindows()) {
            textoUrl.setText(Constantes.URL_WINDOWS);
        } else if (SystemUtils.getInstance().isMac()) {
            textoUrl.setText(Constantes.URL_MAC);
        } else {
            textoUrl.setText(Constantes.URL_LINUX);
        }
        botonAceptar.setOnAction((ActionEvent e) -> new StageUtils().cerrarStage(root.getScene().getWindow()));
    }

}
