// Stand-in for the platform's base64 decoder, handing on to java.util.Base64.
package com.ibm.misc;

import java.util.Base64;

public class BASE64Decoder {

	public byte[] decodeBuffer(String encoded) {
		return Base64.getMimeDecoder().decode(encoded);
	}
}
