/*
 * Tells the user that a newer version can be downloaded. The flow goes on once the window is closed.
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

public class UpdateableStarter extends Application {

	private static final Logger LOGGER = LogManager.getLogger(UpdateableStarter.class);

	@Override
	public void start(Stage stage) throws Exception {
		LOGGER.trace("Mostrando aviso de version actualizable...");
		Parent root = FXMLLoader.load(UpdateableStarter.class.getResource(Constantes.VIEW_UPDATEABLE),
				MessagesUtils.getInstance().getResourceBundle());
		stage.setScene(new Scene(root));
		stage.showAndWait();
	}
}
