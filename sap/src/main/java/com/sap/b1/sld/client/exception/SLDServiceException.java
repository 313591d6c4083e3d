/*
 * Its three constructors mirror RuntimeException's; DKeyBaseService and HttpClientCustomBuilder
 * wrap checked failures in it.
 */
package com.sap.b1.sld.client.exception;

/**
 * Unchecked failure of an SLD client operation; thrown from methods that declare no exceptions.
 */
public class SLDServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SLDServiceException(String message) {
		super(message);
	}

	public SLDServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public SLDServiceException(Throwable cause) {
		super(cause);
	}
}
