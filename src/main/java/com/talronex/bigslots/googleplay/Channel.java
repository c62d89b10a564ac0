package com.talronex.bigslots.googleplay;

/**
 * The store channel this build ships for: 3 buys through the BeldaVia SDK.
 */
public class Channel {
	public static int channelID = 3;
}
