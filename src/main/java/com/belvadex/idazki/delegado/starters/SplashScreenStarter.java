/*
 * The JavaFX application that Main launches. It shows the undecorated splash screen without
 * waiting; the splash view prepares the run and opens the next window itself.
 */
package com.belvadex.idazki.delegado.starters;

import com.belvadex.idazki.delegado.utils.Constantes;
import com.belvadex.idazki.delegado.utils.MessagesUtils;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SplashScreenStarter extends Application {

	private static final Logger LOGGER = LogManager.getLogger(SplashScreenStarter.class);

	@Override
	public void start(Stage stage) throws Exception {
		LOGGER.trace("Mostrando splash screen...");
		Parent root = FXMLLoader.load(SplashScreenStarter.class.getResource(Constantes.VIEW_SPLASH_SCREEN),
				MessagesUtils.getInstance().getResourceBundle());
		stage.initStyle(StageStyle.UNDECORATED);
		stage.setTitle(Constantes.IDAZKI_TITLE);
		stage.getIcons().add(new Image(Constantes.IMG_ICON));
		stage.setScene(new Scene(root));
		stage.show();
	}
}
