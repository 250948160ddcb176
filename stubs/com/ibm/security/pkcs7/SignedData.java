// Stand-in for the platform security library's PKCS#7 SignedData, handing on to BouncyCastle.
package com.ibm.security.pkcs7;

import com.ibm.security.pkcsutil.PKCSException;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public class SignedData {

	private final CMSSignedData mData;

	SignedData(CMSSignedData data) {
		mData = data;
	}

	public X509Certificate[] getCertificates() throws PKCSException {
		Collection<X509CertificateHolder> holders = mData.getCertificates().getMatches(null);
		X509Certificate[] certs = new X509Certificate[holders.size()];
		int i = 0;
		try {
			for (X509CertificateHolder holder : holders)
				certs[i++] = new JcaX509CertificateConverter().getCertificate(holder);
		} catch (CertificateException e) {
			throw new PKCSException(e.getMessage(), e);
		}
		return certs;
	}

	/** Whether the signer's signature verifies with the given certificate. */
	public boolean verify(X509Certificate cert) throws PKCSException {
		try {
			return mData.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
		} catch (Exception e) {
			throw new PKCSException(e.getMessage(), e);
		}
	}

	public ContentInfo getEncapsulatedContentInfo() {
		return new ContentInfo(org.bouncycastle.asn1.cms.SignedData.getInstance(mData.toASN1Structure().getContent()).getEncapContentInfo());
	}
}
