// Stand-in for the platform security library's PKCS#7 EnvelopedData, handing on to BouncyCastle.
package com.ibm.security.pkcs7;

import com.ibm.security.pkcsutil.PKCSException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

public class EnvelopedData {

	private final CMSEnvelopedData mData;

	EnvelopedData(CMSEnvelopedData data) {
		mData = data;
	}

	public ContentInfo decrypt(PrivateKey key, X509Certificate cert) throws PKCSException {
		RecipientInformation recipient = mData.getRecipientInfos().get(new JceKeyTransRecipientId(cert));
		if (recipient == null)
			throw new PKCSException("Not enveloped for " + cert.getSubjectX500Principal(), null);
		try {
			return new ContentInfo(recipient.getContent(new JceKeyTransEnvelopedRecipient(key)));
		} catch (Exception e) {
			throw new PKCSException(e.getMessage(), e);
		}
	}
}
