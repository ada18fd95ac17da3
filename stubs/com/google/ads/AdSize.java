package com.google.ads;

/**
 * Stand-in for the AdMob SDK's ad sizes, in dp: there is no ad service here.
 */
public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize IAB_MRECT = new AdSize(300, 250);

	final int width;
	final int height;

	private AdSize(int width, int height) { this.width = width; this.height = height; }
}
