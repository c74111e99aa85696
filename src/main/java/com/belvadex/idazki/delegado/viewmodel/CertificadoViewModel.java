/*
 * Holds the one observable list of certificates that the loading step fills, the selection views
 * show and the service reads.
 */
package com.belvadex.idazki.delegado.viewmodel;

import com.belvadex.idazki.delegado.model.Certificado;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class CertificadoViewModel {

	private static final CertificadoViewModel INSTANCE = new CertificadoViewModel();

	private final ObservableList<Certificado> certificadoObservableList = FXCollections.observableArrayList();

	private CertificadoViewModel() {
	}

	public static CertificadoViewModel getInstance() {
		return INSTANCE;
	}

	public ObservableList<Certificado> getCertificadoObservableList() {
		return certificadoObservableList;
	}
}
