/*
 * Test agent (-javaagent, through JAVA_TOOL_OPTIONS) that plays the user in the program started by
 * the README's start script. It prints a line "VENTANA <tipo> | <textos>" for every window that
 * shows, and carries out the script named by the system property idazki.guion: one step a line,
 * "<tipo o texto> | <accion>, <accion>...", each run on the first showing window whose type is
 * <tipo> or whose texts contain <texto>, in order. Actions: pin:<texto>, aceptar, cancelar,
 * elegir:<n>, detalle, fichero:<ruta> (typed into the native file chooser with xdotool), sinfichero
 * (closes the native file chooser with Escape, choosing no file), esperar:<ms> (holds the JavaFX
 * thread that long before the next action).
 */
package com.belvadex.idazki.delegado.pruebas;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.Window;

public class ConductorVentanas {

	/**
	 * premain fills the step list before the watcher thread starts. After that, only revisar reads
	 * and removes steps, and it runs on the JavaFX thread.
	 */
	private static final LinkedList<String> PASOS = new LinkedList<>();
	/**
	 * Weak keys let the roots of closed windows be collected. A root's presence means its VENTANA
	 * line has already been printed, so each root is announced once.
	 */
	private static final Map<Parent, Boolean> VISTAS = new WeakHashMap<>();

	public static void premain(final String argumentos) throws Exception {
		// Without the property no steps load, but windows are still reported.
		String guion = System.getProperty("idazki.guion");
		if (guion != null) {
			for (String linea : Files.readAllLines(Paths.get(guion))) {
				if (!linea.isBlank()) {
					PASOS.add(linea.trim());
				}
			}
		}
		Thread hilo = new Thread(ConductorVentanas::vigilar, "conductor-ventanas");
		// The thread is a daemon, so it does not keep the JVM alive once the program ends.
		hilo.setDaemon(true);
		hilo.start();
	}

	private static void vigilar() {
		while (true) {
			try {
				Thread.sleep(150);
				// Every 150 ms a check is queued on the JavaFX thread. runLater throws
				// IllegalStateException until the toolkit has started, and the loop simply tries
				// again.
				Platform.runLater(ConductorVentanas::revisar);
			} catch (IllegalStateException e) {
				// JavaFX todavia no ha arrancado
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void revisar() {
		// The window list is iterated over a copy, because actions can open or close windows
		// during the loop.
		for (Window ventana : new ArrayList<>(Window.getWindows())) {
			if (!ventana.isShowing() || ventana.getScene() == null) {
				continue;
			}
			Parent raiz = ventana.getScene().getRoot();
			// put returns null only the first time a root is seen.
			if (VISTAS.put(raiz, Boolean.TRUE) == null) {
				System.out.println("VENTANA " + tipo(raiz) + " | " + textos(raiz));
			}
			if (!PASOS.isEmpty()) {
				// The limit of 2 splits only at the first '|', so the action text can contain
				// further '|' characters.
				String[] paso = PASOS.getFirst().split("\\|", 2);
				String objetivo = paso[0].trim();
				Node web = raiz.lookup("#webView");
				// A window holding a WebView waits until its page has finished loading, so its
				// text is included before matching.
				boolean cargado = !(web instanceof WebView) || ((WebView) web).getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED;
				// The target matches either the window type exactly, or any substring of the
				// collected texts. For example, "Titular" matches a detail window whose texts
				// contain that word.
				if (cargado && (objetivo.equals(tipo(raiz)) || textos(raiz).contains(objetivo))) {
					PASOS.removeFirst();
					System.out.println("PASO " + objetivo + " | " + paso[1].trim() + " | " + textos(raiz));
					for (String accion : paso[1].split(",")) {
						actuar(raiz, accion.trim());
					}
					// At most one step runs per check. The next step therefore waits at least one
					// 150 ms tick, which gives windows opened by this step time to show.
					return;
				}
			}
		}
	}

	/**
	 * The checks run in order: a DialogPane is always "dialogo", and any root with a password
	 * field is "pin" before list or progress checks. A WebView root is "version" when it has an
	 * accept button and "carga" otherwise.
	 */
	private static String tipo(final Parent raiz) {
		if (raiz instanceof DialogPane) {
			return "dialogo";
		} else if (raiz.lookup("#passwordField") != null) {
			return "pin";
		} else if (raiz.lookup("#listaCertificados") != null) {
			return "seleccion";
		} else if (raiz.lookup("#progressBar") != null) {
			return "firma";
		} else if (raiz.lookup("#webView") != null) {
			return raiz.lookup("#botonAceptar") != null ? "version" : "carga";
		}
		return "otra";
	}

	/**
	 * Button captions are never collected, so targets match only labels, texts, list items and
	 * page content. A ListView contributes getItems().toString(), for example "[Bea ..., Ana
	 * ...]".
	 */
	private static String textos(final Node nodo) {
		StringBuilder texto = new StringBuilder();
		if (nodo instanceof DialogPane) {
			texto.append(((DialogPane) nodo).getHeaderText()).append(' ').append(((DialogPane) nodo).getContentText()).append(' ');
		} else if (nodo instanceof Labeled && !(nodo instanceof Button)) {
			texto.append(((Labeled) nodo).getText()).append(' ');
		} else if (nodo instanceof Text) {
			texto.append(((Text) nodo).getText()).append(' ');
		} else if (nodo instanceof ListView) {
			texto.append(((ListView<?>) nodo).getItems()).append(' ');
		} else if (nodo instanceof WebView && ((WebView) nodo).getEngine().getDocument() != null) {
			texto.append(((WebView) nodo).getEngine().getDocument().getDocumentElement().getTextContent()).append(' ');
		}
		// Recursion stops at Labeled, ListView and WebView nodes, whose text was already taken as
		// a whole above.
		if (nodo instanceof Parent && !(nodo instanceof Labeled) && !(nodo instanceof ListView) && !(nodo instanceof WebView)) {
			for (Node hijo : ((Parent) nodo).getChildrenUnmodifiable()) {
				texto.append(textos(hijo));
			}
		}
		return texto.toString().replaceAll("\\s+", " ").trim();
	}

	private static void actuar(final Parent raiz, final String accion) {
		// The action splits at its first colon: "pin:1234" gives "pin" and "1234", while "aceptar"
		// gives an empty value. "fichero:/a:b" keeps "/a:b" as the value.
		String nombre = accion.contains(":") ? accion.substring(0, accion.indexOf(':')) : accion;
		String valor = accion.substring(nombre.length()).replaceFirst("^:", "");
		switch (nombre) {
		case "pin":
			((PasswordField) raiz.lookup("#passwordField")).setText(valor);
			pulsar(raiz, "#botonAceptar", true);
			break;
		case "aceptar":
			pulsar(raiz, "#botonAceptar", true);
			break;
		case "cancelar":
			pulsar(raiz, "#botonCancelar", false);
			break;
		case "elegir":
			((ListView<?>) raiz.lookup("#listaCertificados")).getSelectionModel().select(Integer.parseInt(valor));
			break;
		case "detalle":
			pulsar(raiz, "#botonDetalle", true);
			break;
		case "fichero":
			// The file chooser runs on a new thread because escribirEnSelector sleeps and polls
			// for seconds, which on the JavaFX thread would block the chooser from opening.
			new Thread(() -> escribirEnSelector(valor), "conductor-fichero").start();
			break;
		case "sinfichero":
			new Thread(() -> escribirEnSelector(null), "conductor-fichero").start();
			break;
		case "esperar":
			try {
				// This sleep deliberately blocks the JavaFX thread, so nothing in the program's
				// interface advances during the wait.
				Thread.sleep(Long.parseLong(valor));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			break;
		default:
			throw new IllegalArgumentException("Accion desconocida: " + accion);
		}
	}

	private static void pulsar(final Parent raiz, final String id, final boolean aceptar) {
		// In dialogs the button is chosen by its ButtonData. Accept takes a default or YES button;
		// cancel takes a cancel or NO button. If none matches, or the root is not a dialog, the
		// button is looked up by id.
		if (raiz instanceof DialogPane) {
			for (ButtonType tipo : ((DialogPane) raiz).getButtonTypes()) {
				ButtonData datos = tipo.getButtonData();
				if (aceptar ? datos.isDefaultButton() || datos == ButtonData.YES : datos.isCancelButton() || datos == ButtonData.NO) {
					((Button) ((DialogPane) raiz).lookupButton(tipo)).fire();
					return;
				}
			}
		}
		((Button) raiz.lookup(id)).fire();
	}

	/**
	 * The native file chooser is not a JavaFX window: xdotool focuses it and types the path, or
	 * presses Escape when the path is null.
	 */
	private static void escribirEnSelector(final String ruta) {
		try {
			// The search makes up to 50 attempts, 300 ms apart, so it gives up after about 15 s
			// plus the time the commands take.
			for (int intento = 0; intento < 50; intento++) {
				Thread.sleep(300);
				// Only visible windows of class java are searched. The first one whose title
				// contains "fichero" is taken as the chooser.
				Process busqueda = new ProcessBuilder("xdotool", "search", "--onlyvisible", "--class", "java").start();
				List<String> ventanas = new String(busqueda.getInputStream().readAllBytes()).lines().toList();
				busqueda.waitFor();
				for (String ventana : ventanas) {
					Process nombre = new ProcessBuilder("xdotool", "getwindowname", ventana).start();
					String titulo = new String(nombre.getInputStream().readAllBytes()).trim();
					nombre.waitFor();
					if (titulo.contains("fichero")) {
						// The pauses of 500 ms before focusing, and again before pressing Return,
						// let the chooser get ready for typed input. Typing waits 40 ms per key.
						Thread.sleep(500);
						new ProcessBuilder("xdotool", "windowfocus", "--sync", ventana).start().waitFor();
						if (ruta == null) {
							new ProcessBuilder("xdotool", "key", "Escape").start().waitFor();
							return;
						}
						new ProcessBuilder("xdotool", "type", "--delay", "40", ruta).start().waitFor();
						Thread.sleep(500);
						new ProcessBuilder("xdotool", "key", "Return").start().waitFor();
						return;
					}
				}
			}
			// This message is the only trace left in the output when no chooser is found in any
			// attempt.
			System.out.println("CONDUCTOR: no aparece el selector de ficheros");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
