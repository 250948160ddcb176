// Stand-in for the host's password synchronisation crypto: RSA decryption of a base64 field with a keystore key.
package com.ibm.di.plugin.idipwsync;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;

public class IDIPasswordCrypto {

	public static String decrypt(String encrypted, String keyStorePath, String keyStorePassword,
			String keyAlias, String keyPassword) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(keyStorePath)) {
			keyStore.load(in, keyStorePassword.toCharArray());
		}
		Key key = keyStore.getKey(keyAlias, keyPassword.toCharArray());
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}
}
