/*
 * Builds, extends, inspects and verifies CMS signatures that carry CAdES attributes, using Bouncy
 * Castle. signAttached and signHashDettached both go through the private sign method. It assembles
 * signed attributes, picks the signature algorithm from the key and a parameter, and generates the
 * structure; then, by AdES level, it adds a time-stamp and revocation and certificate references
 * as unsigned attributes. cosignAttached and cosignDettached add a parallel signer to an existing
 * structure, and countersignAttached countersigns its first signer. getSignatureInfo,
 * dumpSignatures and verifyCMS only read structures. The signing key, its chain and the AdES level
 * all come from the inherited getSigningCert, getSigningCertProvider and getAdESLevel.
 */
package com.belvadex.core.lib.crypto;

import com.belvadex.core.lib.Parameter;
import com.belvadex.core.lib.Tracer;
import com.belvadex.core.lib.utils.Utils;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.xml.security.utils.Base64;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

public class CAdES extends AdES {
	/**
	 * Builds a revocation-references attribute that references exactly one OCSP response and no
	 * CRLs. The response is identified by its responder ID and producedAt time, plus a SHA-1 hash
	 * of its encoding, all wrapped in the nested sequences the attribute syntax expects.
	 */
	private Attribute getAttributeRevocationRefs(OCSPResp ocspResponse) throws Exception {
		// The cast requires the response object to be a BasicOCSPResp; any other type fails with
		// ClassCastException before anything is built.
		BasicOCSPResp brep = (BasicOCSPResp)ocspResponse.getResponseObject();
		ASN1EncodableVector ocspIdentifier = new ASN1EncodableVector();
		ocspIdentifier.add(brep.getResponderId().toASN1Primitive());
		ocspIdentifier.add(brep.getProducedAtAsGeneralizedTime());
		ASN1EncodableVector ocspResponsesID = new ASN1EncodableVector();
		ocspResponsesID.add(new DERSequence(ocspIdentifier));
		// The hash covers the complete encoded OCSPResp, not only the basic response inside it.
		ocspResponsesID.add(new DEROctetString(HASH.hash(ocspResponse.getEncoded(), "SHA-1")));
		ASN1EncodableVector ocspListID = new ASN1EncodableVector();
		ocspListID.add(new DERSequence(ocspResponsesID));
		ASN1EncodableVector  ocspListIDBag= new ASN1EncodableVector();
		ocspListIDBag.add(new DERSequence(ocspListID));
		ASN1EncodableVector crlOcspRef = new ASN1EncodableVector();
		crlOcspRef.add(new DERTaggedObject(1, new DERSequence(ocspListIDBag)));  // 1 = ocspids
		// SubClass CompleteRevocationRefs;
		ASN1EncodableVector completeRevocationRefs = new ASN1EncodableVector();
		completeRevocationRefs.add(new DERSequence(crlOcspRef));
		// Set
		ASN1EncodableVector attributeSet = new ASN1EncodableVector();
		attributeSet.add(new DERSequence(completeRevocationRefs));
		// The attribute value set holds a single sequence whose only element is the tagged OCSP
		// reference list.
		ASN1ObjectIdentifier id_aa_ets_revocationRefs = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.22");
		Attribute attr = new Attribute(id_aa_ets_revocationRefs, new DERSet(attributeSet));
		Tracer.trace("CAdES_C_AddedOCSP=" + brep.getProducedAt());
		return attr;
	}
	
	/**
	 * Emits one OtherCertID per certificate of the signing chain, in chain order; an empty chain
	 * yields an attribute holding an empty sequence.
	 */
	private Attribute getAttributeCertificateRefs() throws Exception {
		Certificate[] certificates = getSigningCert().getCertificationChain();
		ASN1EncodableVector completeCertificateRefs = new ASN1EncodableVector();
		for (Certificate cert: certificates) {
			Tracer.trace("CAdES_C_AddedCertificate=" + ((X509Certificate)cert).getSubjectDN().getName().toString());
			// Each chain certificate is wrapped in a temporary CertKey with an empty alias and the
			// signing key's keystore, only to obtain its OtherCertID encoding.
			completeCertificateRefs.add(new CertKey((X509Certificate)cert, "", getSigningCert().certKeyStore).getOtherCertID());
		}
		ASN1ObjectIdentifier id_aa_ets_certificateRefs = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.21");
		return new Attribute(id_aa_ets_certificateRefs, new DERSet(new DERSequence(completeCertificateRefs)));
		
		
	}

	/**
	 * Encapsulates the full document in the output. The last argument keeps level 0 from
	 * time-stamping, while levels above 1 still get a time-stamp inside sign.
	 */
	public byte[] signAttached(byte[] documentToSign) throws Exception {
		return sign(documentToSign, false, true, false);
	}

	/**
	 * Adds a parallel signer over the content already encapsulated in an existing CMS, then merges
	 * the signers and certificates. Unlike sign, this ignores the AdES level and the
	 * signature-hashalgo parameter: it always uses SHA-256 and adds only the signing-certificate
	 * attribute, leaving the other standard attributes to the default generator.
	 */
	public byte[] cosignAttached(byte[] cmsDocumentToSign) throws Exception {
		
		CMSSignedData signeddata = new CMSSignedData(cmsDocumentToSign);
		// The input must encapsulate its content, because that content is re-signed and
		// re-encapsulated by generate below.
		CMSTypedData cmsdata = signeddata.getSignedContent();
				
		CertKey signingCert = getSigningCert();
		String alias = signingCert.alias;
		X509Certificate x509Certificate = signingCert.cert;
		PrivateKey privateKey = signingCert.getPrivateKey();
		String signingCertProvider = this.getSigningCertProvider(alias);

		AttributeTable signedAttributes = new AttributeTable(new ASN1EncodableVector());
		signedAttributes = addAttributesCAdES(signedAttributes, x509Certificate);

		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();

		String signatureAlgo=null;
		// Java algorithm names differ by key type. An "EC" key gives "SHA256withECDSA", and an
		// "RSA" key gives "SHA256withRSA".
		if (privateKey.getAlgorithm().startsWith ("EC")) {
			signatureAlgo = "SHA256with"+privateKey.getAlgorithm()+"DSA";
		} else {
			signatureAlgo = "SHA256with"+privateKey.getAlgorithm();
		}
		Tracer.trace("Algoritmo de firma: " + signatureAlgo);
		ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgo).setProvider(signingCertProvider).build(privateKey);

		// Digests are always computed with the "BC" provider, while the signature itself uses the
		// provider tied to the key alias, which may be a token or keystore provider.
		DigestCalculatorProvider digestCalcProvider = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();

		SignerInfoGeneratorBuilder signerInfoGenBuilder = new SignerInfoGeneratorBuilder(digestCalcProvider);
		signerInfoGenBuilder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signedAttributes));

		X509CertificateHolder certHolder = new JcaX509CertificateHolder(x509Certificate);
		signGen.addSignerInfoGenerator(signerInfoGenBuilder.build(contentSigner, certHolder));

		// The true flag re-encapsulates the original content so the result stays an attached
		// signature.
		CMSSignedData newSignature = signGen.generate(cmsdata, true); // isIncluded=true


		/** 
		 * CMSSignedDataGenerator only generate SignerInformation with one Signer
		 * */
		Collection<SignerInformation> newSignatureSigners  = new ArrayList<SignerInformation>();

		{
			// The new signer is added first and the existing signers follow, so it comes first in
			// the rebuilt signer set.
			for (Object rsi: newSignature.getSignerInfos().getSigners()) {
				newSignatureSigners.add((SignerInformation)rsi);
			}
			for (Object rsi: signeddata.getSignerInfos().getSigners()) {
				newSignatureSigners.add((SignerInformation)rsi);
			}
			// replaceSigners swaps only the SignerInfos; the content and certificates of
			// newSignature are kept.
			newSignature = CMSSignedData.replaceSigners(newSignature, new SignerInformationStore(newSignatureSigners));
		}

		/**
		 *  CMSSignedDataGenerator only generate CertificateCollection with one Cert
		 * */
		ArrayList<Certificate> newSignatureCerts  = new ArrayList<Certificate>();

		{
			// Only the new signer's own certificate is added, not its chain. If that certificate
			// is already in the old store, it appears twice in this list.
			newSignatureCerts.add(x509Certificate);
			Store oldCertStore = signeddata.getCertificates();

			for (Object holderObj: oldCertStore.getMatches(null)) {
				X509CertificateHolder holder = (X509CertificateHolder)holderObj;
				newSignatureCerts.add(new JcaX509CertificateConverter().setProvider("BC").getCertificate(holder));
			}
			// Replaces the certificate set with the signer's certificate followed by every
			// certificate of the original structure.
			newSignature = CMSSignedData.replaceCertificatesAndCRLs(newSignature, new JcaCertStore(newSignatureCerts), null ,null);
		}

		return newSignature.getEncoded();
	}

	/**
	 * Adds a parallel signer to a detached CMS without needing the original data. It copies the
	 * first signer's message-digest value into the new signer's signed attributes. The default
	 * attribute generator keeps a message-digest already present in the table, so the new
	 * signature covers the same document digest as the existing ones.
	 */
	public byte[] cosignDettached(byte[] cmsDocumentToAddSignature) throws Exception {

		CMSSignedData oldSignedData = new CMSSignedData(cmsDocumentToAddSignature);
		ArrayList<SignerInformation> allSignerInfos = new ArrayList<SignerInformation>();
		// Existing signers keep their order; the new signer is appended last at the end of the
		// method.
		for (Object signerInfo: oldSignedData.getSignerInfos().getSigners().toArray()) {
			allSignerInfos.add((SignerInformation)signerInfo);
		}
		
		// Precondition: the first signer must have signed attributes containing a message-digest
		// whose value is an octet string; otherwise a NullPointerException or ClassCastException
		// ends the call.
		Attribute attrHash = allSignerInfos.get(0).getSignedAttributes().get(new ASN1ObjectIdentifier("1.2.840.113549.1.9.4"));
		byte[] hash = ((DEROctetString) attrHash.getAttrValues().getObjectAt(0)).getOctets();

		AttributeTable signedAttributes = new AttributeTable(new ASN1EncodableVector());

		signedAttributes = addAttributesMessageDigest(signedAttributes, hash);
		// Signing time and content type are added for every level, before the level-specific
		// attributes.
		signedAttributes = addAttributesDefault(signedAttributes);

		CertKey signingCert = getSigningCert();
		String alias = signingCert.alias;
		X509Certificate x509Certificate = signingCert.cert;
		PrivateKey privateKey = signingCert.getPrivateKey();
		String signingCertProvider = this.getSigningCertProvider(alias);

		// Any level above 0 adds the signing-certificate attribute. When the ades-add-policy flag
		// is on, it also adds the policy identifier built from the three cades-signature-policy-*
		// parameters.
		if (this.getAdESLevel()>0) {
			signedAttributes = addAttributesCAdES(signedAttributes, x509Certificate);
			if (Parameter.isOn("ades-add-policy")) {
				String policyOID = Parameter.getValue("cades-signature-policy-oid");
				String policyHash = Parameter.getValue("cades-signature-policy-hash");
				String policyHashAlgo = Parameter.getValue("cades-signature-policy-hashalgo");
				// All three policy parameters are required once the flag is on; a missing one
				// aborts before any signing happens.
				if (policyOID==null) throw new Exception("cades-signature-policy-oid is null");
				if (policyHash==null) throw new Exception("cades-signature-policy-hash is null");
				if (policyHashAlgo==null) throw new Exception("cades-signature-policy-hashalgo is null");
				signedAttributes = addAttributesEPES(signedAttributes, policyOID, policyHash, policyHashAlgo);
			}
		}


		CMSSignedDataGenerator signedDataGenerator = new CMSSignedDataGenerator();

		// The new signer carries the first signer's digest, so it declares the same digest algorithm
		String hashAlgo = Utils.oID2algorithmID(allSignerInfos.get(0).getDigestAlgOID());
		String signatureAlgo=null;
		if (privateKey.getAlgorithm().startsWith ("EC")) {
			// Example: if the first signer's digest OID maps to "sha-256", upper-casing and
			// dropping hyphens gives "SHA256", so an "EC" key yields "SHA256withECDSA".
			signatureAlgo = hashAlgo.toUpperCase().replace("-", "")+"with"+privateKey.getAlgorithm()+"DSA";
		} else {
			signatureAlgo = hashAlgo.toUpperCase().replace("-", "")+"with"+privateKey.getAlgorithm();	
		}
		Tracer.trace("Algoritmo de firma: " + signatureAlgo);
		ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgo).setProvider(signingCertProvider).build(privateKey);

		DigestCalculatorProvider digestCalcProvider = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();

		SignerInfoGeneratorBuilder signerInfoGenBuilder = new SignerInfoGeneratorBuilder(digestCalcProvider);
		signerInfoGenBuilder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signedAttributes));

		X509CertificateHolder certHolder = new JcaX509CertificateHolder(x509Certificate);
		signedDataGenerator.addSignerInfoGenerator(signerInfoGenBuilder.build(contentSigner, certHolder));

		// The certificate set becomes the new signer's certificate followed by all old
		// certificates; the new signer's chain is not added.
		List<Certificate> allCerts = new ArrayList<Certificate>();
		allCerts.add(x509Certificate);
		Store oldCertStore = oldSignedData.getCertificates();
		for (Object holderObj: oldCertStore.getMatches(null)) {
			X509CertificateHolder holder = (X509CertificateHolder)holderObj;
			allCerts.add(new JcaX509CertificateConverter().setProvider("BC").getCertificate(holder));
		}
		
		signedDataGenerator.addCertificates(new JcaCertStore(allCerts));

		// The hash bytes stand in for the content and are not stored, because the false flag
		// leaves the content out. The signed message-digest keeps the copied value.
		CMSTypedData cmsContent = new CMSProcessableByteArray(hash);
		CMSSignedData newSignedData = signedDataGenerator.generate(cmsContent, false); // isEncapsulated=false

		// The generated structure has exactly one signer, the new one; only its SignerInformation
		// is kept, and it is merged into the old signer list below.
		SignerInformation newSignerInformation = (SignerInformation)newSignedData.getSignerInfos().getSigners().iterator().next();
		
		// Level 2 adds only a time-stamp over the new signature. Level 3 adds the time-stamp, then
		// revocation references, then certificate references. Levels 0 and 1 add no unsigned
		// attributes here.
		if (this.getAdESLevel()==2) {
			Attribute timestamp = getTimestampCAdESAttribute(newSignerInformation);
			newSignerInformation = this.addUnsignedAttributesToSignerInformation(newSignerInformation, new Attribute[] {timestamp});
		}

		if (this.getAdESLevel()==3) {
			// Level 3 requires the signing key to provide an OCSP response for the revocation
			// references.
			Attribute revocationRefs = getAttributeRevocationRefs(signingCert.getOCSPResp());
			Attribute certificateRefs = getAttributeCertificateRefs();
			Attribute timestamp = getTimestampCAdESAttribute(newSignerInformation);
			newSignerInformation = this.addUnsignedAttributesToSignerInformation(newSignerInformation, new Attribute[] {timestamp, revocationRefs, certificateRefs});
		}
		
		allSignerInfos.add(newSignerInformation);
		
		// The old signers, with the new one last, replace the single signer in newSignedData,
		// whose certificate set already holds the merged certificates.
		newSignedData = CMSSignedData.replaceSigners(newSignedData,new SignerInformationStore(allSignerInfos));
		return newSignedData.getEncoded();
	}
	
	/**
	 * Countersigns one signer of an attached CMS. The signer is selected by position (always index
	 * 0 here), and the countersignature covers that signer's signature value. The new signer gets
	 * only the default signed attributes and always SHA-256; the AdES level is not consulted.
	 */
	public byte[] countersignAttached(byte[] cmsDocumentToSign) throws Exception {
		CertKey signingCert = getSigningCert();
		String alias = signingCert.alias;
		PrivateKey privateKey = signingCert.getPrivateKey();
		X509Certificate cert = signingCert.cert;
		String signingCertProvider = 	this.getSigningCertProvider(alias);
		
		int signatureNo = 0; // default case
		
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

		String signatureAlgo=null;
		if (privateKey.getAlgorithm().startsWith ("EC")) {
			signatureAlgo = "SHA256with"+privateKey.getAlgorithm()+"DSA";
		} else {
			signatureAlgo = "SHA256with"+privateKey.getAlgorithm();
		}
		Tracer.trace("Algoritmo de firma: " + signatureAlgo);
		ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgo).setProvider(signingCertProvider).build(privateKey);

		DigestCalculatorProvider digestCalcProvider = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();

		SignerInfoGeneratorBuilder signerInfoGenBuilder = new SignerInfoGeneratorBuilder(digestCalcProvider);

		X509CertificateHolder certHolder = new JcaX509CertificateHolder(cert);

		gen.addSignerInfoGenerator(signerInfoGenBuilder.build(contentSigner, certHolder));
		// The chain given to the generator is not written by generateCounterSigners; it is merged
		// into the output certificates after the signers are rebuilt.
		gen.addCertificates(new JcaCertStore(Arrays.asList(signingCert.getCertificationChain())));
		
		CMSSignedData signedData = new CMSSignedData(cmsDocumentToSign);
		// Position is taken from the signer store's iteration order; a structure with no signers
		// fails here with ArrayIndexOutOfBoundsException.
		SignerInformation origSigner = (SignerInformation)signedData.getSignerInfos().getSigners().toArray()[signatureNo];
		
		SignerInformationStore counterSigners = gen.generateCounterSigners(origSigner);
		
		// Returns a new SignerInformation for the original signer, with the countersignature
		// stored as an unsigned attribute; origSigner itself is not modified.
		SignerInformation signer = SignerInformation.addCounterSigners(origSigner, counterSigners);

		
		ArrayList<SignerInformation> newSignersCollection = new ArrayList<SignerInformation>();
		int i=0;
		// Copies every signer except the countersigned one, which is appended last. With signers A
		// and B, countersigning A yields B then A with its countersignature.
		for (Iterator si_it = signedData.getSignerInfos().getSigners().iterator(); si_it.hasNext(); ) {
           SignerInformation si = (SignerInformation) si_it.next();
           if (i!=signatureNo) newSignersCollection.add(si);
           i++;
		}
		newSignersCollection.add(signer);

		CMSSignedData newSignedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(newSignersCollection));

		// generateCounterSigners writes no certificates, so add the countersigner's and its chain
		Set<X509CertificateHolder> allCerts = new LinkedHashSet<X509CertificateHolder>(signedData.getCertificates().getMatches(null));
		// The LinkedHashSet keeps the original certificates first and drops holders equal to one
		// already present, so the countersigner's certificate and chain are added only once.
		allCerts.add(certHolder);
		allCerts.addAll(new JcaCertStore(Arrays.asList(signingCert.getCertificationChain())).getMatches(null));
		// Attribute certificates and CRLs of the original structure are carried over unchanged.
		newSignedData = CMSSignedData.replaceCertificatesAndCRLs(newSignedData, new JcaCertStore(allCerts), signedData.getAttributeCertificates(), signedData.getCRLs());
	
		return newSignedData.getEncoded();
	}

	
	/**
	 * The input is treated as an already computed digest: it becomes the message-digest attribute
	 * and is not encapsulated. The digest algorithm declared for the signer follows from the
	 * signature-hashalgo parameter, so the caller's hash should be made with that algorithm for
	 * verifiers to match it.
	 */
	public byte[] signHashDettached(byte[] hashData) throws Exception {
		return sign(hashData, true, false, false);
	}
	
	/**
	 * Finds the signer's certificate by issuer and serial number and returns its subject DN. A
	 * signer without a matching certificate is described by issuer and serial instead. A signer
	 * identified only by key identifier has a null issuer, so it always falls through to that
	 * text.
	 */
	private String siInfo(Store certStore, SignerInformation signerInformation) throws Exception {
		SignerId signerid = signerInformation.getSID();
		for (Object holderObj: certStore.getMatches(null)) {
			X509CertificateHolder holder = (X509CertificateHolder)holderObj;
			if (holder.getIssuer().equals(signerid.getIssuer()) && holder.getSerialNumber().equals(signerid.getSerialNumber())) {
				X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(holder);

				return cert.getSubjectDN().toString();
			}
		}
		return "(issuer:" + signerid.getIssuer() +" serial:" + signerid.getSerialNumber() + ")";				

	}
	
	/**
	 * Collects one certificate per top-level signer whose certificate is in the structure; signers
	 * without a matching certificate are skipped silently, and countersigners are not examined.
	 */
	public ObjectSignatureInformation getSignatureInfo(byte[] data) throws Exception {
		
		ObjectSignatureInformation osi = new ObjectSignatureInformation();
		
		CMSSignedData signeddata;
		signeddata = new CMSSignedData(data);
		Store certStore = signeddata.getCertificates();
		for (Object obj:signeddata.getSignerInfos().getSigners()) {
			SignerInformation si = (SignerInformation)obj;
			SignerId signerid = si.getSID();
			for (Object holderObj: certStore.getMatches(null)) {
				X509CertificateHolder holder = (X509CertificateHolder)holderObj;
				if (holder.getIssuer().equals(signerid.getIssuer()) && holder.getSerialNumber().equals(signerid.getSerialNumber())) {
					X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(holder);
					// Wrapped with null alias and keystore, so the entry carries only the
					// certificate and no key access.
					osi.add(new CertKey(cert,null,null));
					break;
				}
			}
		}			
		return osi;
	}
	
	/**
	 * Verifies every top-level signer and throws on the first failure; returning normally means
	 * all signers verified. For detached data, the digest is precomputed with the first signer's
	 * digest algorithm and handed to CMSSignedData, and each signer's content digest is then
	 * checked against a fresh hash of the data.
	 */
	public void verifyCMS(byte[] cmsSignatureToVerify,
		byte[] originalDettachedData) throws Exception {

		CMSSignedData signedData;

		HashMap<String, byte[]> hashMap = null; 
		
		if (originalDettachedData!=null) {
			hashMap = new HashMap<String,byte[]>();
			// The CMS is parsed once just to read the first signer's digest algorithm; the
			// precomputed hash map contains only that one algorithm.
			SignerInformation firstSI = (SignerInformation) new CMSSignedData(cmsSignatureToVerify).getSignerInfos().getSigners().iterator().next();
			byte[] hash = HASH.hash(originalDettachedData, Utils.oID2algorithmID(firstSI.getDigestAlgOID()));
			hashMap.put(firstSI.getDigestAlgOID(), hash);
			signedData = new CMSSignedData(hashMap, cmsSignatureToVerify);
		} else {
			signedData = new CMSSignedData(cmsSignatureToVerify);
		}
			
		Store certStore = signedData.getCertificates();
		JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider("BC");

		CMSTypedData signedContent = signedData.getSignedContent();

		int i=0;
		for (Iterator sit = signedData.getSignerInfos().getSigners().iterator();sit.hasNext();) {
			SignerInformation si = (SignerInformation)sit.next();
			SignerId signerid = si.getSID();
			X509Certificate cert = null;
			for (Object holderObj: certStore.getMatches(null)) {
				X509CertificateHolder holder = (X509CertificateHolder)holderObj;		
				if (holder.getIssuer().equals(signerid.getIssuer()) && 
					holder.getSerialNumber().equals(signerid.getSerialNumber())) {
					cert = converter.getCertificate(holder);
					break;
				}
			}
			// Without the certificate there is no verifier, so a signer whose certificate is
			// absent from the structure stops the whole verification.
			if (cert==null) {
				throw new Exception("Certificate not found for signer: " +(signerid));
			}
			SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert);
			
			// A null signed content means a detached structure. verify runs first, so detached
			// input with no data reaches verify before the explicit detached-data check.
			if (signedContent==null) {
				si.verify(verifier);
				if (originalDettachedData==null) throw new Exception("trying to verify a dettached pkcs#7 as an attached pkcs#7");
				byte[] digest = HASH.hash(originalDettachedData, Utils.oID2algorithmID(si.getDigestAlgOID()));
				// A second, independent check that the digest the signer covers equals a hash of
				// the supplied data, made with that signer's own digest algorithm.
				if (!Arrays.equals(digest, si.getContentDigest())) {
					throw new Exception("CMS digest and dettached digest is not the same");
				}
				
			} else {
				
				si.verify(verifier);	
			}
			
			// The pre-increment numbers signers from 1, so the first verified signer prints as
			// "#1".
			System.err.println("Verifying #" + (++i) + " " + cert.getSubjectDN());
		}		
	}
	
	/**
	 * Produces one line per top-level signer. Its direct countersigners follow on the same line,
	 * each preceded by two spaces; deeper countersignatures are not listed.
	 */
	public String dumpSignatures(byte[] data) throws Exception {
		StringBuffer sb = new StringBuffer();
		CMSSignedData signedData;
		signedData = new CMSSignedData(data);
		Store certs = signedData.getCertificates();
		for (Iterator sit = signedData.getSignerInfos().getSigners().iterator();sit.hasNext();) {
			SignerInformation si = (SignerInformation)sit.next();
			sb.append("signed by: " + siInfo(certs,si));
			if (si.getCounterSignatures()!=null) {
				for (Iterator csit = si.getCounterSignatures().getSigners().iterator();csit.hasNext();) {
					SignerInformation counterSignatureSI = (SignerInformation)csit.next();
					sb.append("  counterSigned by: " + siInfo(certs,counterSignatureSI));
				}
			}
			sb.append("\n");
		}
		return sb.toString();
	}
	
	
	/**
	 * Sign data into a CMS structure, optionally time-stamped
	 * @param dataToSign
	 * @return CMS file
	 * @throws Exception
	 */
	private byte[] sign(byte[] dataToSign, boolean dataToSignIsHash, boolean attachedSignature, boolean timeStamped) throws Exception {

		// Shared by signAttached and signHashDettached. Signed attributes are built first, then
		// the signature algorithm, then the generator with the certificates. Unsigned attributes
		// are added only after generation, because the time-stamp covers the finished signature
		// value.
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();

		AttributeTable signedAttributes = new AttributeTable(new ASN1EncodableVector());

		// In hash mode, the supplied bytes are the message-digest value, so the generator's own
		// digest of them is not what gets signed.
		if (dataToSignIsHash) {
			signedAttributes = addAttributesMessageDigest(signedAttributes, dataToSign);
		}

		CertKey signingCert = getSigningCert();
		String alias = signingCert.alias;
		X509Certificate cert = signingCert.cert;
		PrivateKey privateKey = signingCert.getPrivateKey();
		String signingCertProvider = this.getSigningCertProvider(alias);
		
		// Both branches add signing time and content type. A nonzero level also adds the
		// signing-certificate attribute and, when the ades-add-policy flag is on, the signature
		// policy.
		if (this.getAdESLevel()!=0) {
			signedAttributes = addAttributesDefault(signedAttributes);
			signedAttributes = addAttributesCAdES(signedAttributes,cert);
			// if the ades-add-policy flag is on, include the signature policy
			if (Parameter.isOn("ades-add-policy")) {
				String policyOID = Parameter.getValue("cades-signature-policy-oid");
				String policyHash = Parameter.getValue("cades-signature-policy-hash");
				String policyHashAlgo = Parameter.getValue("cades-signature-policy-hashalgo");
				if (policyOID==null) throw new Exception("cades-signature-policy-oid is null");
				if (policyHash==null) throw new Exception("cades-signature-policy-hash is null");
				if (policyHashAlgo==null) throw new Exception("cades-signature-policy-hashalgo is null");
				signedAttributes = addAttributesEPES(signedAttributes, policyOID, policyHash, policyHashAlgo);		
			}
		} else {
			signedAttributes = addAttributesDefault(signedAttributes);			
		}

		// signature-hashalgo must be set; a null value fails with NullPointerException at
		// toUpperCase. Example: "sha-256" with an "RSA" key gives "SHA256withRSA".
		String hashAlgo = Parameter.getValue("signature-hashalgo");
		String keyAlgo = privateKey.getAlgorithm();
		String signatureAlgo=null;
		if (privateKey.getAlgorithm().startsWith ("EC")) {
			signatureAlgo = hashAlgo.toUpperCase().replace("-", "")+"with"+keyAlgo+"DSA";
		} else {
			signatureAlgo = hashAlgo.toUpperCase().replace("-", "")+"with"+keyAlgo;	
		}
		Tracer.trace("Algoritmo de firma: " + signatureAlgo);
		ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgo).setProvider(signingCertProvider).build(privateKey);

		DigestCalculatorProvider digestCalcProvider = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();

		SignerInfoGeneratorBuilder signerInfoGenBuilder = new SignerInfoGeneratorBuilder(digestCalcProvider);
		signerInfoGenBuilder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signedAttributes));

		X509CertificateHolder certHolder = new JcaX509CertificateHolder(cert);
		signGen.addSignerInfoGenerator(signerInfoGenBuilder.build(contentSigner, certHolder));
		
		List<Certificate> allCerts = new ArrayList<Certificate>();
		allCerts.add(cert);
		// The signer's certificate goes first, followed by its whole chain; if the chain already
		// starts with that certificate, the list contains it twice.
		allCerts.addAll(Arrays.asList(signingCert.getCertificationChain()));
		
		signGen.addCertificates(new JcaCertStore(allCerts));

		CMSSignedData signeddata;
		
		try {
			CMSTypedData cmsdata = new CMSProcessableByteArray(dataToSign);
			signeddata = signGen.generate(cmsdata, attachedSignature);
		} catch (CMSException e) {
			Tracer.trace("CMSExcption", e);
			// Callers receive the underlying cause when there is one, rather than the CMSException
			// wrapper.
			throw e.getUnderlyingException() != null ? e.getUnderlyingException() : e;
		}
	

		// Time-stamps at level 2 and 3, or at level 0 only when timeStamped is true. Both callers
		// pass false, so level 0 and level 1 output is never time-stamped here.
		if (this.getAdESLevel() > 1 ||
			(this.getAdESLevel() == 0 && timeStamped)
		
		) {
			signeddata = addTimeStampToSignedData(signeddata);
		}

		// Level 3 always passes the time-stamp step above, so the signer already has unsigned
		// attributes, which addUnsignedAttributesToSignedData requires. The references are
		// appended after the time-stamp.
		if (this.getAdESLevel()==3) {
			Attribute revocationRefs = getAttributeRevocationRefs(signingCert.getOCSPResp());
			Attribute certificateRefs = getAttributeCertificateRefs();
			signeddata = addUnsignedAttributesToSignedData(signeddata, new Attribute[] {revocationRefs, certificateRefs});
		}

		return signeddata.getEncoded();
	}

	/**
	 * Appends signing time (the current clock as UTCTime) and content type "data" to whatever the
	 * table already holds, without checking for existing entries.
	 */
	private AttributeTable addAttributesDefault(AttributeTable signedAttributes) {

		ASN1EncodableVector dv = signedAttributes.toASN1EncodableVector();

		// Set the signing time
		DERSet ds = new DERSet(new DERUTCTime(new Date()));
		Attribute signingTime = new Attribute(
				new ASN1ObjectIdentifier("1.2.840.113549.1.9.5"),
				ds
		);
		dv.add(signingTime);

		ds = new DERSet(new ASN1ObjectIdentifier("1.2.840.113549.1.7.1"));	 // DATA

		// Set the content-type
		Attribute content_type = new Attribute(
				new ASN1ObjectIdentifier("1.2.840.113549.1.9.3"),
				ds
		);
		dv.add(content_type);		

		return new AttributeTable(dv);
	}
	
	/**
	 * Appends the given bytes as the message-digest value; the bytes are not checked for length or
	 * algorithm.
	 */
	private AttributeTable addAttributesMessageDigest(AttributeTable signedAttributes, byte[] hashToAdd) {
		ASN1EncodableVector dv = signedAttributes.toASN1EncodableVector();
		DERSet ds = new DERSet(new DEROctetString(hashToAdd));
		Attribute message_digest= new Attribute(
				new ASN1ObjectIdentifier("1.2.840.113549.1.9.4"),
				ds
		);
		dv.add(message_digest);		
		return new AttributeTable(dv);		
	}
	
	/**
	 * Adds a signing-certificate attribute whose ESSCertID holds only a SHA-1 hash of the
	 * DER-encoded certificate, with no issuer and serial.
	 */
	private AttributeTable addAttributesCAdES(
			AttributeTable signedAttributes, 
			X509Certificate certificate) throws Exception {
		
		// -- Set SigningCertificate --		
		ESSCertID essCertid = new ESSCertID(MessageDigest.getInstance(Utils.algorithmID2OID("SHA-1"), "BC").digest(certificate.getEncoded()));
		
		DERSet ds = new DERSet(new SigningCertificate(essCertid));		
		
		Attribute signingCert = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate, ds);
		ASN1EncodableVector dv = signedAttributes.toASN1EncodableVector();
		dv.add(signingCert);
		
		return new AttributeTable(dv);
	}
	
	/**
	 * Builds the explicit signature-policy attribute: policyHash is decoded from Base64, and the
	 * algorithm name is mapped to its OID through Utils. A null table starts an empty attribute
	 * list instead of failing.
	 */
	private AttributeTable addAttributesEPES(AttributeTable signedAttributes, String policyID, String policyHash, String algortithm_identifierID) throws Exception {
		byte[] base64 = Base64.decode(policyHash);
	    OtherHashAlgAndValue otherHashAlgAndValue = new OtherHashAlgAndValue(new AlgorithmIdentifier(new ASN1ObjectIdentifier(Utils.algorithmID2OID(algortithm_identifierID))), new DEROctetString(base64));
	    SignaturePolicyId signaturePolicyId = new SignaturePolicyId(new ASN1ObjectIdentifier(policyID), otherHashAlgAndValue);
	    SignaturePolicyIdentifier policyIdentifier = new SignaturePolicyIdentifier(signaturePolicyId);
	    DERSet ds = new DERSet(policyIdentifier);	   
	    
	    Attribute policyIdent = new Attribute(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId, ds);
	    ASN1EncodableVector dv;
	    if (signedAttributes==null) {
	    	dv = new ASN1EncodableVector();
	    } else {
	    	dv = signedAttributes.toASN1EncodableVector();
	    }
	    dv.add(policyIdent);
	    
	    return new AttributeTable(dv);
	}

	/**
	 * Appends the attributes after any unsigned attributes the signer already has, in array order,
	 * and returns a new SignerInformation; the one passed in is left as it was.
	 */
	private SignerInformation addUnsignedAttributesToSignerInformation(SignerInformation si, Attribute[] attrs) throws Exception {
		ASN1EncodableVector dv;
		if (si.getUnsignedAttributes() != null) {
			dv = si.getUnsignedAttributes().toASN1EncodableVector();
		} else {
			dv = new ASN1EncodableVector();
		}
		for (Attribute attr: attrs) dv.add(attr);
		return SignerInformation.replaceUnsignedAttributes(si,new AttributeTable(dv));
	}

	
	/**
	 * Requests an RFC 3161 time-stamp over the hash of the signer's signature value, using the
	 * hash algorithm RFC3161 reports. The token is re-read as an ASN.1 object to form the
	 * attribute, and the stream is closed even when a step throws.
	 */
	private Attribute getTimestampCAdESAttribute(SignerInformation si) throws Exception {
		ASN1ObjectIdentifier id_aa_timeStampToken = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.14");
		// Get the time stamp token
		TimeStampToken tok = null;
		ASN1InputStream asn1InputStream = null;
		try {
			// generate the message imprint
			byte hash[] = MessageDigest.getInstance(RFC3161.getHashAlgo(), "BC").digest(si.getSignature());
			tok = RFC3161.timestamp(hash);
			asn1InputStream = new ASN1InputStream(tok.getEncoded());
			ASN1Primitive tstDER = asn1InputStream.readObject();
	
			
			DERSet ds = new DERSet(tstDER);
			// Build the complete Attribute
			return new Attribute(id_aa_timeStampToken, ds);
				

		} finally {
			if (asn1InputStream!=null) {
				asn1InputStream.close();
			}
		}		
	}
	
	/**
	 * Time-stamps the first signer and rebuilds the structure with that signer alone. Its unsigned
	 * attributes are replaced by the single time-stamp attribute, and any other signers are
	 * dropped. This matches the single-signer output of sign.
	 */
	private CMSSignedData addTimeStampToSignedData(CMSSignedData signeddata) throws Exception {
		ASN1ObjectIdentifier id_aa_timeStampToken = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.14");
		SignerInformation si;
		// Get the time stamp token
		TimeStampToken tok = null;
		ASN1InputStream asn1InputStream = null;
		try {
			SignerInformationStore ssos = signeddata.getSignerInfos();
			si = (SignerInformation) ssos.getSigners().iterator().next();

	
			// generate the message imprint
			byte hash[] = MessageDigest.getInstance(RFC3161.getHashAlgo(), "BC").digest(si.getSignature());
			tok = RFC3161.timestamp(hash);
			asn1InputStream = new ASN1InputStream(tok.getEncoded());
			ASN1Primitive tstDER = asn1InputStream.readObject();
	
			
	    		DERSet ds = new DERSet(tstDER);
	    		// Build the complete Attribute and set the unsignedAttributes.
	    		Attribute a = new Attribute(id_aa_timeStampToken, ds);
	    		ASN1EncodableVector dv = new ASN1EncodableVector();
	    		dv.add(a);
	    		AttributeTable at = new AttributeTable(dv);
			
	    		// Replace the signer information with an updated instance.
			si = SignerInformation.replaceUnsignedAttributes(si, at);
			Collection<SignerInformation> updatedSigners = new ArrayList<SignerInformation>();
			updatedSigners.add(si);
			SignerInformationStore sis = new SignerInformationStore(updatedSigners); 
			signeddata = CMSSignedData.replaceSigners(signeddata,  sis);
	
			return signeddata;
		} finally {
			if (asn1InputStream!=null) {
				asn1InputStream.close();
			}
		}
	}

	/**
	 * Requires the first signer to already have unsigned attributes, as it does after
	 * addTimeStampToSignedData; with none, getUnsignedAttributes is null and this throws. The
	 * result again keeps only that signer.
	 */
	private CMSSignedData addUnsignedAttributesToSignedData(CMSSignedData signeddata, Attribute[] attrs) throws Exception {
		SignerInformation si;

		Collection <SignerInformation> ss = signeddata.getSignerInfos().getSigners();
		si = (SignerInformation)ss.iterator().next();

		ASN1EncodableVector dv = si.getUnsignedAttributes().toASN1EncodableVector();
		for (Attribute attr: attrs) dv.add(attr);

		si = SignerInformation.replaceUnsignedAttributes(si,
				new AttributeTable(dv));

		Collection<SignerInformation> updatedSigners = new ArrayList<SignerInformation>();
		updatedSigners.add(si);

		SignerInformationStore sis = new SignerInformationStore(updatedSigners);

		signeddata = CMSSignedData.replaceSigners(signeddata,  sis);

		return signeddata;
	}


}
