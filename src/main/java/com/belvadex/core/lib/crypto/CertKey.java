/*
 * Wraps one X509 certificate together with its keystore alias and the CertKeyStore it came from.
 * Private key and chain lookups go through that store, name and hash helpers read the certificate
 * itself, and describe builds a labelled summary. Revocation checks build an OCSP request against
 * the issuer that certKeyStore.getParentCertificate finds, post it to a URL and reduce the reply
 * to a STATUS_ code through checkOCSP. getRevocationStatus and getOCSPResp() post to the parameter
 * va-universal-ocsp-url, so a full describe call makes a network round trip.
 */
package com.belvadex.core.lib.crypto;

import com.belvadex.core.lib.Parameter;
import com.belvadex.core.lib.Tracer;
import com.belvadex.core.lib.i18n;
import com.belvadex.core.lib.utils.Utils;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import sun.security.x509.CertificatePoliciesExtension;
import sun.security.x509.PolicyInformation;
import sun.security.x509.X509CertImpl;

public class CertKey 
{
	public X509Certificate cert;
	public String alias;
	public CertKeyStore certKeyStore;

	public CertKey(X509Certificate cert_, String alias_, CertKeyStore certKeyStore_)
	{
		cert = cert_;
		alias = alias_;
		certKeyStore = certKeyStore_;
	}
	
	/**
	 * Reads the policy OIDs through the JDK's internal sun.security classes. With onlyFirst it
	 * returns only the first OID; otherwise it joins them with commas, so 1.2.3 and 1.2.4 give
	 * 1.2.3,1.2.4. An empty list gives an empty string.
	 */
	public String getCertificatePolicyOIDs(boolean onlyFirst)
        {
            String policies;
            try{
		CertificatePoliciesExtension polExtension =  X509CertImpl.toImpl(cert).getCertificatePoliciesExtension();
		List<PolicyInformation> certPolicies=polExtension.get("policies");
		policies="";
		for(int i=0;i<certPolicies.size();i++){
                    if (onlyFirst) return certPolicies.get(i).getPolicyIdentifier().getIdentifier().toString();
                    if (policies.length() > 0) policies+=",";
                    policies+=certPolicies.get(i).getPolicyIdentifier().getIdentifier().toString();
		}
            }catch(Exception ex){
                    policies="";
            }catch(NoSuchMethodError ne){
                    Tracer.trace("Capturado un NoSuchMethodError porque en java 6 de mac no existe el metodo :::: ", ne);
                    policies="";
            }
            return policies;
	}
        
        

	public PrivateKey getPrivateKey() throws Exception
	{
		// A null key is turned into an exception naming the alias, so callers never receive null.
		PrivateKey pKey =certKeyStore.m_keyStore.getKey(alias, certKeyStore.getPin()); 
		if (pKey ==  null) throw new Exception("Private key in keystore for alias " + alias + " is null");
		return pKey;
	}
	
	/**
	 * These helpers let describe build HTML or plain text from one template: bold tags or bare
	 * text, and <br> or a newline.
	 */
	private String _b(String data, boolean html)
	{
		if (html) return "<b>" + data + "</b>"; else return data;
	}
	private String _br(boolean html)
	{
		if (html) return "<br>"; else return "\n";
	}
	
	public String describe(boolean full, boolean html)
	{
		if (full) 
		{
			// Starts as STATUS_UNKNOWN, so a thrown exception still shows the unknown label.
			int revocationStatus = 2;
			try{
				revocationStatus = getRevocationStatus();
			}catch(Exception e){}
			
			// Codes 0, 1 and 2 map to translated labels; any other value keeps the question mark.
			String revocationStatusString="?";
			if(revocationStatus==0) revocationStatusString=i18n.get("GUI_X509VALIDSTATEOK").translate();
			if(revocationStatus==1) revocationStatusString=i18n.get("GUI_X509VALIDSTATEREVOKED").translate();
			if(revocationStatus==2) revocationStatusString=i18n.get("GUI_X509VALIDSTATEUNKNOWN").translate();
			 
			
			// The full form gives one labelled line per field. Dates are formatted day first in
			// the default time zone, and the state line shows the configured OCSP URL before the
			// status.
			return 	_b(i18n.get("GUI_X509ISSUER").translate() + ": ", html) + cert.getIssuerX500Principal().getName("RFC1779") + _br(html) +
							_b(i18n.get("GUI_X509SERIAL").translate() + ": ", html) + cert.getSerialNumber().toString() + _br(html) + 
							_b(i18n.get("GUI_X509SUBJECT").translate() + ": ", html) + cert.getSubjectX500Principal().getName("RFC1779") + _br(html)+
							_b(i18n.get("GUI_X509POLICIES").translate() + ": ", html) + getCertificatePolicyOIDs(false)+ _br(html)+
							_b(i18n.get("GUI_X509VALIDFROM").translate() + ": ", html) +  new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(cert.getNotBefore()) + _br(html)+
							_b(i18n.get("GUI_X509VALIDTO").translate() + ": ", html) + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(cert.getNotAfter()) + _br(html)+
							_b(i18n.get("GUI_X509VALIDSTATE").translate() + ": ", html)+ Parameter.getValue("va-universal-ocsp-url") + ": "+ revocationStatusString + _br(html)+
							_b("SHA-1 thumbnail: ", html)+ getSHA1Thumbnail() + _br(html);
		}else{
			// The short form joins issuer, subject and policies with slashes and makes no OCSP
			// call.
			return i18n.get("GUI_X509ISSUER").translate()+ ": " + cert.getIssuerX500Principal().getName("RFC1779")+ "/" + 
			i18n.get("GUI_X509SUBJECT").translate() + ": " + cert.getSubjectX500Principal().getName("RFC1779")+ "/" +
			i18n.get("GUI_X509POLICIES").translate() + ": " + getCertificatePolicyOIDs(false);
		}
	}

        /**
         * SHA-1 over the DER encoding of the issuer name, computed with the BC provider, which
         * must be registered or getInstance throws.
         */
        public byte[] getIssuerNameHash() throws Exception
        {
            MessageDigest digest=MessageDigest.getInstance("SHA-1", "BC");
            final X509Principal issuerName=PrincipalUtil.getIssuerX509Principal(cert);
            digest.update(issuerName.getEncoded());

            return digest.digest();
        }

	/**
	 * Builds an ESS OtherCertID from two parts: the SHA-1 hash of the whole encoded certificate,
	 * and an IssuerSerial made of the issuer name and the serial number. The issuer name is
	 * re-parsed from its RFC1779 string.
	 */
	public OtherCertID getOtherCertID() throws Exception
        {
            AlgorithmIdentifier hashAlg=CertificateID.HASH_SHA1;
            GeneralNames gn = new GeneralNames(
            new GeneralName(
                            new X500Name(cert.getIssuerX500Principal().getName("RFC1779"))
                            ));
            IssuerSerial is=new IssuerSerial(gn, new ASN1Integer(cert.getSerialNumber()));

            return new OtherCertID(hashAlg, HASH.hash(cert.getEncoded(), "SHA-1"), is);
        }

	public String getSerialNumber()
        {
            // Lowercase hexadecimal without leading zeros; for example, serial 255 gives ff.
            return cert.getSerialNumber().toString(16);
        }

	/**
	 * Returns the value of the first CN in the subject. If there is none, indexing [0] throws and
	 * the full subject DN string is returned instead; getIssuerCN does the same for the issuer.
	 */
	public String getSubjectCN()
        {
            try{

                X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
                RDN cn = x500name.getRDNs(BCStyle.CN)[0];
                return IETFUtils.valueToString(cn.getFirst().getValue());
            }catch(Exception e){
                return cert.getSubjectDN().getName();
            }
        }
	
	public String getIssuerCN()
        {
            try{

                X500Name x500name = new JcaX509CertificateHolder(cert).getIssuer();
                RDN cn = x500name.getRDNs(BCStyle.CN)[0];
                return IETFUtils.valueToString(cn.getFirst().getValue());

            }catch(Exception e){
                return cert.getIssuerDN().getName();
            }
        }

	/**
	 * Uses the alias argument, not the field of the same name, when asking the store's m_keyStore.
	 */
	public KeyStore getKeyStore(String alias) throws KeyStoreException
	{
		return certKeyStore.m_keyStore.getKeyStore(alias);
	}

        public Certificate[] getCertificationChain() throws Exception
        {
            return certKeyStore.getCertificationChain(this);
        }

        public static final int STATUS_OK = 0;
	public static final int STATUS_REVOKED = 1;
	public static final int STATUS_UNKNOWN = 2;
        

	/**
	 * Posts the encoded request with the OCSP request and response content types. Any failure,
	 * such as a missing issuer, an unreachable responder or an unparsable reply, is traced and
	 * reported as STATUS_UNKNOWN.
	 */
	public int getRevocationStatus()
        {
            try {
		return checkOCSP(new OCSPResp(Utils.postHttp(Parameter.getValue("va-universal-ocsp-url"), "application/ocsp-request","application/ocsp-response",buildOCSPRequest().getEncoded())));
            } catch (Exception e) {
                    Tracer.trace("Error checking revocation status", e);
			return STATUS_UNKNOWN;
            }
	}

	/**
	 * Same exchange as getRevocationStatus, but it returns the raw response without checking it
	 * and lets exceptions propagate.
	 */
	public OCSPResp getOCSPResp() throws Exception
        {
            return new OCSPResp(Utils.postHttp(Parameter.getValue("va-universal-ocsp-url"), "application/ocsp-request","application/ocsp-response",buildOCSPRequest().getEncoded()));
	}

        private OCSPReq buildOCSPRequest() throws Exception
        {
            return buildOCSPRequest(this.cert);
        }

        /**
         * The issuer certificate is needed because the CertificateID hashes the issuer's name and
         * key with SHA-1, alongside the target's serial number.
         */
        private OCSPReq buildOCSPRequest(X509Certificate c) throws Exception
        {
            X509Certificate issuer = this.certKeyStore.getParentCertificate(c);

            if(issuer!=null)
            {

                CertificateID id = new CertificateID(
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build().get(CertificateID.HASH_SHA1),
                    new X509CertificateHolder(issuer.getEncoded()), c.getSerialNumber());
                OCSPReqBuilder gen = new OCSPReqBuilder();
                gen.addRequest(id);
                // The nonce is the current time in milliseconds, encoded as the BigInteger's
                // two's-complement bytes, so 1000 gives 03 E8. The extension is flagged critical.
                BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
                Extension extension = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, true, new DEROctetString(nonce.toByteArray()));
                gen.setRequestExtensions(new Extensions(extension));

                return gen.build();


            }else{

                Tracer.trace("Error building OCSP Request. Unable to find parent Certificate");
                throw new Exception("Error building OCSP Request. Unable to find parent Certificate");
            }
        }

	/**
	 * Checks any certificate against the given responder URL and returns the response only when
	 * checkOCSP reports STATUS_OK. Revoked, unknown or unsuccessful replies become an exception.
	 */
	public OCSPResp getOCSPResp(X509Certificate c, String ocsp_url) throws Exception
        {
            OCSPResp ocsp = new OCSPResp(Utils.postHttp(ocsp_url, "application/ocsp-request","application/ocsp-response", buildOCSPRequest(c).getEncoded()));

            if(STATUS_OK == checkOCSP(ocsp))
            {

                    return ocsp;

            }else{

                System.out.println("Error checking revocation status");
                Tracer.trace("Error checking revocation status");
                throw new Exception("Error checking revocation status");
            }
	}
        
        private int checkOCSP(OCSPResp resp) throws Exception
        {
            Tracer.trace(getSubjectCN() + " OCSPResponseStatus is " + resp.getStatus());
            // Response status 0 means the responder succeeded; any other status counts as unknown.
            if (0 != resp.getStatus()) return STATUS_UNKNOWN;

            // Assumes the response body is a BasicOCSPResp; any other type throws
            // ClassCastException to the caller.
            BasicOCSPResp brep= (BasicOCSPResp) resp.getResponseObject();

            SingleResp[] singleResp = brep.getResponses();

            // The first entry that is not GOOD decides the result: RevokedStatus gives
            // STATUS_REVOKED and anything else gives STATUS_UNKNOWN. STATUS_OK is returned only
            // when every entry is GOOD or there are no entries.
            for (SingleResp bresp : singleResp)
            {
                if (bresp.getCertStatus() != CertificateStatus.GOOD) 
                {
                    if (bresp.getCertStatus() instanceof RevokedStatus) return STATUS_REVOKED;
                    Tracer.trace(getSubjectCN() + " CertificateStatus is " + bresp.getCertStatus().toString());
                    return STATUS_UNKNOWN;
                }
                Tracer.trace(getSubjectCN() + " CertificateStatus is GOOD");

            }
            return STATUS_OK;
    }


	public String getSHA1Thumbnail()
	{
		try
		{
			// Hex of the SHA-1 hash of the encoded certificate, or the literal Error if encoding
			// or hashing fails.
			return Utils.bin2Hex(HASH.hash(cert.getEncoded(), "SHA-1"));
		}
		catch (Exception e){ return "Error";}
	}
	/**
	 * @return the cert
	 */
	public X509Certificate getCertificate()
	{
            return cert;
	}

}
