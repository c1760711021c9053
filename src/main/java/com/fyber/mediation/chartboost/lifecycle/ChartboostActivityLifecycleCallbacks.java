/*
 * Forwards start, resume, pause, stop and destroy of the activity passed to the constructor to the
 * matching Chartboost calls. Every callback compares by reference, so other activities are
 * ignored, including another instance of the same class. Create and save-instance-state are not
 * forwarded.
 */
package com.fyber.mediation.chartboost.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.chartboost.sdk.Chartboost;

/**
 * Passes the lifecycle of the activity that started Chartboost on to Chartboost; other
 * activities are ignored.
 */
public class ChartboostActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
	/**
	 * Held for as long as these callbacks stay registered.
	 */
	private final Activity activity;

	public ChartboostActivityLifecycleCallbacks(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Compared by identity: an activity that is recreated, such as after a configuration
		// change, is a new object and no longer matches.
		if (activity == this.activity) {
			Chartboost.onStart(activity);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (activity == this.activity) {
			Chartboost.onResume(activity);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (activity == this.activity) {
			Chartboost.onPause(activity);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (activity == this.activity) {
			Chartboost.onStop(activity);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (activity == this.activity) {
			Chartboost.onDestroy(activity);
		}
	}
}
