/*
 * Checked exception carrying a message plus a numeric error code that callers read from the public
 * errorCode field.
 */
package com.velvevo.net;

public final class ApiException extends Exception {
	public int errorCode;
	public ApiException(final String messageId, final int errorCode) {
		super(messageId);
		this.errorCode = errorCode;
	}
	public ApiException(final String messageId, final int errorCode, final Exception e) {
		super(messageId, e);
		this.errorCode = errorCode;
	}
}
