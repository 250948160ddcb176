// Stand-in for the platform security library's PKCS#7 exception: input that can't be read or checked as PKCS#7.
package com.ibm.security.pkcsutil;

public class PKCSException extends Exception {

	public PKCSException(String message, Throwable cause) {
		super(message, cause);
	}
}
