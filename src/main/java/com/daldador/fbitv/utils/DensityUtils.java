/*
 * Converts dp to px and back using the app's display density, adding 0.5 before truncating so the
 * result rounds; at density 1.5, 10 dp becomes (int)(15 + 0.5) = 15 px.
 */
package com.daldador.fbitv.utils;

import com.daldador.fbitv.TApp;

public class DensityUtils {

	public static int dip2px(float dpVale) {
		final float scale = TApp.getInstance().getResources()
				.getDisplayMetrics().density;
		return (int) (dpVale * scale + 0.5f);
	}

	public static int px2dip(float pxValue) {
		final float scale = TApp.getInstance().getResources()
				.getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
}
