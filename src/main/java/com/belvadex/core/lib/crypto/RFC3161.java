/*
 * Requests RFC 3161 timestamp tokens for a precomputed hash and formats a token's time and issuer.
 * timestamp builds the request from the "timestamp-url", "timestamp-policyoid" and
 * "timestamp-hashalgo" parameters and posts it over HTTP. It then validates the response against
 * the request and returns the token. getInfo decodes an encoded token into a readable string.
 */
package com.belvadex.core.lib.crypto;

import com.belvadex.core.lib.Parameter;
import com.belvadex.core.lib.Tracer;
import com.belvadex.core.lib.i18n;
import com.belvadex.core.lib.i18nE;
import com.belvadex.core.lib.utils.Utils;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

public class RFC3161 {
	/**
	 * DEVUELVE LOS DATOS DE FECHA Y AUTORIDAD DE UN TOKEN TIMESTAMP. 
	 */
	public static String getInfo(byte[] encoded) throws Exception {
		TimeStampToken token = new TimeStampToken(new CMSSignedData(encoded));
		// Formats the generation time in the default time zone as day/month/four-digit year and
		// 24-hour time.
		String date = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"))
				.format(token.getTimeStampInfo().getGenTime());
		// The issuer of the signer identifier, in its toString form, follows the date in
		// parentheses.
		return date + " (" + token.getSID().getIssuer().toString() + ")";
	}

	/**
	 * DEVULEVE EL ALGORTIMO DE HASH ESPECIFICADO EN TIMESTAMP
	 */
	public static String getHashAlgo() {
		return Parameter.getValue("timestamp-hashalgo");
	}

	/**
	 * DADA LA HUELLA DE UN DOCUMENTO SE GENERA UN TOKEN TIMESTAMP A TRAVÉS DEL PROTOCOLO RFC3161. 
	 * SE VALIDA LA RESPUESTA Y SE VALIDA QUE LA IMPRONTA DE LA RESPUESTA SEA LA MISMA QUE SE MANDO.
	 */
	public static TimeStampToken timestamp(byte[] hash) throws i18nE {
		
		try {
			String url = Parameter.getValue("timestamp-url");
			String policyOID = Parameter.getValue("timestamp-policyoid");
			// The nonce is a random long from a generator seeded with the current milliseconds,
			// and validate checks that the response echoes it.
			Random rand = new Random((new Date()).getTime());
			ASN1Boolean requiereCert = ASN1Boolean.TRUE;
			// The imprint is labelled with the OID of the configured hash algorithm, so hash must
			// have been computed with that algorithm. An empty policy OID leaves the policy out,
			// and certReq TRUE asks the TSA to include its certificate.
			TimeStampReq timeStampReq = new TimeStampReq(new MessageImprint(
					new AlgorithmIdentifier(new ASN1ObjectIdentifier(
							Utils.algorithmID2OID(getHashAlgo()))), hash),
					policyOID.length() > 0 ? new ASN1ObjectIdentifier(
							policyOID) : null, new ASN1Integer(BigInteger
							.valueOf(rand.nextLong())), requiereCert, null);
			Tracer.tracetime("timestamp-query init", "timestamp-query");
			byte[] encodedResponse = Utils.postHttp(url, "application/timestamp-query", "application/timestamp-response", timeStampReq.getEncoded());
			Tracer.tracetime("timestamp-query end", "timestamp-query");
			TimeStampResponse timeStampResponse = new TimeStampResponse(
					encodedResponse);
			TimeStampRequest timeStampRequest = new TimeStampRequest(
					timeStampReq);
			// Throws if the response status, nonce, imprint or policy does not match the request.
			timeStampResponse.validate(timeStampRequest);
			TimeStampToken timeStampToken = timeStampResponse.getTimeStampToken();
			TimeStampTokenInfo timeStampTokenInfo = timeStampToken.getTimeStampInfo();

			// A second imprint check, where a mismatch throws. Every failure in this method ends
			// as the same i18nE below.
			if (!new String(timeStampTokenInfo.getMessageImprintDigest()).equals(new String(timeStampRequest.getMessageImprintDigest())))
				throw new Exception("Error in MessageImprint TSTInfo");
			return timeStampToken;
		} catch (Exception e) {
			throw new i18nE(i18n.get("ERR_CANNOTCREATETIMETSAMP"), e);
		}
	}

}
