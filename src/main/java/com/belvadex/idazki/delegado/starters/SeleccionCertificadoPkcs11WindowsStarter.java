/*
 * Lets the user choose the signing certificate on the Windows token route. The choice is left in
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

public class SeleccionCertificadoPkcs11WindowsStarter extends Application {

	private static final Logger LOGGER = LogManager.getLogger(SeleccionCertificadoPkcs11WindowsStarter.class);

	@Override
	public void start(Stage stage) throws Exception {
		LOGGER.trace("Mostrando seleccion de certificado (PKCS11 Windows)...");
		Parent root = FXMLLoader.load(SeleccionCertificadoPkcs11WindowsStarter.class.getResource(Constantes.VIEW_SELECCION_CERTIFICADO_PKCS11_WINDOWS),
				MessagesUtils.getInstance().getResourceBundle());
		stage.setScene(new Scene(root));
		stage.showAndWait();
	}
}
