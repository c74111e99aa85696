/*
 * Fills the version dialog. It formats one label from the "es" bundle and one from the "eu" bundle
 * with a fixed version string, the OS name and a 32/64 architecture. Both labels are inserted into
 * an HTML template, the result is loaded into the WebView, and the accept button quits the
 * application.
 */
package com.belvadex.idazki.delegado.view;

import com.belvadex.idazki.delegado.utils.Constantes;
import com.belvadex.idazki.delegado.utils.MessagesUtils;

import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialogo para mostar las versiones de Giltza
 *
 */
public class VersionDialogView {

    private static Logger logger = LogManager.getLogger(VersionDialogView.class);

    @FXML
    private WebView webView;
    @FXML
    private VBox root;
    @FXML
    private ImageView header;
    @FXML
    private Image image;
    @FXML
    private Button botonAceptar;


    /**
     * initialize
     *
     * @throws Exception
     */
    @FXML
    void initialize() throws Exception {
        header.setImage(new Image(Constantes.IMG_HEADER));
        String version = Constantes.IDAZKI_VERSION;
        String sistema = System.getProperty("os.name");
        String arquitectura = "";

        // On macOS the architecture is always reported as 64. Elsewhere it is 32 only when os.arch
        // is exactly x86 or i386, so for example amd64 or aarch64 give 64.
        boolean isMac = sistema.contains("OS X");
        if (isMac) {
            arquitectura = "64";
        } else {
            arquitectura = !"x86".equals(System.getProperty("os.arch")) && !"i386".equals(System.getProperty("os.arch")) ? "64" : "32";
        }

        String labelEs = MessageFormat.format(MessagesUtils.getResourceBundle("es").getString("versionDialogView.label"), version, sistema, arquitectura);
        String labelEu = MessageFormat.format(MessagesUtils.getResourceBundle("eu").getString("versionDialogView.label"), version, sistema, arquitectura);


        String html = IOUtils.toString(VersionDialogView.class.getResource(Constantes.HTML_VERSION_DIALOG_LABEL), Constantes.ENCODING_UTF8);
        // The template is itself a MessageFormat pattern: {0} receives the es label and {1} the eu
        // label, so any literal braces or apostrophes in it must be quoted.
        html = MessageFormat.format(html, labelEs, labelEu);
        webView.getEngine().loadContent(html);
        botonAceptar.setOnAction((ActionEvent e) -> botonAceptarClick());
    }

    /**
     * botonAceptarClick
     */
    private void botonAceptarClick() {
        logger.trace("Saliendo...");
        // Stops the JavaFX runtime and then the whole JVM with status 0.
        Platform.exit();
        System.exit(0);
    }

}
