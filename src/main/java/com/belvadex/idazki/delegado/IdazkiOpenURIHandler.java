/*
 * Registers itself with the AWT Desktop as the handler for opened URIs, saves the latest URI as
 * text in a shared static field and counts down the given latch so a waiting thread can continue.
 */
package com.belvadex.idazki.delegado;

import java.awt.Desktop;
import java.awt.desktop.OpenURIEvent;
import java.awt.desktop.OpenURIHandler;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IdazkiOpenURIHandler implements OpenURIHandler {
	
	private static final Logger LOGGER = LogManager.getLogger(IdazkiOpenURIHandler.class);

	/**
	 * Volatile so the main thread waiting on the latch sees the value written by the event thread;
	 * each new event overwrites it.
	 */
	public static volatile String URL = null;

	private final CountDownLatch latch;

	public IdazkiOpenURIHandler(CountDownLatch latch) {
		this.latch = latch;
		Desktop.getDesktop().setOpenURIHandler(this);
	}

	@Override
	public void openURI(OpenURIEvent e) {
		LOGGER.trace("openURI() -> " + e.getURI().toString());
		URL = e.getURI().toString();
		if (latch != null) {
			latch.countDown();
		}
	}
}
