package com.ixroto.customlaunchurl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Keeps the app's launch URLs in a private preferences file: the custom URL, stored there from
 * outside this code, and the default launch URL, saved on every start.
 */
public final class CustomLaunchUrlManager {
	private static final String PREFERENCES_NAME = "CustomLaunchUrl";
	private static final String KEY_CUSTOM_LAUNCH_URL = "customLaunchUrl";
	private static final String KEY_DEFAULT_LAUNCH_URL = "defaultLaunchUrl";
	private static final CustomLaunchUrlManager INSTANCE = new CustomLaunchUrlManager();

	private CustomLaunchUrlManager() {
	}

	public static CustomLaunchUrlManager getInstance() {
		return INSTANCE;
	}

	/**
	 * A custom URL is in use when a non-empty one is stored.
	 */
	public boolean isCustomLaunchUrlEnabled(Context context) {
		return !TextUtils.isEmpty(getCustomLaunchUrl(context));
	}

	public String getCustomLaunchUrl(Context context) {
		return preferences(context).getString(KEY_CUSTOM_LAUNCH_URL, null);
	}

	public void setDefaultLaunchUrl(Context context, String url) {
		preferences(context).edit().putString(KEY_DEFAULT_LAUNCH_URL, url).apply();
	}

	private SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
