/*
 * Collects the signatures of a signed object in the order they were added. Each pairs a signer
 * CertKey with the CertKeys of its countersignatures.
 */
package com.belvadex.core.lib.crypto;

import java.util.ArrayList;

public class ObjectSignatureInformation {
	public class Signature {
		public CertKey ck;
		public ArrayList<CertKey> counterSignatures;
		
		public Signature(CertKey _ck, ArrayList<CertKey> _counterSignatures) {
			ck = _ck;
			counterSignatures = _counterSignatures;
			// A null list becomes an empty one, so callers can iterate counterSignatures without a
			// null check.
			if (counterSignatures == null)
				counterSignatures = new ArrayList<CertKey>();
		}
	}
	
	ArrayList<Signature> m_signatures = new ArrayList<Signature>();
	
	public void add(CertKey ck) {
		m_signatures.add(new Signature(ck, null));
	}

	public void add(CertKey ck, ArrayList<CertKey> counterSignatures) {
		m_signatures.add(new Signature(ck, counterSignatures));
	}
	
	/**
	 * Returns the internal list itself, so changes made by the caller alter this object.
	 */
	public ArrayList<Signature> signatures() {
		return m_signatures;
	}
}
