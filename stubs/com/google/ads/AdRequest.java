package com.google.ads;

/**
 * Stand-in for the AdMob SDK's ad request: there is no ad service here.
 */
public class AdRequest {
	public enum ErrorCode { NO_FILL }
}
