/*
 * Starts LoginActivity from the given context. The method returns false both when the context is
 * null and after starting the activity.
 */
package com.daldador.fbitv.utils;

import android.content.Context;
import android.content.Intent;

import com.daldador.fbitv.LoginActivity;

public class ShowLoginUtils {
	/**
	 * 打开登陆界面
	 */
	public static boolean showLoginAty(Context cxt) {
		if (cxt == null) {
			return false;
		}
		cxt.startActivity(new Intent(cxt, LoginActivity.class));
		return false;
	}

}
