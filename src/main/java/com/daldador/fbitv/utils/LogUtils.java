/*
 * The one-argument forms use the package name as the tag. Only the Error overloads write anything,
 * through Log.e; the tagged Debug, Verbose and Info bodies are empty, so those calls discard their
 * messages.
 */
package com.daldador.fbitv.utils;

import android.util.Log;

import com.daldador.fbitv.TApp;

public class LogUtils {

	public static void Verbose(String msg) {
		Verbose(TApp.getInstance().getPackageName(), msg);
	}

	public static void Debug(String msg) {
		Debug(TApp.getInstance().getPackageName(), msg);
	}

	public static void Info(String msg) {
		Info(TApp.getInstance().getPackageName(), msg);
	}

	public static void Error(String msg) {
		Error(TApp.getInstance().getPackageName(), msg);
	}

	public static void Error(String tag, String msg) {
		if (msg == null) {
			return;
		}
		Log.e(tag, msg);
	}

	public static void Error(String msg, Throwable tr) {
		Error(TApp.getInstance().getPackageName(), msg, tr);
	}

	/**
	 * Drops the whole entry when either the message or the throwable is null; it does not fall
	 * back to logging the message alone.
	 */
	public static void Error(String tag, String msg, Throwable tr) {
		if (msg == null || tr == null)
			return;
		Log.e(tag, msg, tr);
	}

	public static void Debug(String tag, String msg) {
	}

	public static void Verbose(String tag, String msg) {
	}

	public static void Info(String tag, String msg) {
	}

}
