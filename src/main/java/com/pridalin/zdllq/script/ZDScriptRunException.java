/*
 * Unchecked exception that always carries both a message and a cause.
 */
package com.pridalin.zdllq.script;

public class ZDScriptRunException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ZDScriptRunException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
