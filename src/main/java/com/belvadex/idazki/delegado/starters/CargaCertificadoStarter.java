/*
 * Shows the loading window while the selected key stores are loaded. The window closes itself when the
 * certificate list is ready, or leaves the failure in IdazkiDelegadoData.
 * Blocks until the window is closed.
 */
package com.belvadex.idazki.delegado.starters;

import com.belvadex.idazki.delegado.utils.Constantes;
import com.belvadex.idazki.delegado.utils.MessagesUtils;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CargaCertificadoStarter extends Application {

	private static final Logger LOGGER = LogManager.getLogger(CargaCertificadoStarter.class);

	@Override
	public void start(Stage stage) throws Exception {
		LOGGER.trace("Cargando certificados...");
		Parent root = FXMLLoader.load(CargaCertificadoStarter.class.getResource(Constantes.VIEW_CARGA_CERTIFICADO),
				MessagesUtils.getInstance().getResourceBundle());
		stage.setScene(new Scene(root));
		stage.showAndWait();
	}
}
