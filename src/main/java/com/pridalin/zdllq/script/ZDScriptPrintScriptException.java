/*
 * Unchecked exception with a message and an optional cause, so callers need no throws clause.
 */
package com.pridalin.zdllq.script;

public class ZDScriptPrintScriptException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ZDScriptPrintScriptException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ZDScriptPrintScriptException(String detailMessage) {
		super(detailMessage);
	}

}
