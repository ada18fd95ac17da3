package com.google.ads;

/**
 * Stand-in for the AdMob SDK's ad: there is no ad service here.
 */
public interface Ad {
}
