/*
 * Checked exception that callers must declare or catch, created with or without an underlying
 * cause.
 */
package jp.co.velmetia.sci.iai.apl.mopiuplib.util;

/**
 * オンラインでない（確認先と通信できない）場合にスローされる例外
 */
public class NotOnlineException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotOnlineException() {
		super();
	}

	public NotOnlineException(Throwable cause) {
		super(cause);
	}
}
