/*
 * Shows the splash image while a background thread prepares the run. When the application was
 * started with arguments, the thread loads the truststore and fetches the server versions and the
 * configured language. It then closes the splash on the JavaFX thread and hands over to
 * IdazkiDelegadoService; without arguments it opens the version dialog instead. Failures during
 * preparation are stored in IdazkiDelegadoData, and cerrarVentana, always queued last, reads them
 * to pick an error dialog.
 */
package com.belvadex.idazki.delegado.view;

import com.belvadex.idazki.delegado.IdazkiDelegadoData;
import com.belvadex.idazki.delegado.enumeration.DialogMessage;
import com.belvadex.idazki.delegado.enumeration.ProcessLocations;
import com.belvadex.idazki.delegado.model.Configuration;
import com.belvadex.idazki.delegado.model.Versions;
import com.belvadex.idazki.delegado.rest.client.TransactionManager;
import com.belvadex.idazki.delegado.service.IdazkiDelegadoService;
import com.belvadex.idazki.delegado.starters.VersionDialogStarter;
import com.belvadex.idazki.delegado.utils.ConfigurationUtils;
import com.belvadex.idazki.delegado.utils.Constantes;
import com.belvadex.idazki.delegado.utils.DialogUtils;
import com.belvadex.idazki.delegado.utils.LogUtils;
import com.belvadex.idazki.delegado.utils.StageUtils;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SplashScreen view que obtiene las versiones.
 */
public class SplashScreenView {

    private static final Logger LOGGER = LogManager.getLogger(SplashScreenView.class);


    @FXML
    private AnchorPane root;
    @FXML
    private ImageView header;

    /**
     * initialize.
     */
    @FXML
    void initialize() {

        // The image is scaled to 567 x 354 without keeping its aspect ratio, with smooth
        // filtering.
        Image image = new Image(Constantes.IMG_SPLASH_SCREEN, 567.0, 354.0, false, true);
        BackgroundImage myBI = new BackgroundImage(image, BackgroundRepeat.NO_REPEAT,
                BackgroundRepeat.NO_REPEAT, BackgroundPosition.DEFAULT, BackgroundSize.DEFAULT);
        root.setBackground(new Background(myBI));

        // Preparation runs on its own thread; only the stage work is passed back to the JavaFX
        // thread through runLater.
        SplashScreen splashScreen = new SplashScreen();
        splashScreen.start();
    }

    /**
     * SplashScreen
     */
    class SplashScreen extends Thread {

        /**
         * Read once, when the thread object is built in initialize on the JavaFX thread; it
         * selects both the preparation steps and the next screen.
         */
        Boolean hasArgs = IdazkiDelegadoData.getInstance().getHasArgs();

        /**
         * run.
         */
        @Override
        public void run() {

            try {
                if (hasArgs) {
                    // The truststore is loaded before the two server calls, and versions are
                    // fetched before the language; a failure in any step skips the remaining steps
                    // and the handover.
                    ConfigurationUtils.loadTruststore();
                    getVersions();
                    getLang();
                }
                // Queued only if every preparation step succeeded, so it runs before the
                // cerrarVentana task queued in finally.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        StageUtils stageUtils = new StageUtils();
                        stageUtils.cerrarStage(root.getScene().getWindow());

                        try {
                            if (hasArgs) {
                                IdazkiDelegadoService idazkiDelegadoService = new IdazkiDelegadoService();
                                idazkiDelegadoService.execute();
                            } else {
                                VersionDialogStarter versionDialogStarter = new VersionDialogStarter();
                                versionDialogStarter.start(stageUtils.createStage());
                            }
                        } catch (Exception e) {
                            LOGGER.error(LogUtils.printStackTrace(e));
                            // A failure while starting the next screen is logged, then the JVM
                            // exits with status 1.
                            System.exit(1);
                        }
                    }
                });

            } catch (Exception e) {
                String message = LogUtils.printStackTrace(e);
                LOGGER.error("Error grave: " + message);
                // Both the stack-trace text and the exception are kept; cerrarVentana only checks
                // the exception.
                IdazkiDelegadoData.getInstance().setMessage(message);
                IdazkiDelegadoData.getInstance().setException(e);
            } finally {
                // Always queued; after a successful run it finds no exception and does nothing.
                cerrarVentana();
            }
        }
    }


    /**
     * getVersions.
     */
    protected void getVersions() throws Exception {
        // Stores the server's version info through ConfigurationUtils.
        Versions versions = TransactionManager.getInstance().getInfo();
        ConfigurationUtils.setVersions(versions);
    }


    /**
     * getLang.
     */
    protected void getLang() throws Exception {
        // The locale is set from the language in the configuration returned by the server; a null
        // configuration is logged at trace level and the locale is left as it is.
        Configuration configuration = TransactionManager.getInstance().getConfig();
        if (configuration == null) {
            LOGGER.trace("No se ha podido obtener la configuracion de Giltza: revisar trazas del servidor");
        } else {
            ConfigurationUtils.setLocale(configuration.getLang());
        }
    }

    /**
     * cerrarVentana.
     */
    private void cerrarVentana() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Stage stage = (Stage) root.getScene().getWindow();
                if (stage != null) {
                    Throwable exception = IdazkiDelegadoData.getInstance().getException();

                    if (exception != null) {
                        try {
                            // The splash is hidden rather than closed before the dialog, and the
                            // same stage is passed to the dialog.
                            stage.hide();

                            // valueOf throws on a null or unknown name; that is caught below and
                            // only logged, so no dialog appears in that case.
                            ProcessLocations proceso = ProcessLocations.valueOf(IdazkiDelegadoData.getInstance().getProcessLocation());

                            // A failure recorded in the info call is shown as a connection error,
                            // and anything else as a generic error.
                            if (ProcessLocations.GET_INFO.equals(proceso)) {
                                DialogUtils.showCustomDialog(DialogMessage.CONNECTION_ERROR, Alert.AlertType.ERROR, stage);

                            } else {
                                DialogUtils.showCustomDialog(DialogMessage.GENERIC_ERROR, Alert.AlertType.ERROR, stage);
                            }
                        } catch(Exception e) {
                            LOGGER.error(LogUtils.printStackTrace(e));
                        }
                    }
                }
            }
        });
    }


}
