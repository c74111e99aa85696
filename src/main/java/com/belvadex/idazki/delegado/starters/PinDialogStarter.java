/*
 * Asks for the card PIN, or for the file password on the PKCS#12 route. The entered value is left in
 * IdazkiDelegadoData when the window closes.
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

public class PinDialogStarter extends Application {

	private static final Logger LOGGER = LogManager.getLogger(PinDialogStarter.class);

	@Override
	public void start(Stage stage) throws Exception {
		LOGGER.trace("Mostrando dialogo de PIN...");
		Parent root = FXMLLoader.load(PinDialogStarter.class.getResource(Constantes.VIEW_PIN_DIALOG),
				MessagesUtils.getInstance().getResourceBundle());
		stage.setScene(new Scene(root));
		stage.showAndWait();
	}
}
