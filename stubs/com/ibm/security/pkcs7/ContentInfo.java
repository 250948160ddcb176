// Stand-in for the platform security library's PKCS#7 ContentInfo, handing on to BouncyCastle.
package com.ibm.security.pkcs7;

import com.ibm.security.pkcsutil.PKCSException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;

public class ContentInfo {

	private final org.bouncycastle.asn1.cms.ContentInfo mInfo;

	public ContentInfo(byte[] der) throws PKCSException {
		try {
			mInfo = org.bouncycastle.asn1.cms.ContentInfo.getInstance(der);
		} catch (RuntimeException e) {
			throw new PKCSException(e.getMessage(), e);
		}
	}

	ContentInfo(org.bouncycastle.asn1.cms.ContentInfo info) {
		mInfo = info;
	}

	/** EnvelopedData, SignedData or, for plain data, its octets. */
	@SuppressWarnings("unchecked")
	public <T> T getContent() throws PKCSException {
		try {
			if (CMSObjectIdentifiers.envelopedData.equals(mInfo.getContentType()))
				return (T) new EnvelopedData(new CMSEnvelopedData(mInfo));
			if (CMSObjectIdentifiers.signedData.equals(mInfo.getContentType()))
				return (T) new SignedData(new CMSSignedData(mInfo));
			return (T) ASN1OctetString.getInstance(mInfo.getContent()).getOctets();
		} catch (Exception e) {
			throw new PKCSException(e.getMessage(), e);
		}
	}
}
