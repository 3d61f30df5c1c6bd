/*
 * Checked exception that carries an int code beside the usual message and cause. The network
 * threads post getCode() as the Message what and getMessage() as its obj.
 */
package com.bribero.android.network.data;

/**
 * Failure of a backend call. The code is either the server's failed_code or one of the gateway's
 * own negative codes (-1000 HTTP status, -1001 runtime, -1002 network, -1003 parse, -1004 request
 * build); the message is shown to the user.
 */
public class ApiException extends Exception {

	private static final long serialVersionUID = -3411702581318214742L;

	private final int code;

	public ApiException(int code) {
		super();
		this.code = code;
	}

	public ApiException(int code, String message) {
		super(message);
		this.code = code;
	}

	/**
	 * The message is the cause's own message, not its toString.
	 */
	public ApiException(int code, Throwable cause) {
		// A null cause gives a null message instead of a NullPointerException.
		super(cause == null ? null : cause.getMessage(), cause);
		this.code = code;
	}

	public ApiException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
