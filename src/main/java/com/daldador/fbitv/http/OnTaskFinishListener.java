/*
 * Callback that receives a request's status code, message and the caller's flag.
 */
package com.daldador.fbitv.http;

public interface OnTaskFinishListener {
	public void onFinish(int status, String message,Object flag);
}
