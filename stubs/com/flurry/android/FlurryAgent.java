package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics service, which is not rebuilt here: it takes the app's calls
 * and sends nothing.
 */
public final class FlurryAgent {

	public static void init(Context context, String apiKey) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String event) {
	}
}
