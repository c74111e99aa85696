/*
 * Shows the loading window while the certificate list of the Windows token route is built. The window
 * closes itself when the list is ready.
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

public class CargaCertificadoPkcs11WindowsStarter extends Application {

	private static final Logger LOGGER = LogManager.getLogger(CargaCertificadoPkcs11WindowsStarter.class);

	@Override
	public void start(Stage stage) throws Exception {
		LOGGER.trace("Cargando certificados (PKCS11 Windows)...");
		Parent root = FXMLLoader.load(CargaCertificadoPkcs11WindowsStarter.class.getResource(Constantes.VIEW_CARGA_CERTIFICADO_PKCS11_WINDOWS),
				MessagesUtils.getInstance().getResourceBundle());
		stage.setScene(new Scene(root));
		stage.showAndWait();
	}
}
