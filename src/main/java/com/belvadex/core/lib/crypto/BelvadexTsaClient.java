/*
 * iText timestamp client bound to the "timestamp-url" parameter, which is read once when the class
 * loads.
 */
package com.belvadex.core.lib.crypto;

import com.itextpdf.signatures.TSAClientBouncyCastle;
import com.belvadex.core.lib.Parameter;

class BelvadexTsaClient extends TSAClientBouncyCastle {
	final static String BELVADEX_TSA = Parameter
			.getValue("timestamp-url");

	public BelvadexTsaClient() {
		super(BELVADEX_TSA);
	}

	/**
	 * A fixed byte count that iText reserves for the timestamp token, whatever the server returns.
	 */
	public int getTokenSizeEstimate() {
		return 4890;
	}
}
