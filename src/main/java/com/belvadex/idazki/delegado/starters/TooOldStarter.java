/*
 * Tells the user that the installed version is older than the service accepts. The flow goes on once the
 * window is closed.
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

public class TooOldStarter extends Application {

	private static final Logger LOGGER = LogManager.getLogger(TooOldStarter.class);

	@Override
	public void start(Stage stage) throws Exception {
		LOGGER.trace("Mostrando aviso de version demasiado antigua...");
		Parent root = FXMLLoader.load(TooOldStarter.class.getResource(Constantes.VIEW_TOO_OLD),
				MessagesUtils.getInstance().getResourceBundle());
		stage.setScene(new Scene(root));
		stage.showAndWait();
	}
}
