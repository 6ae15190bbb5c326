package com.daldador.fbitv.http;

/**
 * What HttpConnection hands back: the HTTP status and the body. The code stays null, and so out
 * of the JSON, when no answer came.
 */
public class TResponse {
	private Integer code;
	private String message;

	public void setCode(int code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
