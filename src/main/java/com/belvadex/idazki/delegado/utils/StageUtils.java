/*
 * Builds and closes the program's windows. Every window gets the program title and icon and
 * starts always on top, so it is not lost behind the browser that launched the program. The
 * cancelled window is the last one of a transaction: once the user closes it the process ends.
 */
package com.belvadex.idazki.delegado.utils;

import com.belvadex.idazki.delegado.IdazkiDelegadoData;
import com.belvadex.idazki.delegado.rest.client.TransactionManager;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StageUtils {

	private static final Logger LOGGER = LogManager.getLogger(StageUtils.class);

	/**
	 * A new, not yet shown, Stage with the program title and icon, always on top.
	 */
	public Stage createStage() {
		Stage stage = new Stage();
		stage.setTitle(Constantes.IDAZKI_TITLE);
		stage.getIcons().add(new Image(Constantes.IMG_ICON));
		stage.setAlwaysOnTop(true);
		return stage;
	}

	/**
	 * Closes the window when it is a Stage, or hides it otherwise.
	 */
	public void cerrarStage(Window window) {
		if (window instanceof Stage) {
			((Stage) window).close();
		} else if (window != null) {
			window.hide();
		}
	}

	/**
	 * Replaces the window with the cancelled window; the process ends when the user closes it.
	 * The stage showing it is recorded in IdazkiDelegadoData, so the service reads the route as
	 * finished.
	 *
	 * A showing Stage (the dialog whose cancel button was pressed, still inside its starter's
	 * showAndWait) is reused: the cancelled view takes its place and the starter's own wait keeps
	 * the service blocked until the window is closed, which ends the process. Closing that window
	 * and blocking on a new one from within its handler leaves the new window unpainted (seen with
	 * GTK), because the closed window's wait is already being left. Any other window is closed and
	 * the cancelled view gets a new stage of its own. If the view cannot be built, the process ends
	 * at once.
	 */
	public void mostrarCanceladoStage(Window window) {
		try {
			Parent root = FXMLLoader.load(StageUtils.class.getResource(Constantes.VIEW_CANCELADO),
					MessagesUtils.getInstance().getResourceBundle());
			LOGGER.trace("Operacion cancelada por el usuario");

			if (window instanceof Stage && window.isShowing()) {
				Stage stage = (Stage) window;
				stage.setOnHidden(e -> salir());
				stage.setScene(new Scene(root));
				stage.sizeToScene();
				IdazkiDelegadoData.getInstance().setStage(stage);
				return;
			}

			cerrarStage(window);
			Stage stage = createStage();
			stage.setScene(new Scene(root));
			IdazkiDelegadoData.getInstance().setStage(stage);
			stage.showAndWait();
		} catch (Exception e) {
			LOGGER.error(LogUtils.printStackTrace(e));
		}
		salir();
	}

	/**
	 * Cancels the transaction from a dialog of a route, as ProcesoFirmaView's cancel does: the
	 * server gets ERR_CANCELEDBYUSER (a failure is only logged) and the cancelled window replaces
	 * the dialog.
	 */
	public void cancelarTransaccion(Window window) {
		try {
			TransactionManager.getInstance().sendError("ERR_CANCELEDBYUSER");
		} catch (Exception e) {
			LOGGER.error(LogUtils.printStackTrace(e));
		}
		mostrarCanceladoStage(window);
	}

	/**
	 * Makes closing the window of the view whose root is given cancel the transaction. It runs
	 * once the starter has set the scene; the stage is shared with the next steps of the route,
	 * hence the check that this view is still the one on it.
	 */
	public void cancelarAlCerrar(Parent root) {
		Platform.runLater(() -> {
			Window window = root.getScene() != null ? root.getScene().getWindow() : null;
			if (window != null) {
				window.addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, (WindowEvent e) -> {
					if (window.getScene() == root.getScene()) {
						e.consume();
						cancelarTransaccion(window);
					}
				});
			}
		});
	}

	/**
	 * Ends the process: the transaction was cancelled.
	 */
	private void salir() {
		LOGGER.trace("Saliendo...");
		Platform.exit();
		System.exit(0);
	}
}
