/*
 * Listens on the main bus for crash-reporting changes and applies each one to both Crashlytics
 * collection and the stored app setting.
 */
package com.fenrilix.clouddrive.service;

import timber.log.Timber;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Subscribe;

import app.events.ui.CrashReportingEvent;
import app.settings.AppSettings;

public final class CrashReportingToggle {

	public final AppSettings settings;

	public CrashReportingToggle() {
		settings = AppSettings.getInstance();
		// Registration happens in the constructor, so creating an instance is enough to start
		// receiving change events.
		ServiceGlobals.mainBus.register(this);
	}

	@Subscribe
	public void onCrashReportingChanged(CrashReportingEvent event) {
		// Crashlytics and the stored setting are always given the same value, so they stay
		// in step.
		if (event.getEnabled()) {
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
			settings.setCrashReportingEnabled(true);
			Timber.e("Enabled crash reporting collection");
		} else {
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
			settings.setCrashReportingEnabled(false);
			Timber.e("Disabled crash reporting collection");
		}
	}
}
