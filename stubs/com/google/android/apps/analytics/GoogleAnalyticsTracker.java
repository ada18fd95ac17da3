package com.google.android.apps.analytics;

import android.content.Context;

import java.util.List;
import java.util.Vector;

/**
 * Stand-in for the Google Analytics tracker: there is no analytics service here. It prints each hit
 * and keeps them, in order, where a test can read them.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();
	public final List<String> hits = new Vector<String>();

	public static GoogleAnalyticsTracker getInstance() { return instance; }

	public void start(String accountId, int dispatchPeriod, Context context) { System.out.println("Tracker started " + accountId); }

	public void trackEvent(String category, String action, String label, int value) { hit(category + " " + action + " " + label + " " + value); }

	public void trackPageView(String page) { hit(page); }

	private void hit(String hit) {
		System.out.println("Tracker hit " + hit);
		hits.add(hit); }
}
