/*
 * Drives the signing progress window. On load it labels the window for one document or a batch,
 * then starts a worker thread. The worker fetches the documents' hashes for the chosen
 * certificate, signs each one with the private key from the first keystore holding the
 * certificate's alias, and sends the signatures back through TransactionManager. A progress bar
 * advances in fixed steps before and after the upload. The worker stores any failure in
 * IdazkiDelegadoData, and a closing step on the JavaFX thread reads it back to either show an
 * error dialog or close the window. The cancel button stops the worker and reports a user
 * cancellation instead.
 */
package com.belvadex.idazki.delegado.view;

import com.belvadex.idazki.delegado.IdazkiDelegadoData;
import com.belvadex.idazki.delegado.enumeration.DialogMessage;
import com.belvadex.idazki.delegado.exceptions.NoTslException;
import com.belvadex.idazki.delegado.keystore.IdazkiKeyStore;
import com.belvadex.idazki.delegado.keystore.IdazkiKeyStoreFactory;
import com.belvadex.idazki.delegado.model.Certificado;
import com.belvadex.idazki.delegado.model.DocumentHashResponse;
import com.belvadex.idazki.delegado.rest.client.TransactionManager;
import com.belvadex.idazki.delegado.utils.Constantes;
import com.belvadex.idazki.delegado.utils.DialogUtils;
import com.belvadex.idazki.delegado.utils.LogUtils;
import com.belvadex.idazki.delegado.utils.MessagesUtils;
import com.belvadex.idazki.delegado.utils.StageUtils;

import java.security.PrivateKey;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

public class ProcesoFirmaView {

    private static final Logger LOGGER = LogManager.getLogger(ProcesoFirmaView.class);
    /**
     * Pause in milliseconds taken before every progress step, in both the signing phase and the
     * post-upload phase.
     */
    private static final long DELAY = 100;

    /**
     * Document count read in initialize before the worker starts; syncProgress divides by it, so
     * each step adds one document's share of the bar.
     */
    private Integer numberDocuments;
    /**
     * Last progress fraction written by syncProgress, kept between 0 and 1.
     */
    private double value;
    @FXML
    private VBox root;
    @FXML
    private ImageView header;
    @FXML
    private Image image;
    @FXML
    private Label labelPrepararAction;
    @FXML
    private Text textPercentage;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private Button botonCancelar;
    /**
     * The signing worker, interrupted by the cancel button.
     */
    private ProcesoFirmaProgressBar procesoFirmaProgressBar;

    /**
     * initialize
     *
     * @throws Exception
     */
    @FXML
    void initialize() throws Exception {
        header.setImage(new Image(Constantes.IMG_HEADER));
        botonCancelar.setOnAction((ActionEvent e) -> botonCancelarClick());

        // Must be read before the worker thread is started below, since every progress step
        // depends on it.
        numberDocuments = TransactionManager.getInstance().getInputCount();
        LOGGER.trace("Numero de documentos a firmar: " + numberDocuments);

        if (numberDocuments == 1) {
            labelPrepararAction.setText(MessagesUtils.getInstance().getString("procesoFirmaView.label.firmar.action"));
        } else { // batch
            // The batch message gets the document count substituted through MessageFormat.
            labelPrepararAction.setText(MessageFormat.format(MessagesUtils.getInstance().getString("procesoFirmaView.label.firmar.batch.action"), numberDocuments));
        }

        // Signing runs off the JavaFX thread; the thread always ends by queuing cerrarVentana.
        procesoFirmaProgressBar = new ProcesoFirmaProgressBar();
        procesoFirmaProgressBar.start();
    }

    /**
     * botonCancelarClick
     */
    private void botonCancelarClick() {
        StageUtils stageUtils = new StageUtils();
        try {
            // Stops the worker, so it uploads no signatures, then reports the cancellation code to
            // the server and replaces the window with the cancelled stage; a failure in either step
            // is only logged.
            procesoFirmaProgressBar.interrupt();
            TransactionManager.getInstance().sendError("ERR_CANCELEDBYUSER");
            stageUtils.mostrarCanceladoStage(root.getScene().getWindow());
        } catch (Exception e) {
            LOGGER.error(LogUtils.printStackTrace(e));
        }
    }

    /**
     * Creacion del ProcessBar
     */
    class ProcesoFirmaProgressBar extends Thread {

        /**
         * run.
         */
        @Override
        public void run() {
            try {
                Certificado certificado = IdazkiDelegadoData.getInstance().getCertificado();

                String x509 = certificado.getX509Base64();

                // The certificate's Base64 form is sent and one digest entry per document is
                // expected back; validateHashList treats a null result as the certificate missing
                // from the TSL.
                List<DocumentHashResponse> hashList = TransactionManager.getInstance().getHash(x509);

                validateHashList(hashList);

                List<String> signatureList = new ArrayList<>();

                List<IdazkiKeyStore> idazkiKeyStoreList = IdazkiKeyStoreFactory.getInstance().getIdazkiKeyStoreList();

                for (IdazkiKeyStore idazkiKeyStore : idazkiKeyStoreList) {
                    // Only the first keystore that holds the certificate's alias is used, because
                    // the break below stops the search. If no keystore holds it, no signatures are
                    // produced and nothing is sent.
                    if (idazkiKeyStore.keyStore != null && idazkiKeyStore.keyStore.containsAlias(certificado.getAlias())) {
                        for (int i = 0; i < hashList.size(); i++) {
                            // The first phase advances the bar only while i <= size/2 (integer
                            // division). Example with 4 hashes and 4 documents: i = 0, 1 and 2
                            // step, giving 75% before upload; the second loop's 3 steps reach
                            // 100%, and the excess is clamped by syncProgress.
                            if (i <= hashList.size() / 2) {
                                Thread.sleep(DELAY);
                                syncProgress();
                            }
                            // Each digest arrives Base64-encoded and is decoded to raw bytes. It
                            // is then signed with the algorithm the server named for that digest,
                            // and the signature is stored Base64-encoded in the same order as
                            // hashList.
                            byte[] hash = Base64.decode(hashList.get(i).getDigestValue());
                            // The private key is fetched again for every hash, using the stored
                            // password.
                            PrivateKey key = idazkiKeyStore.getPrivateKey(idazkiKeyStore, certificado.getAlias(), IdazkiDelegadoData.getInstance().getPassword());
                            byte[] signature = idazkiKeyStore.signHash(key, hash, hashList.get(i).getDigestAlgorithm());
                            String signatureBase64 = Base64.toBase64String(signature);
                            signatureList.add(signatureBase64);
                        }
                        break;
                    }
                }

                if (signatureList.isEmpty()) {
                    throw new Exception("Ningun almacen contiene el certificado " + certificado.getAlias());
                }
                // Nothing is sent once the user has cancelled.
                if (isInterrupted()) {
                    throw new InterruptedException();
                }
                // Signatures are sent in the same order as the hashes they answer.
                TransactionManager.getInstance().updateSignatures(signatureList);

                // Second phase: size/2 + 1 more steps, enough to fill the bar since syncProgress
                // clamps at 1.0.
                for (int i = 0; i <= hashList.size() / 2; i++) {
                    Thread.sleep(DELAY);
                    syncProgress();
                }

            } catch (Exception e) {
                // Any failure, including a NoTslException from validation, is logged and stored so
                // cerrarVentana can choose the dialog.
                LOGGER.error(LogUtils.printStackTrace(e));
                IdazkiDelegadoData.getInstance().setException(e);
            } finally {
                // Runs on both success and failure, so the worker always hands the window to
                // cerrarVentana exactly once.
                cerrarVentana();
            }

        }

        /**
         * Cerrar ventana una vez se haya terminado el proceso de firma
         */
        private void cerrarVentana() {
            // Stage and dialog work is done on the JavaFX application thread, hence runLater.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    Stage stage = (Stage) root.getScene().getWindow();
                    if (stage != null) {
						//Primero verificamos que no ha habido excepciones
						Throwable exception = IdazkiDelegadoData.getInstance().getException();
						// On failure a dialog is shown over the stage and the stage is not closed;
						// only a failure-free run closes it.
						if(exception!=null) {
							try {
								// A certificate absent from the TSL gets its own confirmation
								// dialog; every other failure gets the generic error.
								if (exception instanceof NoTslException) {
									DialogUtils.showCustomDialog(DialogMessage.NO_TSL, Alert.AlertType.CONFIRMATION, stage);
								} else {
									DialogUtils.showCustomDialog(DialogMessage.GENERIC_ERROR, Alert.AlertType.ERROR, stage);
								}
							}catch(Exception e) {
								LOGGER.error(LogUtils.printStackTrace(e));
							}
						} else {
							LOGGER.trace("Firma completada, cerrando ventana...");
							stage.close();
						}
                    }
                }
            });
        }

        /**
         * syncProgress.
         */
        private void syncProgress() {
            // The controls are read and changed on the JavaFX thread; the steps run in the order
            // they are queued.
            Platform.runLater(() -> {
                // Reads the bar's current value rather than the field, then adds 1/numberDocuments.
                // Example: 3 documents give steps of about 0.333, and a fourth step would exceed 1 and
                // is clamped. With 0 documents the quotient is infinite and is also clamped to 1.
                value = progressBar.getProgress();
                value = value + (1.0 / numberDocuments);

                if (value >= 1.0) {
                    value = 1.0;
                }
                try {
                    progressBar.setProgress(value);
                    // The percentage is rounded to the nearest whole number, e.g. 0.333 becomes 33%.
                    textPercentage.setText(Math.round(value * 100) + "%");
                } catch (Exception e) {
                    LOGGER.error(LogUtils.printStackTrace(e));
                }
            });
        }

        /**
         * Validates if HashList is not null and has signature and algorithm.
         *
         * @param hashList (List<DocumentHashResponse>) - The hashList to validate.
         * @throws Exception in case any of the hashes is null.
         */
        private void validateHashList(List<DocumentHashResponse> hashList) throws Exception {
            // A null list is read as the certificate missing from the TSL and an empty list as a
            // generic retrieval failure; these lead to different dialogs in cerrarVentana.
            if (hashList == null) {
                throw new NoTslException("El certificado firmante NO se encuentra en la TSL");
            } else if (hashList.isEmpty()) {
                throw new Exception("Ha ocurrido un error al intentar obtener el hash del documento");
            } else {
                for (int i = 0; i < hashList.size(); i++) {
                    // StringUtils.isEmpty treats null and empty alike; the index of the first
                    // incomplete entry goes into the message.
                    if (StringUtils.isEmpty(hashList.get(i).getDigestAlgorithm()) || StringUtils.isEmpty(hashList.get(i).getDigestValue())
                            || StringUtils.isEmpty(hashList.get(i).getType())) {
                        throw new Exception("Ha ocurrido un error al intentar obtener el hash del documento[" + i + "]");
                    }
                }
            }
        }

    }

}
