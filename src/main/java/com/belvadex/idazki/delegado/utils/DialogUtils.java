/*
 * Shows the program's message dialogs, with texts from the bundles under
 * "dialogMessage.<NAME>.header" and "dialogMessage.<NAME>.content". The two PKCS#12 questions
 * answer Yes or No through IdazkiDelegadoData's cancel flag; every other message reports an
 * error that ends the process once the user closes it.
 */
package com.belvadex.idazki.delegado.utils;

import com.belvadex.idazki.delegado.IdazkiDelegadoData;
import com.belvadex.idazki.delegado.enumeration.DialogMessage;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DialogUtils {

	private static final Logger LOGGER = LogManager.getLogger(DialogUtils.class);

	private DialogUtils() {
	}

	/**
	 * Shows the message and blocks until the user answers it.
	 *
	 * @param message   the message to show
	 * @param alertType the kind of dialog
	 * @param stage     the owner window, or null for none
	 */
	public static void showCustomDialog(DialogMessage message, Alert.AlertType alertType, Stage stage) {
		LOGGER.trace("Mostrando dialogo " + message.name());

		Alert alert = new Alert(alertType);
		// JavaFX cannot own a dialog by a stage that has no scene yet (a route's stage before its
		// first window); such a dialog is shown without owner.
		if (stage != null && stage.getScene() != null) {
			alert.initOwner(stage);
		}
		alert.setTitle(Constantes.IDAZKI_TITLE);
		alert.setHeaderText(MessagesUtils.getInstance().getString("dialogMessage." + message.name() + ".header"));
		alert.setContentText(MessagesUtils.getInstance().getString("dialogMessage." + message.name() + ".content"));
		// Like the program's own windows, the dialog stays in front of the browser that launched it.
		Stage dialogStage = (Stage) alert.getDialogPane().getScene().getWindow();
		dialogStage.getIcons().add(new Image(Constantes.IMG_ICON));
		dialogStage.setAlwaysOnTop(true);

		if (DialogMessage.PKCS12_QUESTION.equals(message) || DialogMessage.PKCS12_QUESTION_EXPIRED.equals(message)) {
			ButtonType si = new ButtonType(MessagesUtils.getInstance().getString("boton.si"), ButtonData.YES);
			alert.getButtonTypes().setAll(si, new ButtonType(MessagesUtils.getInstance().getString("boton.no"), ButtonData.NO));
			Optional<ButtonType> result = alert.showAndWait();
			// Closing the dialog without answering counts as No.
			boolean cancelado = !(result.isPresent() && si.equals(result.get()));
			LOGGER.trace("Respuesta a " + message.name() + ": " + (cancelado ? "NO" : "SI"));
			IdazkiDelegadoData.getInstance().setBotonCancelarClicked(cancelado);
			return;
		}

		alert.getButtonTypes().setAll(new ButtonType(MessagesUtils.getInstance().getString("boton.aceptar"), ButtonData.OK_DONE));
		alert.showAndWait();

		LOGGER.trace("Saliendo...");
		Platform.exit();
		System.exit(0);
	}
}
