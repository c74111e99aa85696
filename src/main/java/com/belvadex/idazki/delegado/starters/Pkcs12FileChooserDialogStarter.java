/*
 * Lets the user pick the PKCS#12 file (.p12 or .pfx) to sign with. A chosen file is left in
 * IdazkiDelegadoData; closing the chooser without a file sets the cancel flag instead. Blocks
 * until the chooser is closed.
 */
package com.belvadex.idazki.delegado.starters;

import com.belvadex.idazki.delegado.IdazkiDelegadoData;
import com.belvadex.idazki.delegado.utils.MessagesUtils;

import java.io.File;

import javafx.application.Application;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Pkcs12FileChooserDialogStarter extends Application {

	private static final Logger LOGGER = LogManager.getLogger(Pkcs12FileChooserDialogStarter.class);

	@Override
	public void start(Stage stage) throws Exception {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(MessagesUtils.getInstance().getString("pkcs12FileChooser.title"));
		// Upper-case patterns too, since some platforms match the extension case-sensitively.
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
				MessagesUtils.getInstance().getString("pkcs12FileChooser.filtro"), "*.p12", "*.pfx", "*.P12", "*.PFX"));
		File home = new File(System.getProperty("user.home"));
		if (home.isDirectory()) {
			fileChooser.setInitialDirectory(home);
		}

		File file = fileChooser.showOpenDialog(stage);

		if (file != null) {
			LOGGER.trace("Fichero PKCS12 seleccionado: " + file.getAbsolutePath());
			IdazkiDelegadoData.getInstance().setFile(file);
			IdazkiDelegadoData.getInstance().setBotonCancelarClicked(false);
		} else {
			LOGGER.trace("No se ha seleccionado fichero PKCS12");
			IdazkiDelegadoData.getInstance().setBotonCancelarClicked(true);
		}
	}
}
