/*
 * Reads the default display's size in pixels and sets a view's layout size. Each query fills fresh
 * DisplayMetrics from the activity's window manager, so results follow the display's current
 * state.
 */
package com.daldador.fbitv.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

	private static DisplayMetrics metrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	public static int getScreenWidth(Activity activity) {
		return metrics(activity).widthPixels;
	}

	public static int getScreenHeight(Activity activity) {
		return metrics(activity).heightPixels;
	}

	/**
	 * @return the navigation bar's height: the real display height less the usable one
	 */
	public static int getVirtualKeyHeight(Activity activity) {
		DisplayMetrics real = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
		// For example, a real height of 1920 and a usable height of 1800 gives 120; with no bar
		// the two heights match and the result is 0.
		return real.heightPixels - getScreenHeight(activity);
	}

	public static void setViewSize(View view, float width, float height) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// The casts truncate, so 99.9f becomes 99.
		lp.width = (int) width;
		lp.height = (int) height;
		view.setLayoutParams(lp);
	}
}
