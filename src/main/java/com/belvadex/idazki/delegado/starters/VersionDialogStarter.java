/*
 * Shows the version dialog of a run without a transaction. Its accept button ends the program.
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

public class VersionDialogStarter extends Application {

	private static final Logger LOGGER = LogManager.getLogger(VersionDialogStarter.class);

	@Override
	public void start(Stage stage) throws Exception {
		LOGGER.trace("Mostrando dialogo de version...");
		Parent root = FXMLLoader.load(VersionDialogStarter.class.getResource(Constantes.VIEW_VERSION_DIALOG),
				MessagesUtils.getInstance().getResourceBundle());
		stage.setScene(new Scene(root));
		stage.showAndWait();
	}
}
