/*
 * Tells the user that the signing was cancelled. The accept button closes the window; the code
 * that showed it then ends the process.
 */
package com.belvadex.idazki.delegado.view;

import com.belvadex.idazki.delegado.utils.StageUtils;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

public class CanceladoView {

    @FXML
    private VBox root;
    @FXML
    private Button botonAceptar;

    /**
     * initialize
     */
    @FXML
    void initialize() {
        botonAceptar.setOnAction((ActionEvent e) -> new StageUtils().cerrarStage(root.getScene().getWindow()));
    }

}
