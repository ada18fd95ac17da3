package com.zenvano.mashemup;

public class VegaConfig {
	/**
	 * The ad publisher id handed to every AdView.
	 */
	public final static String g_strPublisherId = "a14f0000000000a";
}
