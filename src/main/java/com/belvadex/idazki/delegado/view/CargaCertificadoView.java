/*
 * Shows an animated bar while a worker thread loads the selected key stores with the password in
 * IdazkiDelegadoData and fills the shared certificate list. A failure empties the list and is left
 * in IdazkiDelegadoData for the service: a refused PIN or password as IncorrectPasswordException
 * (with the original failure as its cause, so the PKCS#11 code stays in the trace), anything else
 * as it came. Either way the window closes itself when the worker ends.
 */
package com.belvadex.idazki.delegado.view;

import com.belvadex.idazki.delegado.IdazkiDelegadoData;
import com.belvadex.idazki.delegado.exceptions.IncorrectPasswordException;
import com.belvadex.idazki.delegado.keystore.IdazkiKeyStoreFactory;
import com.belvadex.idazki.delegado.utils.CertificateUtils;
import com.belvadex.idazki.delegado.utils.Constantes;
import com.belvadex.idazki.delegado.utils.LogUtils;
import com.belvadex.idazki.delegado.utils.MessagesUtils;
import com.belvadex.idazki.delegado.utils.StageUtils;
import com.belvadex.idazki.delegado.viewmodel.CertificadoViewModel;

import java.security.UnrecoverableKeyException;
import java.text.MessageFormat;

import javax.security.auth.login.LoginException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CargaCertificadoView {

    private static final Logger LOGGER = LogManager.getLogger(CargaCertificadoView.class);

    @FXML
    private VBox root;
    @FXML
    private WebView webView;

    /**
     * initialize
     *
     * @throws Exception
     */
    @FXML
    void initialize() throws Exception {
        // The template is a MessageFormat pattern whose {0} receives the loading text.
        String html = IOUtils.toString(CargaCertificadoView.class.getResourceAsStream(Constantes.HTML_PROGRESS_BAR), Constantes.ENCODING_UTF8);
        html = MessageFormat.format(html, MessagesUtils.getInstance().getString("cargaCertificadoView.label"));
        webView.getEngine().loadContent(html);

        new CargaCertificados().start();
    }

    /**
     * Loads the certificates into CertificadoViewModel's list. Runs on the worker thread.
     *
     * @throws Exception
     */
    protected void cargarCertificados() throws Exception {
        IdazkiKeyStoreFactory.getInstance().loadKeyStore(IdazkiDelegadoData.getInstance().getPassword());
        CertificateUtils.extraerListaCertificados(true);
    }

    /**
     * True when a LoginException or an UnrecoverableKeyException appears anywhere in the cause
     * chain: the key store refused the PIN or password.
     */
    private static boolean esPasswordIncorrecta(Throwable e) {
        for (Throwable causa = e; causa != null; causa = causa.getCause()) {
            if (causa instanceof LoginException || causa instanceof UnrecoverableKeyException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Carga de los certificados
     */
    class CargaCertificados extends Thread {

        /**
         * run.
         */
        @Override
        public void run() {
            try {
                IdazkiDelegadoData.getInstance().setException(null);
                cargarCertificados();
                LOGGER.trace("Certificados cargados: " + CertificadoViewModel.getInstance().getCertificadoObservableList().size());
            } catch (Exception e) {
                LOGGER.error(LogUtils.printStackTrace(e));
                CertificadoViewModel.getInstance().getCertificadoObservableList().clear();
                if (esPasswordIncorrecta(e)) {
                    IdazkiDelegadoData.getInstance().setException(new IncorrectPasswordException(e));
                } else {
                    IdazkiDelegadoData.getInstance().setException(e);
                }
            } finally {
                // The starter shows the window only after initialize, on the JavaFX thread; this
                // runs after that, within the window's own wait.
                Platform.runLater(() -> {
                    if (root.getScene() != null) {
                        new StageUtils().cerrarStage(root.getScene().getWindow());
                    }
                });
            }
        }
    }

}
