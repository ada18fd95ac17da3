package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the AdMob SDK's ad view: there is no ad server here, so it shows a plain grey slot
 * of the ad's size and answers every load, on the main thread, with no fill. Only a test sets fill
 * to have an ad delivered instead.
 */
public class AdView extends View implements Ad {
	public static boolean fill = false;
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth((int)(size.width*density));
		setMinimumHeight((int)(size.height*density));
		setBackgroundColor(Color.GRAY); }

	public AdListener getAdListener() { return listener; }

	public void setAdListener(AdListener listener) { this.listener = listener; }

	public void loadAd(AdRequest request) {
		final boolean received = fill;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener==null) return;
				if (received) listener.onReceiveAd(AdView.this);
				else listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL); } }); }
}
