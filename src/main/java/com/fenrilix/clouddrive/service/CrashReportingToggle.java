package com.fenrilix.clouddrive.service;

import com.squareup.otto.Subscribe;

import app.events.ui.CrashReportingEvent;
import app.settings.AppSettings;

public final class CrashReportingToggle {

	public final AppSettings settings;

	public CrashReportingToggle() {
		settings = AppSettings.getInstance();
		ServiceGlobals.mainBus.d(this);
	}

	@Subscribe
	public void onCrashReportingChanged(CrashReportingEvent event) {
		// The y4.d_2 instance and the stored setting are always given the same value, so they stay
		// in step.
		if (event.getEnabled()) {
			y4.d_2.a().b(true);
			settings.setCrashReportingEnabled(true);
			c8.a_2.b.b("Enabled crash reporting collection");
		} else {
			y4.d_2.a().b(false);
			settings.setCrashReportingEnabled(false);
			c8.a_2.b.b("Disabled crash reporting collection");
		}
	}
}
