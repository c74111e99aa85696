/*
 * Shows the signing progress window. The window signs and closes itself, or leaves the failure in
 * IdazkiDelegadoData.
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

public class ProcesoFirmaStarter extends Application {

	private static final Logger LOGGER = LogManager.getLogger(ProcesoFirmaStarter.class);

	@Override
	public void start(Stage stage) throws Exception {
		LOGGER.trace("Iniciando proceso de firma...");
		Parent root = FXMLLoader.load(ProcesoFirmaStarter.class.getResource(Constantes.VIEW_PROCESO_FIRMA),
				MessagesUtils.getInstance().getResourceBundle());
		stage.setScene(new Scene(root));
		stage.showAndWait();
	}
}
