/*
 * Reports a login only when the cached token and the cached server address are both non-empty.
 */
package com.daldador.fbitv.utils;

import android.text.TextUtils;

public class LoginUtils {

	/**
	 * @return 已登录
	 */
	public static boolean hasLogin() {
		return !TextUtils.isEmpty(CookieUtils.getInstance().getCache(
				CookieUtils.CACHE_TOKEN))
				&& !TextUtils.isEmpty(CookieUtils.getInstance().getCache(
						CookieUtils.CACHE_IP));

	}

}
