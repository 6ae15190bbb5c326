/*
 * Keeps one process-wide list of activities, reached through a lazily created instance; Add
 * appends the activity even if it is already listed, and Remove drops the first matching entry.
 */
package com.daldador.fbitv.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The live activities.
 */
public class ActivityUtils {

	private static ActivityUtils instance;

	private final List<Activity> activities = new ArrayList<Activity>();

	public static ActivityUtils getInstance() {
		if (instance == null)
			instance = new ActivityUtils();
		return instance;
	}

	public void Add(Activity activity) {
		activities.add(activity);
	}

	public void Remove(Activity activity) {
		activities.remove(activity);
	}
}
