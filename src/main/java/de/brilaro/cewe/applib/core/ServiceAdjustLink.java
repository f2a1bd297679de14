/*
 * Handles a campaign-link intent by reading the creativePart and trackerId query parameters from
 * its data URI and passing them to AnalyticsAdjust to open the store.
 */
package de.brilaro.cewe.applib.core;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import de.brilaro.cewe.applib.core.analytics.AnalyticsAdjust;

/**
 * For opening gp with a campaign link, we use this one
 */
public class ServiceAdjustLink extends IntentService {
	public static String VHOST_NAME = "ServiceAdjustLink";

	public ServiceAdjustLink() {
			super(ServiceAdjustLink.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		String url = intent.getData().getQueryParameter("creativePart");
		// A missing or non-numeric trackerId throws NumberFormatException.
		int tracker = Integer.parseInt(intent.getData().getQueryParameter
						("trackerId"));
		AnalyticsAdjust.adjustOpenPlaystore((AbsApplicationCewe) getApplicationContext(), url, tracker);
	}

}
